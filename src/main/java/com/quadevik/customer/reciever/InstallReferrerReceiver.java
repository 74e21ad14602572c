/*
 * Saves the referrer extra from the install broadcast in default shared preferences under
 * "referrerCode". WebAppInterface.getReferrerCode reads it back from there.
 */
package com.quadevik.customer.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Log.d("InstallReferrerReceiver","referrer from play store install "+ referrer);

        // A missing extra gives null, and putting null removes the key, so readers then get their
        // default value.
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .edit().putString("referrerCode", referrer).commit();
    }
}
