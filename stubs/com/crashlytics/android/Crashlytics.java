/*
 * Stand-in for Crashlytics (com.crashlytics.android), written from the app's call sites; crash reporting
 * is not rebuilt. A Kit that reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
