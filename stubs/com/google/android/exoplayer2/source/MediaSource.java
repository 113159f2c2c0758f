/*
 * Stand-in for ExoPlayer's MediaSource (com.google.android.exoplayer2.source), written from the app's call sites (TravelerStoryVideoActivity); the video is not decoded or shown, no
 * renderer is rebuilt.
 * The media a player is prepared with.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    /** Where the media is read from. */
    Uri getUri();
}
