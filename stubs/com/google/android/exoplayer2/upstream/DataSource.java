/*
 * Stand-in for ExoPlayer's DataSource (com.google.android.exoplayer2.upstream), written from the app's call sites (TravelerStoryVideoActivity); the video is not decoded or shown, no
 * renderer is rebuilt.
 * Only its Factory type is used.
 */
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    /** Makes the sources media is read through. */
    interface Factory {
    }
}
