/*
 * Turns a recognized incoming push into an offer refresh broadcast carrying all of the push's
 * extras; unrecognized intents are ignored without logging.
 */
package com.beldero.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * <p>
 * Class that should be used to receive push messages from BeldeRo.
 * </p>
 * <p>
 * When a received message is recognized as a BeldeRo push message, its extras are rebroadcast with the
 * "com.beldero.android.sdk.offers.refresh" action.
 * </p>
 * 
 */
public class MrqPushReceiver extends BroadcastReceiver {

    private static final String TAG = "MrqPushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MrqSdk.pushMessageRecognized(intent)) {
            Intent refreshIntent = new Intent(MrqSdkIntentKeys.OFFER_REFRESH);
            // Copies every extra from the push so refresh handlers see the same payload.
            refreshIntent.putExtras(intent.getExtras());
            context.sendBroadcast(refreshIntent);
            Log.i(TAG, "sent broadcast message for " + MrqSdkIntentKeys.OFFER_REFRESH);
        }
    }
}
