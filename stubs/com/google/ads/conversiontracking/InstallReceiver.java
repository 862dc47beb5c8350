// Stand-in for the ad conversion tracking SDK's install receiver: it logs the broadcast's referrer
// and reports nothing to an ad server.
package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {
    public static final String TAG = "InstallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "referrer=" + intent.getStringExtra("referrer"));
    }
}
