/*
 * Lists picked story images in a RecyclerView, each shown as a circle with a progress bar over it
 * and a remove button. The bar is shown on each bind and hidden once Picasso reports success.
 * Removal is not done here: the remove button passes the row's position to RemoveView, and any
 * change to the list is left to that callback's owner.
 */
package com.lormeRel.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lormeRel.app.R;
import com.lormeRel.app.interfaces.RemoveView;
import com.lormeRel.app.util.CircleTransform;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class StoryImageLoadAdapter extends RecyclerView.Adapter<StoryImageLoadAdapter.ViewHolder> {

    private static final String TAG = "StoryImageLoadAdapter";
    private LayoutInflater layoutInflater;
    Activity activity;
    ArrayList<String> image_arraylist;
    RemoveView moRemoveView;

    public StoryImageLoadAdapter(Activity act, ArrayList<String> images,RemoveView mRemoveView) {
        activity = act;
        image_arraylist = images;
        moRemoveView = mRemoveView;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // inflating the image item
        View mainView = layoutInflater.inflate(R.layout.traveler_dynamic_image, parent, false);

        ViewHolder vh = new ViewHolder(mainView);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
        // The bar is shown on every bind because holders are reused, and one may come back with
        // the bar hidden from an earlier successful load.
        viewHolder.pbUploading.setVisibility(View.VISIBLE);
        // Each string in the list is passed to Picasso as a path or URL, and CircleTransform crops
        // the loaded image round.
        Picasso.with(activity.getApplicationContext()).load(image_arraylist.get(position))
                .error(R.drawable.profile_image_place).transform(new CircleTransform())
                .placeholder(R.drawable.profile_image_place).error(R.mipmap.ic_launcher).into(viewHolder.im_slider, new Callback() {
            @Override
            public void onSuccess() {
                viewHolder.pbUploading.setVisibility(View.GONE);
            }

            @Override
            public void onError() {

            }
        });

        viewHolder.im_Remove.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // The position is the one from this bind; the adapter changes neither the list nor
                // its own state here.
                moRemoveView.RemoveItemRow(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return image_arraylist.size();
    }

    /**
     * Returns the current image count, the same value as getItemCount.
     */
    public int removeItem() {
        return image_arraylist.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView im_slider,im_Remove;
        ProgressBar pbUploading;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            // referencing the views from the image item
            im_slider = (ImageView) itemView.findViewById(R.id.imgAdded);
            im_Remove = (ImageView) itemView.findViewById(R.id.imgRemove);
            pbUploading = (ProgressBar) itemView.findViewById(R.id.pbUploading);
        }

    }
}
