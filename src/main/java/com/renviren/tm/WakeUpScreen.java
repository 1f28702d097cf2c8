package com.renviren.tm;

import android.content.Context;
import android.os.PowerManager;

public class WakeUpScreen {

    private static PowerManager.WakeLock wakeLock;

    //Acquire wake lock, if needed.
    public static void acquire(Context context, long duration) {
        // Let go of a lock still held from an earlier call before it is replaced
        if (wakeLock != null) {
            release();
        }

        PowerManager pm = (PowerManager)
                context.getSystemService(Context.POWER_SERVICE);

		wakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, context.getClass().getName());
        if (duration > 0) {
            wakeLock.acquire(duration);
        } else {
			wakeLock.acquire();
        }

    }

    //Convenience - acquire wake lock with no limit for duration.
    public static void acquire(Context context) {
        acquire(context, 0L);
    }

  
    public static void release() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
