/*
 * Stand-in for ExoPlayer's ExoPlayerFactory (com.google.android.exoplayer2), written from the app's call sites (TravelerStoryVideoActivity); the video is not decoded or shown, no
 * renderer is rebuilt.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        return new SimpleExoPlayer();
    }
}
