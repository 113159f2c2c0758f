/*
 * Stand-in for ExoPlayer's BandwidthMeter (com.google.android.exoplayer2.upstream), written from the app's call sites (TravelerStoryVideoActivity); the video is not decoded or shown, no
 * renderer is rebuilt.
 */
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
