/*
 * Lists a traveler's trip profiles, each row showing the cover image cut to a circle, the user
 * name from shared preferences, the home and destination country names and a date range. The
 * adapter reads straight from the caller's list on each bind. remove animates a single removal,
 * and removes rebinds every row. Empty dates appear as "N/A" so the range text always has both
 * ends.
 */
package com.lormeRel.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormeRel.app.R;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.model.ManageTravelerProfile;
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AsTravelerPassportAdapter extends RecyclerView.Adapter<AsTravelerPassportAdapter.ViewHolder> {

    /**
     * The caller's list itself, so removing here also removes from the caller's copy.
     */
    private List<ManageTravelerProfile.DataBeanX.DataBean> moOrderArray;
    Context moContext;
    private DeleteCard moOnDeleteClickListener;

    private static final String TAG = "AsTravelerPassportAdapter";

    /**
     * Needs 0 <= position < size; notifying one slot animates just that row's removal.
     */
    public void remove(int position) {
        moOrderArray.remove(position);
        notifyItemRemoved(position);
    }

    public AsTravelerPassportAdapter(Context context, ArrayList<ManageTravelerProfile.DataBeanX.DataBean> myDataset,
                                     DeleteCard listener) {
        moOrderArray = myDataset;
        moContext = context;
        moOnDeleteClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_as_passport_traveler, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get data from your itemsData at this position
        // - replace the contents of the view with that itemsData

        String image = moOrderArray.get(position).getCover_image();
        // Shows the launcher icon until the cover image loads or when loading fails;
        // CircleTransform crops a successful load.
        Picasso.with(moContext).load(image).transform(new CircleTransform()).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(holder.moImgLogo);

        // Built again on each bind; every row shows the same stored user name.
        SharedPreferenceManager manager = new SharedPreferenceManager(moContext);

        holder.txtBuyerUserName.setText(manager.getUserName());
        // getHome and getDestination must be non-null for every profile, or binding throws
        // NullPointerException.
        holder.txtHome.setText(moOrderArray.get(position).getHome().getCountry_name());
        holder.txtDestination.setText(moOrderArray.get(position).getDestination().getCountry_name());
        String sDatestring1 = Common.getDateTimeStringServer(moOrderArray.get(position).getStart_date());
        String sDatestring2 = Common.getDateTimeStringServer(moOrderArray.get(position).getEnd_date());
        // TextUtils.isEmpty is true for both null and "", so either result becomes "N/A".
        if (TextUtils.isEmpty(sDatestring1))
            sDatestring1 = "N/A";
        if (TextUtils.isEmpty(sDatestring2))
            sDatestring2 = "N/A";
        // The date range goes into the txtPrice view; with an empty end date it reads "<start> to
        // N/A".
        holder.moTxtPrice.setText(sDatestring1 + " to " + sDatestring2);
    }

    /**
     * Drops the item and rebinds the whole list without the per-row animation that remove gives.
     */
    public void removes(int position) {
        moOrderArray.remove(position);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtBuyerUserName;
        public TextView txtHome;
        public TextView txtDestination;
        public TextView moTxtPrice;
        public ImageView moImgLogo;
        public RelativeLayout moRlItems;
        public View layout;

        ImageView buttonDelete;

        public ViewHolder(View view) {
            super(view);
            this.layout = view;
            layout = view;
            txtBuyerUserName = (TextView) view.findViewById(R.id.txtBuyerUserName);
            txtHome = (TextView) view.findViewById(R.id.txtHome);
            txtDestination = (TextView) view.findViewById(R.id.txtDestination);
            moTxtPrice = (TextView) view.findViewById(R.id.txtPrice);
            moImgLogo = (ImageView) view.findViewById(R.id.imgLogo);
            moRlItems = (RelativeLayout) view.findViewById(R.id.rlItems);
            buttonDelete = (ImageView) layout.findViewById(R.id.delete);


        }
    }

    /**
     * Tracks the live list, so removals through either method are reflected at once.
     */
    public int getItemCount() {
        return moOrderArray.size();
    }
}
