/*
 * Plays one video whose address arrives in the intent's videoURL extra, on a preview screen with
 * the same reduced toolbar as the image preview. onCreate adjusts the toolbar, builds an ExoPlayer
 * with adaptive track selection, binds it to the player view and starts playback of a media source
 * built from the URL. onStart and onStop resume and pause playback while the player exists.
 * onDestroy restores the toolbar, then releases the player and sets the field to null. The
 * renderer and click callbacks have empty bodies.
 */
package com.lormeRel.app;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.lormeRel.app.util.Log;

public class TravelerStoryVideoActivity extends AppCompatActivity implements VideoRendererEventListener, View.OnClickListener {

    private static final String TAG = "TravelerStoryVideoActivity" ;
    String slider_Video;
    private SimpleExoPlayerView simpleExoPlayerView;

    /**
     * Created in onCreate and set to null in onDestroy after release; each lifecycle method checks
     * for null before using it.
     */
    private SimpleExoPlayer player;

    @Override
    protected void onDestroy() {
        // Makes the overflow area and notification icon visible again, undoing what onCreate hid,
        // before the player is torn down.
        super.onDestroy();
        Toolbar loToolbar = (Toolbar) findViewById(R.id.toolbar);
        RelativeLayout rlOverFlow = (RelativeLayout) loToolbar.findViewById(R.id.rlOverFlow);
        rlOverFlow.setVisibility(View.VISIBLE);
        ImageView imgbtnNotification = (ImageView) loToolbar.findViewById(R.id.imgbtnNotification);
        imgbtnNotification.setVisibility(View.VISIBLE);

        // Releasing frees the player's resources, and clearing the reference lets any later
        // onStart or onStop find null and do nothing.
        if (player != null) {
            player.stop();
            player.stop(true);
            player.release();
            player = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes playback when the activity becomes visible again; on the first start this
        // repeats the play request already made at the end of onCreate.
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses rather than releases, so the playback position and buffered data remain for the
        // next onStart.
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_video);

        Toolbar loToolbar = (Toolbar) findViewById(R.id.toolbar);
        RelativeLayout rlOverFlow = (RelativeLayout) loToolbar.findViewById(R.id.rlOverFlow);
        rlOverFlow.setVisibility(View.INVISIBLE);

        setSupportActionBar(loToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loToolbar.setNavigationIcon(R.drawable.back_arrow);

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText("Preview");
        final TextView txtCount = (TextView) loToolbar.findViewById(R.id.txtUnreadCount);
        txtCount.setVisibility(View.GONE);

        loToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView imgbtnNotification = (ImageView) loToolbar.findViewById(R.id.imgbtnNotification);
        imgbtnNotification.setVisibility(View.INVISIBLE);

        // The extra must be present, because its value goes straight into Uri.parse further down.
        slider_Video=getIntent().getStringExtra("videoURL");

        // A freshly constructed DisplayMetrics holds zero width and height, so both fallbacks
        // apply and the log shows 500 and 900; neither value is used beyond the log.
        DisplayMetrics metrics = new DisplayMetrics();
        float loWidth = metrics.widthPixels == 0 ? 500 : metrics.widthPixels;
        float loHeight = metrics.heightPixels == 0 ? 900 : metrics.heightPixels;
        Log.i(TAG, "loWidth " + loWidth + " -- loHeight " + loHeight);
        String lsVideo = slider_Video;
        Log.i(TAG, "lsVideo lsVideo lsVideo "+lsVideo);
        // 1. Create a default TrackSelector
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Adaptive selection lets the player choose among the available video tracks using the
        // bandwidth that bandwidthMeter measures.
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // 2. Create the player
        player = ExoPlayerFactory.newSimpleInstance(TravelerStoryVideoActivity.this, trackSelector);

        SimpleExoPlayerView playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
        // Binding gives the player a surface to draw on and shows the view's playback controls for
        // it.
        playerView.setPlayer(player);
        // Produces DataSource instances through which media data is loaded.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(
                TravelerStoryVideoActivity.this, Util.getUserAgent(TravelerStoryVideoActivity.this, "CloudinaryExoplayer"));
        // Produces Extractor instances for parsing the media data.
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // This is the MediaSource representing the media to be played.
        Uri uri= Uri.parse(lsVideo);
        // ExtractorMediaSource plays a single file parsed by the extractors; the two nulls mean no
        // event handler and no listener are attached to this source.
        MediaSource audioSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
        // Prepare the player with the source.
        player.prepare(audioSource);
        // Playback begins once enough data is buffered; onStop and onStart later switch this flag
        // off and on.
        player.setPlayWhenReady(true);
    }

    /**
     * Builds a player the same way onCreate does, reading the address from slider_Video and
     * assigning the new player to the player field.
     */
    private void initializePlayer(String lsVideoURL) {
        DisplayMetrics metrics = new DisplayMetrics();
        float loWidth = metrics.widthPixels == 0 ? 500 : metrics.widthPixels;
        float loHeight = metrics.heightPixels == 0 ? 900 : metrics.heightPixels;
        Log.i(TAG, "loWidth " + loWidth + " -- loHeight " + loHeight);
        String lsVideo = slider_Video;
        Log.i(TAG, "lsVideo lsVideo lsVideo "+lsVideo);
        // 1. Create a default TrackSelector
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // 2. Create the player
        player = ExoPlayerFactory.newSimpleInstance(TravelerStoryVideoActivity.this, trackSelector);

        SimpleExoPlayerView playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
        playerView.setPlayer(player);
        // Produces DataSource instances through which media data is loaded.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(
                TravelerStoryVideoActivity.this, Util.getUserAgent(TravelerStoryVideoActivity.this, "CloudinaryExoplayer"));
        // Produces Extractor instances for parsing the media data.
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // This is the MediaSource representing the media to be played.
        Uri uri= Uri.parse(lsVideo);
        MediaSource audioSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
        // Prepare the player with the source.
        player.prepare(audioSource);
        player.setPlayWhenReady(true);
    }

    /**
     * Callbacks required by VideoRendererEventListener; each of them has an empty body and does
     * nothing.
     */
    @Override
    public void onVideoEnabled(DecoderCounters counters) {

    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onVideoInputFormatChanged(Format format) {

    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {

    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {

    }

    @Override
    public void onClick(View v) {

    }


}
