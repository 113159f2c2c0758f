/*
 * Stand-in for ExoPlayer's TrackSelection (com.google.android.exoplayer2.trackselection), written from the app's call sites (TravelerStoryVideoActivity); the video is not decoded or shown, no
 * renderer is rebuilt.
 * Only its Factory type is used.
 */
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    /** Makes track selections. */
    interface Factory {
    }
}
