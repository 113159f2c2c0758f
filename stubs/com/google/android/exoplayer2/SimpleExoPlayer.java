/*
 * Stand-in for ExoPlayer's SimpleExoPlayer (com.google.android.exoplayer2), written from the app's call sites (TravelerStoryVideoActivity); the video is not decoded or shown, no
 * renderer is rebuilt.
 * It holds the media it was prepared with and its play state: prepare() makes it ready, stop() makes it
 * idle, stop(true) also drops the media.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_READY = 3;

    private MediaSource moMediaSource;
    private boolean mbPlayWhenReady;
    private int miPlaybackState = STATE_IDLE;

    SimpleExoPlayer() {
    }

    public void prepare(MediaSource mediaSource) {
        moMediaSource = mediaSource;
        miPlaybackState = STATE_READY;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mbPlayWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return mbPlayWhenReady;
    }

    public int getPlaybackState() {
        return miPlaybackState;
    }

    /** The media prepared, or null before prepare() and after stop(true). */
    public MediaSource getMediaSource() {
        return moMediaSource;
    }

    public void stop() {
        stop(false);
    }

    public void stop(boolean reset) {
        miPlaybackState = STATE_IDLE;
        if (reset) {
            moMediaSource = null;
        }
    }

    /** Frees the player: it holds no media and can't be prepared again. */
    public void release() {
        stop(true);
    }
}
