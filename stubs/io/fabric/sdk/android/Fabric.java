/*
 * Stand-in for Fabric (io.fabric.sdk.android), written from the app's call sites; crash reporting is not
 * rebuilt. with(context, kits) starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
