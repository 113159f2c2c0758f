/*
 * Stand-in for ExoPlayer's ExtractorMediaSource (com.google.android.exoplayer2.source), written from the app's call sites (TravelerStoryVideoActivity); the video is not decoded or shown, no
 * renderer is rebuilt.
 * A media file at a URI; the factories, handler and listener are accepted and not used.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource implements MediaSource {

    /** Would hear of load errors; nothing reports to it. */
    public interface EventListener {
    }

    private final Uri moUri;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        moUri = uri;
    }

    @Override
    public Uri getUri() {
        return moUri;
    }
}
