/*
 * Stand-in for ExoPlayer's DecoderCounters (com.google.android.exoplayer2.decoder), written from the app's call sites (TravelerStoryVideoActivity); the video is not decoded or shown, no
 * renderer is rebuilt.
 * Only a type in a listener's signature.
 */
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
    private DecoderCounters() {
    }
}
