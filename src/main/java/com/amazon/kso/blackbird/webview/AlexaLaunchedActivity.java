/*
 * Relaunches the intent that started this activity, retargeted at WebViewActivity, each time the
 * activity starts.
 */
package com.amazon.kso.blackbird.webview;

import android.app.Activity;
import android.content.Intent;

public class AlexaLaunchedActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();
        // The copy keeps the incoming action, data and extras, so only the target class changes
        // below.
        Intent i = new Intent(this.getIntent());
        i.setClass(this.getApplicationContext(), WebViewActivity.class);
        startActivity(i);
    }
}
