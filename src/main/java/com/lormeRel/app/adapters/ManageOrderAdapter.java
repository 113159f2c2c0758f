/*
 * Shows a list of strings as order rows in a RecyclerView, each row inflated from
 * item_manage_order and filled from the string at its position. The adapter keeps the caller's
 * list and edits it in place through add and remove, telling the view about only the changed
 * position. A position-keyed boolean map records rows flagged by changeFavorite. Binding reads
 * that map to pick the logo background, and changeFavorite rebinds every row so the flag appears.
 */
package com.lormeRel.app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormeRel.app.R;
import com.lormeRel.app.util.Log;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ManageOrderAdapter extends RecyclerView.Adapter<ManageOrderAdapter.ViewHolder> {
    private static final String TAG = "ManageOrderAdapter";
    /**
     * Positions flagged by changeFavorite. A missing key reads as false, so unflagged rows keep
     * their default background. Flags are keyed by position rather than by item, so add and remove
     * do not move them.
     */
    private final SparseBooleanArray array = new SparseBooleanArray();
    private List<String> values;
    private ArrayList<ImageView> imgArray;
    private ArrayList<Boolean> imgboolArray;
    Context moContext;

    /**
     * Stores the given list itself, so add and remove also change the caller's list.
     */
    public ManageOrderAdapter(List<String> values, Context moContext) {
        this.values = values;
        this.moContext = moContext;
    }

    /**
     * Inserting shifts later items down by one, and notifyItemInserted marks only this position as
     * new. The position must be in 0..size or List.add throws.
     */
    public void add(int position, String item) {
        values.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(int position) {
        values.remove(position);
        notifyItemRemoved(position);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_manage_order, parent, false);

            ViewHolder scholarListHolder = new ViewHolder(v);
            return scholarListHolder;

    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // The same string fills both the order number and the user name text views.
        final String name = values.get(i);
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        String Name = name;
        viewHolder.moTxtOrderNo.setText(Name);

        // The logo always loads the launcher icon, which is also the placeholder and the error
        // image.
        Picasso.with(moContext)
                .load(R.mipmap.ic_launcher)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(viewHolder.moImgLogo);

        // Both branches are needed because holders are recycled. Without the else, a flagged row's
        // background would carry over to an unflagged row that reuses the holder.
        if (array.get(i)) {
            viewHolder.moImgLogo.setBackgroundResource(R.drawable.favorite_unfill);
        } else {
            viewHolder.moImgLogo.setBackgroundDrawable(viewHolder.moDefaultBackground);
        }

        // The status text is fixed and does not depend on the item.
        viewHolder.moTxtStatus.setText("Completed");
        viewHolder.moTxtUserName.setText(name);
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * A flag, once set, is never cleared here. notifyDataSetChanged rebinds all visible rows so
     * the new background appears.
     */
    public void changeFavorite(int position) {
        array.put(position, true);
        Log.i(TAG, "changeFavorite > " + position);
        Log.i(TAG, "imgArray > " + imgArray.size());
        notifyDataSetChanged();
    }


    /**
     * This is an inner class rather than a static one, so its constructor can assign the adapter's
     * list fields.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public View layout;
        public TextView moTxtOrderNo, moTxtStatus, moTxtUserName, moTxtHome, moTxtDestination, moTxtTravelDate;
        public ImageView moImgLogo;
        public RelativeLayout moRlItems;
        private Drawable moDefaultBackground;

        public ViewHolder(View v) {
            super(v);
            layout = v;
            imgArray = new ArrayList<ImageView>();
            imgboolArray = new ArrayList<Boolean>();


            moTxtOrderNo = (TextView) v.findViewById(R.id.txtOrderNo);
            moTxtStatus = (TextView) v.findViewById(R.id.txtStatus);
            moTxtUserName = (TextView) v.findViewById(R.id.txtUserName);
            moTxtHome = (TextView) v.findViewById(R.id.txtHome);
            moTxtDestination = (TextView) v.findViewById(R.id.txtDestination);
            moTxtTravelDate = (TextView) v.findViewById(R.id.txtTravelDate);
            moImgLogo = (ImageView) v.findViewById(R.id.imgLogo);
            // Captures the layout's own background before any binding changes it, so
            // onBindViewHolder can restore it on unflagged rows.
            moDefaultBackground = moImgLogo.getBackground();

            moRlItems= (RelativeLayout) v.findViewById(R.id.rlItems);

        }
    }
}
