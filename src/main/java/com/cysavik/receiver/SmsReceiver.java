/*
 * Fills in the SMS confirmation code. For each PDU in an incoming SMS broadcast, a body that
 * contains "Cysavik" has all its digits written into the codeInput of the SmsConfirmActivity held
 * here. Before filling the field, it clears the reference and unregisters itself from that
 * activity, so at most one code is delivered. With no activity held, nothing happens.
 */
package com.cysavik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.cysavik.ui.activity.signin.SmsConfirmActivity;

import java.lang.ref.WeakReference;

public class SmsReceiver extends BroadcastReceiver {
    /**
     * A weak reference, so holding it here does not keep the activity from being garbage
     * collected.
     */
    public WeakReference<SmsConfirmActivity> activityRef;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        // "pdus" is the standard SMS broadcast extra that holds the raw PDUs as byte arrays.
        Object[] pdus = (Object[]) bundle.get("pdus");
        if (pdus == null) {
            return;
        }
        for (Object pdu : pdus) {
            String msg = SmsMessage.createFromPdu((byte[]) pdu).getMessageBody();
            if (!TextUtils.isEmpty(msg) && msg.contains("Cysavik")) {
                // Keeps every digit in the body, so "Cysavik code 12-34" gives "1234".
                String code = msg.replaceAll("\\D", "");
                // The code is empty when the body has no digits. That message is skipped and the
                // loop goes on to the next PDU.
                if (code != null && !code.isEmpty()) {
                    if (activityRef == null) {
                        return;
                    }
                    SmsConfirmActivity activity = activityRef.get();
                    if (activity == null) {
                        return;
                    }
                    // Clearing the reference first makes any later PDU in the same broadcast stop
                    // at the null check above.
                    activityRef.clear();
                    activity.smsReceiver = null;
                    activity.unregisterReceiver(this);
                    activity.codeInput.setText(code);
                }
            }
        }
    }
}
