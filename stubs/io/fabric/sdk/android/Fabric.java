/*
 * Stand-in for the Fabric SDK's entry point (io.fabric.sdk.android.Fabric), an outside
 * crash-reporting service that no registry serves here. Only what App.onCreate calls: with()
 * starts nothing, because the stand-in Crashlytics writes to android.util.Log.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
    }
}
