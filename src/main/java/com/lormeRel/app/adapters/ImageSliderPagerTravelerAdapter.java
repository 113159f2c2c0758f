/*
 * Backs a ViewPager slider in which each page is one image URL from the given list, loaded with
 * Picasso into an inflated home_slider layout. The isClickable flag selects a mode: clickable
 * pages open TravelerStoryImageActivity with the tapped URL and the whole list, while
 * non-clickable pages get wrap-content sizing with 5-pixel side margins. instantiateItem adds each
 * page to the container and returns the page view as its key, and destroyItem removes that same
 * view, so isViewFromObject can compare by identity.
 */
package com.lormeRel.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lormeRel.app.R;
import com.lormeRel.app.TravelerStoryImageActivity;
import com.lormeRel.app.util.Log;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ImageSliderPagerTravelerAdapter extends PagerAdapter {
    Activity activity;
    /**
     * Source of the page count and each page's URL; this same list object is handed to the viewer
     * activity on a tap.
     */
    ArrayList<String> image_arraylist;
    boolean isClickable;

    private static final String TAG = "ImageSliderPagerTravelerAdapter";

    private LayoutInflater layoutInflater;


    public ImageSliderPagerTravelerAdapter(Activity activity, ArrayList<String> image_arraylist, boolean isClickable) {
        this.activity = activity;
        this.image_arraylist = image_arraylist;
        this.isClickable=isClickable;
    }

    @Override
    public int getCount() {
        return image_arraylist.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        String getImageUrl = "";
        ImageView imgProduct;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.i("ImageSliderPagerTravelerAdapter","image_arraylist : "+image_arraylist.get(position) );
        // attachToRoot is false because the page is added to the container explicitly at the end
        // of this method.
        View view = layoutInflater.inflate(R.layout.home_slider, container, false);
        imgProduct=(ImageView)view.findViewById(R.id.im_slider);
        if(isClickable)
        {
            getImageUrl=image_arraylist.get(position);


        }
        else
        {
            Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);


            if (outMetrics.widthPixels != 0)
            {
                int width = outMetrics.widthPixels;
            }
            if (outMetrics.heightPixels != 0)
            {
                int height = outMetrics.heightPixels;
            }
            getImageUrl=image_arraylist.get(position);
            // Non-clickable pages size the image to its content and leave 5 pixels on its left and
            // right.
            FrameLayout.LayoutParams marParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            marParam.setMargins(5, 0, 5, 0); // left, top, right, bottom
            imgProduct.setLayoutParams(marParam);
        }

        // The request uses the application context; the profile placeholder shows while loading
        // and if the load fails.
        Picasso.with(activity.getApplicationContext()).load(getImageUrl)
                 .error(R.drawable.profile_image_place)
                 .placeholder(R.drawable.profile_image_place)
                .into(imgProduct);
        if(isClickable)
        {
            imgProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The viewer gets the tapped URL under image_arraylist and the full list under
                    // image_arraylist_actual; position is final, so each listener keeps its own
                    // page's index.
                    Intent intent = new Intent(activity, TravelerStoryImageActivity.class);
                    intent.putExtra("image_arraylist", image_arraylist.get(position));
                    intent.putStringArrayListExtra("image_arraylist_actual", image_arraylist);
                    activity.startActivity(intent);

                }
            });
        }

        // The page must be attached before it is returned; destroyItem later removes this same
        // view.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);

    }

}
