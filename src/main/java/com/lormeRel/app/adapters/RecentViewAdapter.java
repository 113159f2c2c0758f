/*
 * Shows a list of traveler entries as swipeable rows, each with a round cover image, the user
 * name, home and destination country names and a travel date range. The list the caller passes in
 * is held by reference, not copied, and the adapter changes it only through remove and removes.
 * Swiping a row reveals a delete icon. After the user confirms, the item id and position go to the
 * DeleteCard callback. Taps on the row body go to the item click listener with the row's current
 * position. The swipe library's item manager tracks which rows are open, and each bind registers
 * its row with it.
 */
package com.lormeRel.app.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.lormeRel.app.R;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.GetSearchTravelerProfile;
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.Common;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RecentViewAdapter extends RecyclerSwipeAdapter<RecentViewAdapter.ViewHolder> {

    private static final String TAG = "RecentViewAdapter";

    /**
     * This is the same list object the caller holds, so a change the caller makes to it shows only
     * after a notify call on this adapter.
     */
    private ArrayList<GetSearchTravelerProfile.DataBeanX.DataBean> values;
    Context moContext;
    onItemClickListeners moOnItemClickListeners;

    private final SparseBooleanArray array = new SparseBooleanArray();
    private ArrayList<Boolean> imgboolArray;
    private ArrayList<ImageView> imgArray;
    DeleteCard moDeleteCard;


    /**
     * Removes the entry and animates only that row out. The position must be within 0..size-1 or
     * ArrayList.remove throws. Later rows shift down by one without being rebound, which is why
     * the click handlers read getAdapterPosition instead of the bound position.
     */
    public void remove(int position) {
        values.remove(position);
        notifyItemRemoved(position);
    }

    //Constructor
    public RecentViewAdapter(ArrayList<GetSearchTravelerProfile.DataBeanX.DataBean> values,
                             Context moContext, DeleteCard callback, onItemClickListeners moOnItemClickListeners) {
        this.values = values;
        this.moContext = moContext;
        this.moDeleteCard = callback;
        this.moOnItemClickListeners = moOnItemClickListeners;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recentview, parent, false);
        return new ViewHolder(v);
    }


    // binding values with the ui components
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        String mystring = values.get(position).getDestination().getCountry_name();

        // LayDown mode keeps the delete icon in place underneath while the top surface slides away
        // to reveal it.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(moContext)
                        .setMessage("Are you sure you want to delete?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The actual delete is handed to the callback with the item id and
                                // current adapter position. The adapter only forgets this swiped layout and
                                // closes every open row, so a recycled view does not come back
                                // already opened.
                                int pos = holder.getAdapterPosition();
                                // A row that is already removed or not yet laid out reports
                                // NO_POSITION (-1), which would index outside values.
                                if (pos == RecyclerView.NO_POSITION) return;
                                moDeleteCard.onClickDelete(values.get(pos).getId(), pos);
                                mItemManger.removeShownLayouts(holder.swipeLayout);
                                mItemManger.closeAllItems();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        });


        // Picasso loads the image asynchronously and passes it through CircleTransform. The
        // launcher icon shows while the image loads and stays if the load fails.
        Picasso.with(moContext).load(values.get(position).getCover_image())
                .placeholder(R.mipmap.ic_launcher)
                .transform(new CircleTransform())
                .error(R.mipmap.ic_launcher)
                .into(holder.moImgLogo);
        holder.moRlItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because earlier removals can move this row
                // without rebinding it.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                moOnItemClickListeners.onItemClickListener(pos);
            }
        });


        holder.moTxtUserName.setText(values.get(position).getUser().getName());
        holder.moTxtHome.setText(values.get(position).getHome().getCountry_name());
        holder.moTxtDestination.setText(values.get(position).getDestination().getCountry_name());

        // Date
        String startDate = Common.getDateTimeStringMangeTraveler(values.get(position).getStart_date());
        String endDate = Common.getDateTimeStringMangeTraveler(values.get(position).getEnd_date());
        String mstrEndDate;
        // For a start of "A" and an end of "B" the label reads "A to B". An empty end date leaves
        // just "A", with no dangling "to".
        if (TextUtils.isEmpty(endDate)) {
            mstrEndDate = "";
        } else {
            mstrEndDate = " to " + endDate;
        }
        holder.moTxtTravelDate.setText(startDate + mstrEndDate);
        // Links this row to its position in the swipe item manager, so a recycled view takes the
        // open or closed state of the item it now shows.
        mItemManger.bindView(holder.itemView, position);

    }


    /**
     * Same bounds rule as remove, but every row is redrawn and there is no removal animation.
     */
    public void removes(int position) {
        values.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * Every row uses the same view id, which must match the SwipeLayout looked up in the view
     * holder.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        public View layout;
        public TextView moTxtUserName;
        public TextView moTxtHome;
        public TextView moTxtDestination;
        public TextView moTxtTravelDate;
        public ImageView moImgLogo;
        public LinearLayout moRlItems;
        ImageView buttonDelete;
        SwipeLayout swipeLayout;


        //constructor
        public ViewHolder(View v) {
            super(v);
            layout = v;
            imgArray = new ArrayList<>();
            imgboolArray = new ArrayList<>();

            moTxtUserName = (TextView) layout.findViewById(R.id.txtUserName);
            moTxtHome = (TextView) layout.findViewById(R.id.txtHome);
            moTxtDestination = (TextView) layout.findViewById(R.id.txtDestination);
            moTxtTravelDate = (TextView) layout.findViewById(R.id.txtTravelDate);
            moImgLogo = (ImageView) layout.findViewById(R.id.imgLogo);
            moRlItems = (LinearLayout) layout.findViewById(R.id.rlItems);

            // Both views must exist in item_recentview. R.id.swipe here is the id
            // getSwipeLayoutResourceId gives the swipe library.
            buttonDelete = (ImageView) itemView.findViewById(R.id.delete);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);


        }
    }
}
