/*
 * Forwards each incoming broadcast intent, with all its extras, to GcmIntentService through
 * startWakefulService, so a wake lock is taken before the service runs.
 */
package com.renviren.tm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // GcmIntentService handles the message, holding the wake lock until it is done
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        // RESULT_OK is the result code reported back to the ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
