/*
 * Stand-in for ExoPlayer's DefaultDataSourceFactory (com.google.android.exoplayer2.upstream), written from
 * the app's call sites (TravelerStoryVideoActivity); the video is not decoded or shown, no renderer is
 * rebuilt. Nothing is read through it.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
