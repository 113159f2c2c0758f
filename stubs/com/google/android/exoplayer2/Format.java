/*
 * Stand-in for ExoPlayer's Format (com.google.android.exoplayer2), written from the app's call sites (TravelerStoryVideoActivity); the video is not decoded or shown, no
 * renderer is rebuilt.
 * Only a type in a listener's signature.
 */
package com.google.android.exoplayer2;

public final class Format {
    private Format() {
    }
}
