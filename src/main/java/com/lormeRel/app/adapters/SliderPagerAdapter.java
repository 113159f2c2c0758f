/*
 * Supplies ViewPager pages for a list of drawable resource ids, with one inflated home_slider view
 * per page showing the image through Picasso. Tapping any image opens a fixed web address through
 * an ACTION_VIEW intent. Each page's view doubles as its key object, which is how creation,
 * matching and removal fit together.
 */
package com.lormeRel.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormeRel.app.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SliderPagerAdapter extends PagerAdapter {

    ArrayList<Integer> image_arraylist;
    private LayoutInflater layoutInflater;
    Activity activity;

    public SliderPagerAdapter(Activity act, ArrayList<Integer> images) {
        activity = act;
        image_arraylist=images;
    }
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // inflating the slider item
        View itemView = layoutInflater.inflate(R.layout.home_slider, container, false);

        // referencing the image view from the slider item
        ImageView imageView = (ImageView) itemView.findViewById(R.id.im_slider);

        // Picasso loads each Integer as a resource id, and the launcher icon shows while loading
        // and on error.
        Picasso.with(activity.getApplicationContext()).load(image_arraylist.get(position)).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(imageView);


        imageView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // Every page opens the same address, whichever image was tapped.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10/"));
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
        // The object given back here is the view that instantiateItem added, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by identity because each page's key is its own view.
        return view == object;
    }




}
