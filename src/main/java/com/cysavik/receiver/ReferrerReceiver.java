/*
 * Lets the AppsFlyer install receiver handle the referrer broadcast first. It then prints the
 * referrer extra and saves the value of the first "&"-separated parameter that begins with
 * inner_cysavik_referrer. A missing extra saves nothing.
 */
package com.cysavik.receiver;

import android.content.Context;
import android.content.Intent;

import com.appsflyer.MultipleInstallBroadcastReceiver;
import com.cysavik.pref.TinyDbWrap;

public class ReferrerReceiver extends MultipleInstallBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String referrer = intent.getStringExtra("referrer");
        final String method = "referrer";
        System.out.println("" + method + " = " + referrer);
        if (referrer != null) {
            String[] params = referrer.split("&");
            int length = params.length;
            for (int i = 0; i < length; i++) {
                String param = params[i];
                // Saves what follows the key plus one separator character, so
                // "inner_cysavik_referrer=abc" saves "abc". Only the first matching parameter is
                // stored.
                if (param.startsWith("inner_cysavik_referrer")) {
                    // The key is 22 characters long, so the start index is min(23, length). A
                    // parameter that is exactly the key gives substring(22), which is an empty
                    // string rather than an out-of-range exception.
                    TinyDbWrap.TinyDbHolder.getInstance().saveReferrer(param.substring(Math.min("inner_cysavik_referrer".length() + 1, param.length())));
                    return;
                }
            }
        }
    }
}
