/*
 * Stand-in for ExoPlayer's TrackSelector (com.google.android.exoplayer2.trackselection), written from the app's call sites (TravelerStoryVideoActivity); the video is not decoded or shown, no
 * renderer is rebuilt.
 */
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
