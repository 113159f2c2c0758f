/*
 * Shows favorite traveler profiles in a RecyclerView: each GetSearchTravelerProfile bean supplies
 * a circular cover image, home and destination country names, a formatted travel date range and
 * the user's name. The constructor keeps the caller's list object, so remove edits that list and
 * animates one row. Taps on the row and on the heart icon go to the onItemClickListeners callback,
 * looked up by the holder's current position; the heart tap also passes the traveler's id.
 */
package com.lormeRel.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormeRel.app.R;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.GetSearchTravelerProfile;
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.Common;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder> {

    Context moContext;
    onItemClickListeners moOnItemClickListeners;
    /**
     * Backing list; the item count and every bind and click index into it.
     */
    private List<GetSearchTravelerProfile.DataBeanX.DataBean> values;
    private static final String TAG = "FavoriteAdapter";
    private final SparseBooleanArray array = new SparseBooleanArray();
    private ArrayList<ImageView> imgArray;
    private ArrayList<Boolean> imgboolArray;

    public FavoriteAdapter(Context context,
                           List<GetSearchTravelerProfile.DataBeanX.DataBean> myDataset,
                           onItemClickListeners onItemClickListeners) {


        values = myDataset;
        moContext=context;
        moOnItemClickListeners=onItemClickListeners;

    }

    /**
     * Drops the entry and reports a single removal, so only that row animates out and the rows
     * below are not rebound. An out-of-range index throws from List.remove.
     */
    public void remove(int position) {
        values.remove(position);
        notifyItemRemoved(position);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_favorites, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {


        // CircleTransform crops the loaded cover into a circle; the launcher icon is shown while
        // loading and when the load fails.
        Picasso.with(moContext)
                .load(values.get(position).getCover_image())
                .placeholder(R.mipmap.ic_launcher)
                .transform(new CircleTransform())
                .error(R.mipmap.ic_launcher)
                .into(holder.moImgLogo);

        // getHome and getDestination are dereferenced directly, so each bean needs both present
        // for binding to succeed.
        holder.moTxtHome.setText(values.get(position).getHome().getCountry_name());

        holder.moTxtDestination.setText(values.get(position).getDestination().getCountry_name());

        // Both dates go through the same Common formatter; the end date is appended only when the
        // formatter returns non-empty text.
        String getStartFormatedDate= Common.getDateTimeStringMangeTraveler(values.get(position).getStart_date());

        String getEndFormatedDate=Common.getDateTimeStringMangeTraveler(values.get(position).getEnd_date());
        // A null or empty end date leaves just the start text; otherwise the two form a range, so
        // a formatted start S and end E display as "S to E".
        if(TextUtils.isEmpty(getEndFormatedDate))
        {
            getEndFormatedDate="";
        }
        else
        {
            getEndFormatedDate=" to "+getEndFormatedDate;
        }
        holder.moTxtTravelDate.setText(getStartFormatedDate+getEndFormatedDate);
        holder.moImgLove.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because rows shift after remove; NO_POSITION
                // means the row is leaving the list, so nothing is reported.
                int liPosition = holder.getAdapterPosition();
                if (liPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                // The id comes from the same current position, so it matches the tapped row.
                moOnItemClickListeners.onFavoriteClickListener(liPosition,values.get(liPosition).getId());
            }
        });

        holder.rlMainView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int liPosition = holder.getAdapterPosition();
                if (liPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                moOnItemClickListeners.onItemClickListener(liPosition);
            }
        });

        // getUser is dereferenced as well, so a bean without a user cannot be bound.
        holder.moTxtUserName.setText(values.get(position).getUser().getName());



    }


    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * Holds the row's child views, looked up once when the row is inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView moTxtUserName, moTxtHome, moTxtDestination, moTxtTravelDate;
        public ImageView moImgLogo,moImgLove;
        public RelativeLayout moRlItems;
        public View layout;

        RelativeLayout rlMainView;

        public ViewHolder(View v) {
            super(v);
            layout = v;

            imgArray = new ArrayList<ImageView>();
            imgboolArray = new ArrayList<Boolean>();

            moTxtUserName = (TextView)layout.findViewById(R.id.txtUserName);
            moTxtHome = (TextView)layout.findViewById(R.id.txtHome);
            moTxtDestination = (TextView)layout.findViewById(R.id.txtDestination);
            moTxtTravelDate = (TextView)layout.findViewById(R.id.txtTravelDate);
            moImgLogo = (ImageView)layout.findViewById(R.id.imgLogo);
            moImgLove=(ImageView)layout.findViewById(R.id.imgLove);
            moRlItems=(RelativeLayout)layout.findViewById(R.id.rlItems);

            rlMainView = (RelativeLayout)layout.findViewById(R.id.rlMainView);
        }
    }

}
