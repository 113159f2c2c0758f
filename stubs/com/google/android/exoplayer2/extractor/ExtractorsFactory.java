/*
 * Stand-in for ExoPlayer's ExtractorsFactory (com.google.android.exoplayer2.extractor), written from the app's call sites (TravelerStoryVideoActivity); the video is not decoded or shown, no
 * renderer is rebuilt.
 */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
