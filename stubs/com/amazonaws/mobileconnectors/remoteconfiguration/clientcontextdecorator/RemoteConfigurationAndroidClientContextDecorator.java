// Stand-in for the remote configuration client's Android decorator: adds the app version, the
// device maker and model and the OS version to the manager's attributes.
package com.amazonaws.mobileconnectors.remoteconfiguration.clientcontextdecorator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.amazonaws.mobileconnectors.remoteconfiguration.Attributes;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

public class RemoteConfigurationAndroidClientContextDecorator {
    private final Context mContext;

    public RemoteConfigurationAndroidClientContextDecorator(Context context) {
        mContext = context;
    }

    public RemoteConfigurationManager decorate(RemoteConfigurationManager manager) {
        Attributes attributes = manager.openAttributes();
        try {
            attributes.addAttribute("appVersion",
                    mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            attributes.addAttribute("appVersion", null);
        }
        attributes.addAttribute("make", Build.MANUFACTURER);
        attributes.addAttribute("model", Build.MODEL);
        attributes.addAttribute("osVersion", Build.VERSION.RELEASE);
        return manager;
    }
}
