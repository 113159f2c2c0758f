/*
 * Shows traveler profile entries in a RecyclerView. Each row, from item_manage_traveler_profile,
 * shows a circular cover image, the home and destination country names, a travel date range and a
 * view count. Each bind wires three listeners. Delete confirms in a dialog and then passes the
 * entry's id and position to DeleteCard. Tapping the main area passes the id to
 * onItemClickListener. Edit passes the id with 0 to onFavoriteClickListener. The list changes only
 * through remove, which edits the shared list and notifies the view.
 */
package com.lormeRel.app.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormeRel.app.R;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.ManageTravelerProfile;
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ManageTravelerProfileAdapter extends RecyclerView.Adapter<ManageTravelerProfileAdapter.SimpleViewHolder> {

    private final Context mContext;
    private final DeleteCard moOnDeleteClickListener;
    private final onItemClickListeners moOnItemClickListeners;
    private ArrayList<ManageTravelerProfile.DataBeanX.DataBean> mDataset;


    public ManageTravelerProfileAdapter(
            Context context,
            ArrayList<ManageTravelerProfile.DataBeanX.DataBean> objects,
            onItemClickListeners onItemClickListeners,
            DeleteCard deleteCardClickListener) {

        this.mContext = context;
        this.mDataset = objects;
        this.moOnDeleteClickListener = deleteCardClickListener;
        this.moOnItemClickListeners = onItemClickListeners;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_manage_traveler_profile, parent, false);
        SimpleViewHolder viewHolder = new SimpleViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder viewHolder, final int position) {


        viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertadd = new AlertDialog.Builder(
                        mContext);
                alertadd.setMessage("Are you sure you want to delete?");
                alertadd.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Only the callback is told about the delete. The entry stays in
                                // the list until remove is called.
                                moOnDeleteClickListener.onClickDelete(mDataset.get(position).getId(), position);
                            }
                        });
                alertadd.setNegativeButton("No", null).show();
            }
        });


        // The cover image is cropped to a circle, with the launcher icon while it loads and
        // avtar_red if loading fails.
        Picasso.with(mContext)
                .load(mDataset.get(position).getCover_image())
                .error(R.drawable.avtar_red)
                .transform(new CircleTransform())
                .placeholder(R.mipmap.ic_launcher)
                .into(viewHolder.moImgLogo);

        // setOnItemClickListener ;
        viewHolder.moLlMain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the request card adapter, the row tap passes the entry's id rather than
                // its position.
                moOnItemClickListeners.onItemClickListener(mDataset.get(position).getId());

            }
        });
        // Home and destination are nested objects, and only their country names are shown.
        viewHolder.moTxtHome.setText(mDataset.get(position).getHome().getCountry_name());
        viewHolder.moTxtDestination.setText(mDataset.get(position).getDestination().getCountry_name());

        // Travel date range: "start" or "start to end"
        String strTravelerdateStart = Common.getDateTimeStringMangeTraveler(mDataset.get(position).getStart_date());
        String strTravelerdateEnd = Common.getDateTimeStringMangeTraveler(mDataset.get(position).getEnd_date());
        // TextUtils.isEmpty treats null and "" alike, so a missing end date adds nothing. With
        // start A and end B the text is "A to B". With no end it is just "A".
        strTravelerdateEnd = TextUtils.isEmpty(strTravelerdateEnd) ? "" : " to " + strTravelerdateEnd;
        viewHolder.moTxtTravelerDate.setText(strTravelerdateStart + strTravelerdateEnd);
        // Concatenating with "" turns the numeric count into text. Passing an int straight to
        // setText would be read as a string resource id.
        viewHolder.moTxtTravelViews.setText("" + mDataset.get(position).getViews_count());


        viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("btnEdit","viewHolder.btnEdit");
                // Edit goes through the favorite callback with the entry's id and a fixed 0.
                moOnItemClickListeners.onFavoriteClickListener(mDataset.get(position).getId(), 0);
            }
        });
    }

    /**
     * notifyItemRemoved animates the removed row. notifyItemRangeChanged rebinds the rows from
     * this position onward so their listeners capture the shifted positions.
     */
    public void remove(int position) {

        mDataset.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mDataset.size());
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }


    /**
     * Caches each row's views when the holder is created, so onBindViewHolder only sets content
     * and listeners.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {

        TextView moTxtHome, moTxtDestination, moTxtTravelerDate,moTxtTravelViews;
        Button btnDelete, btnEdit;
        ImageView moImgLogo;
        LinearLayout moLlMain;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            moTxtHome = (TextView) itemView.findViewById(R.id.txtHome);
            moTxtDestination = (TextView) itemView.findViewById(R.id.txtDestination);
            // The travel date text view uses the txtTravelDate id in the item layout.
            moTxtTravelerDate = (TextView) itemView.findViewById(R.id.txtTravelDate);
            btnDelete = (Button) itemView.findViewById(R.id.btnDeleteProfile);
            btnEdit = (Button) itemView.findViewById(R.id.btnEditProfile);
            moImgLogo = (ImageView) itemView.findViewById(R.id.imgLogo);
            moLlMain = (LinearLayout) itemView.findViewById(R.id.llMain);
            moTxtTravelViews = (TextView) itemView.findViewById(R.id.txtTravelViews);
        }
    }
}
