package com.global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS Retriever broadcast (SmsRetriever.SMS_RETRIEVED_ACTION) and hands the text of
 * the retrieved SMS to the listener the sign-up form set, which reads the code out of it.
 */
public class SmsReceiver extends BroadcastReceiver {

    public interface Listener {
        void onSmsReceived(String message);
    }

    private static Listener listener;

    public static void setListener(Listener smsListener) {
        listener = smsListener;
    }

    public static void removeListener() {
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()))
            return;
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;
        Object status = extras.get(SmsRetriever.EXTRA_STATUS);
        if (status instanceof Status && ((Status) status).getStatusCode() != CommonStatusCodes.SUCCESS)
            return;
        String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
        if (message != null && listener != null)
            listener.onSmsReceived(message);
    }
}
