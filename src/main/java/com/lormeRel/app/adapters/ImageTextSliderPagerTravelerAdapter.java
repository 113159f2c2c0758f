/*
 * Backs a ViewPager of image pages with optional captions: the image list sets the page count, and
 * the caption at the same index is shown when it exists and is non-empty. In clickable mode
 * captions stay hidden and a tap opens TravelerStoryImageActivity with the tapped image and
 * caption plus both full lists; in non-clickable mode a caption shows wherever text exists. Each
 * page view is added to the container, returned as its own key and removed again in destroyItem.
 */
package com.lormeRel.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormeRel.app.R;
import com.lormeRel.app.TravelerStoryImageActivity;
import com.lormeRel.app.util.Log;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ImageTextSliderPagerTravelerAdapter extends PagerAdapter {
    private static final String TAG = "ImageSliderPagerTravelerAdapter";
    Activity activity;
    ArrayList<String> image_arraylist;
    /**
     * Captions indexed like the image list. It may be empty, but when it is not it needs at least
     * as many entries as there are images, since it is read at every page position.
     */
    ArrayList<String> text_arraylist;
    boolean isClickable;

    private LayoutInflater layoutInflater;


    public ImageTextSliderPagerTravelerAdapter(Activity activity, ArrayList<String> image_arraylist, ArrayList<String> text_arraylist, boolean isClickable) {
        this.activity = activity;
        this.image_arraylist = image_arraylist;
        this.text_arraylist = text_arraylist;
        this.isClickable=isClickable;
    }

    @Override
    public int getCount() {
        // Only the image list decides the page count; the caption list does not affect it.
        return image_arraylist.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        String getImageUrl;

        ImageView imgProduct;
        TextView moTxtCaptions;
        LinearLayout moLlCaptions;



        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.i("ImageSliderPagerTravelerAdapter","image_arraylist : "+image_arraylist.get(position) );
        View view = layoutInflater.inflate(R.layout.image_text_slider, container, false);
        imgProduct=(ImageView)view.findViewById(R.id.im_slider);

        moTxtCaptions=(TextView)view.findViewById(R.id.txtCaption);
        moLlCaptions=(LinearLayout)view.findViewById(R.id.llCaption);

        // Both branches load the same URL and differ only in the initial caption visibility, which
        // the checks below then set again.
        if(isClickable)
        {
            getImageUrl=image_arraylist.get(position);
            moLlCaptions.setVisibility(View.GONE);
        }
        else
        {
            moLlCaptions.setVisibility(View.VISIBLE);
            getImageUrl=image_arraylist.get(position);
        }

        Picasso.with(activity.getApplicationContext()).load(getImageUrl)
                .error(R.drawable.profile_image_place)
                .placeholder(R.drawable.profile_image_place)
                .into(imgProduct);


        // Caption visibility is decided per page: hidden when there are no captions at all or this
        // page's caption is null or empty, otherwise filled in and shown.
        if(text_arraylist.size()<=0)
        {
            moLlCaptions.setVisibility(View.GONE);
        }
        else if(TextUtils.isEmpty(text_arraylist.get(position)))
        {
            moLlCaptions.setVisibility(View.GONE);
        }
        else
        {
            moLlCaptions.setVisibility(View.VISIBLE);
            moTxtCaptions.setText(""+text_arraylist.get(position));
            Log.i("ImageSliderPagerTravelerAdapter","image_arraylist.size : "+text_arraylist.get(position) );
        }



         // In clickable mode the caption is hidden as the last step, so it stays hidden even when
         // this page has text.
         if(isClickable)
         {
             moLlCaptions.setVisibility(View.GONE);
             imgProduct.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {


                     Intent intent = new Intent(activity, TravelerStoryImageActivity.class);
                     // If the caption list is empty, text_arraylist carries the Integer 0 rather
                     // than a String. The image branch cannot take that path, because an empty
                     // image list yields no pages to tap.
                     intent.putExtra("image_arraylist", image_arraylist.size()==0?0:image_arraylist.get(position));
                     intent.putExtra("text_arraylist", text_arraylist.size()==0?0:text_arraylist.get(position));
                     // The full lists follow under the _actual keys, so the viewer gets every
                     // image and caption, not only the tapped one.
                     intent.putStringArrayListExtra("image_arraylist_actual", image_arraylist);
                     intent.putStringArrayListExtra("text_arraylist_actual", text_arraylist);
                     activity.startActivity(intent);
                 }
             });
         }


        // Attaching here is required before returning; destroyItem removes the same view when the
        // pager discards the page.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

}
