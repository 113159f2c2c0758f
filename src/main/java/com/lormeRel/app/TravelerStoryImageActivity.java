/*
 * Shows a preview screen that pages through images and texts handed in by the starting intent,
 * using the shared toolbar in a reduced form. onCreate hides the overflow area, the notification
 * icon and the unread count, titles the screen and makes the back arrow finish the activity.
 * onDestroy makes the overflow area and the notification icon visible again.
 */
package com.lormeRel.app;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormeRel.app.adapters.ImageTextSliderPagerTravelerAdapter;

import java.util.ArrayList;

public class TravelerStoryImageActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "TravelerStoryImageActivity";
    private ViewPager vp_slider;
    String slider_image;
    ArrayList<String> slider_image_list;
    ArrayList<String> slider_text_list;
    ImageView imgTraveler;
    ImageTextSliderPagerTravelerAdapter sliderPagerAdapter;
    @Override
    protected void onDestroy() {
        // Restores the two toolbar views hidden in onCreate; the unread count, set to GONE there,
        // is left as it is.
        super.onDestroy();
        Toolbar loToolbar = (Toolbar) findViewById(R.id.toolbar);
        RelativeLayout rlOverFlow = (RelativeLayout) loToolbar.findViewById(R.id.rlOverFlow);
        rlOverFlow.setVisibility(View.VISIBLE);
        ImageView imgbtnNotification = (ImageView) loToolbar.findViewById(R.id.imgbtnNotification);
        imgbtnNotification.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_image);

        Toolbar loToolbar = (Toolbar) findViewById(R.id.toolbar);
        RelativeLayout rlOverFlow = (RelativeLayout) loToolbar.findViewById(R.id.rlOverFlow);
        rlOverFlow.setVisibility(View.INVISIBLE);

        setSupportActionBar(loToolbar);
        // Enables the up arrow, whose drawable is replaced on the next line and whose click is
        // handled by the listener set below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loToolbar.setNavigationIcon(R.drawable.back_arrow);


        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText("Preview");
        final TextView txtCount = (TextView) loToolbar.findViewById(R.id.txtUnreadCount);
        txtCount.setVisibility(View.GONE);

        // Finishing triggers onDestroy, which restores the toolbar views hidden here.
        loToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView imgbtnNotification = (ImageView) loToolbar.findViewById(R.id.imgbtnNotification);
        imgbtnNotification.setVisibility(View.INVISIBLE);

        // Both lists are read from the starting intent and passed unchanged to the adapter;
        // getStringArrayListExtra returns null when an extra is absent.
        slider_image_list = getIntent().getStringArrayListExtra("image_arraylist_actual");
        slider_text_list = getIntent().getStringArrayListExtra("text_arraylist_actual");

        vp_slider = (ViewPager) findViewById(R.id.vp_slider);

        // The adapter gets this activity as its context, both lists and a false flag.
        sliderPagerAdapter = new ImageTextSliderPagerTravelerAdapter(TravelerStoryImageActivity.this, slider_image_list, slider_text_list,false);
        vp_slider.setAdapter(sliderPagerAdapter);
    }

    @Override
    public void onClick(View v) {

    }

}
