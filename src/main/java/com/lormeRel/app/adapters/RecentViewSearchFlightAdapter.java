/*
 * Shows a list of traveler entries as rows that carry only a round cover image, loaded with a red
 * avatar as placeholder and fallback. The list passed to the constructor is held by reference, so
 * remove also shortens the caller's list. No click listeners are set on the rows.
 */
package com.lormeRel.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lormeRel.app.R;
import com.lormeRel.app.model.GetSearchTravelerProfile;
import com.lormeRel.app.util.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RecentViewSearchFlightAdapter extends RecyclerView.Adapter<RecentViewSearchFlightAdapter.ViewHolder> {

    private static final String TAG = "RecentViewSearchFlightAdapter";

    Context moContext;

    private ArrayList<GetSearchTravelerProfile.DataBeanX.DataBean> values;

    /**
     * The position must be within 0..size-1 or ArrayList.remove throws. Only that row is animated
     * out, and the rows after it move up by one.
     */
    public void remove(int position) {
        values.remove(position);
        notifyItemRemoved(position);
    }

    //Constructor
    public RecentViewSearchFlightAdapter(ArrayList<GetSearchTravelerProfile.DataBeanX.DataBean> values, Context moContext) {

        this.values = values;
        this.moContext = moContext;

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recent_search_details, parent, false);
        return new ViewHolder(v);
    }


    // binding values with the ui components
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Loading runs asynchronously. The red avatar shows until the image arrives and stays if
        // the load fails. Each image goes through CircleTransform before display.
        Picasso.with(moContext).load(values.get(position).getCover_image())
                .placeholder(R.drawable.avtar_red)
                .transform(new CircleTransform())
                .error(R.drawable.avtar_red)
                .into(holder.moImgLogo);

    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * Looks up the views once per created row, so a bind only starts an image load.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public View layout;
        public ImageView moImgLogo;
        public RelativeLayout moRlItems;

        //constructor
        public ViewHolder(View v) {
            super(v);
            layout = v;

            moImgLogo = (ImageView) layout.findViewById(R.id.imgLogo);
            moRlItems = (RelativeLayout) layout.findViewById(R.id.rlItems);


        }
    }


}
