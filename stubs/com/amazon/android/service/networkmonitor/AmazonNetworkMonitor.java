// Stand-in for the device network monitor: checkConnectivity looks at the active network and
// broadcasts com.amazon.tv.networkmonitor.INTERNET_UP or INTERNET_DOWN, as the monitor reports its
// result. NagBehavior (whether the device nags the user when offline) has no effect here.
package com.amazon.android.service.networkmonitor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AmazonNetworkMonitor {

    public enum NagBehavior {
        NORMAL
    }

    public static void checkConnectivity(Context context, NagBehavior nagBehavior) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        context.sendBroadcast(new Intent(info != null && info.isConnected()
                ? "com.amazon.tv.networkmonitor.INTERNET_UP" : "com.amazon.tv.networkmonitor.INTERNET_DOWN"));
    }
}
