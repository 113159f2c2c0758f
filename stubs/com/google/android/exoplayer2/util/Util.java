/*
 * Stand-in for ExoPlayer's Util (com.google.android.exoplayer2.util), written from the app's call sites (TravelerStoryVideoActivity); the video is not decoded or shown, no
 * renderer is rebuilt.
 * getUserAgent names the application, its version and the Android release.
 */
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {

    private Util() {
    }

    public static String getUserAgent(Context context, String applicationName) {
        String lsVersion;
        try {
            lsVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            lsVersion = "?";
        }
        return applicationName + "/" + lsVersion + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
