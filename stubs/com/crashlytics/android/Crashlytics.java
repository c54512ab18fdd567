/*
 * Stand-in for the Crashlytics crash reporter (com.crashlytics.android.Crashlytics), an outside
 * service that no registry serves here. Only what the app calls: log() writes to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
