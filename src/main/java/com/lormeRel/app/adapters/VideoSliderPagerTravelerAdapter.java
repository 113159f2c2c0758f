/*
 * Supplies ViewPager pages for a list of video sources, one page each, showing a single frame from
 * the video as its thumbnail. The frame comes from Common.getVideoFrameFromVideo, and any failure
 * there is printed and the page is still shown. A tap opens TravelerStoryVideoActivity with the
 * tapped page's source passed as the "videoURL" extra. Each page's view is its own key object for
 * the pager.
 */
package com.lormeRel.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormeRel.app.R;
import com.lormeRel.app.TravelerStoryVideoActivity;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;

import java.util.ArrayList;

public class VideoSliderPagerTravelerAdapter extends PagerAdapter {

    private static final String TAG = "VideoSliderPagerTravelerAdapter";
    ArrayList<String> image_arraylist;
    private LayoutInflater layoutInflater;
    Activity activity;

    public VideoSliderPagerTravelerAdapter(Activity act, ArrayList<String> videoThumbnail) {
        activity = act;
        image_arraylist = videoThumbnail;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Log.i(TAG, "video_arraylist : " + image_arraylist.get(position));

        // inflating the video slider item
        View itemView = layoutInflater.inflate(R.layout.video_slider, container, false);

        ImageView imageView = (ImageView) itemView.findViewById(R.id.imgMask);

        // show a frame of the video as its thumbnail
        try {
            // The frame is fetched on the thread building the page. Any Throwable is caught and
            // printed, so one bad source leaves that thumbnail empty without stopping the page
            // from being added.
            imageView.setImageBitmap(Common.getVideoFrameFromVideo(image_arraylist.get(position)));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(activity, TravelerStoryVideoActivity.class);
                // The receiving activity reads the source under the "videoURL" key.
                i.putExtra("videoURL", image_arraylist.get(position));
                activity.startActivity(i);
            }
        });

        // Adding the View
        container.addView(itemView);

        return itemView;
    }

    @Override
    public int getCount() {
        return image_arraylist.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are their own keys, so the object given here is the view to remove.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
