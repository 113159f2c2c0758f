/*
 * Shows a buyer's luggage orders as swipeable RecyclerView rows, each with a delete button
 * revealed by swiping. The adapter shares the caller's order list and inflates item_my_luggage
 * rows into ViewHolders. onBindViewHolder fills each row from one order and wires its delete
 * button. A delete is confirmed in a dialog and then reported through the DeleteCard listener; the
 * list itself shrinks only when remove or removes is called afterwards. The item manager inherited
 * from RecyclerSwipeAdapter keeps each position's open or closed swipe state across view
 * recycling.
 */
package com.lormeRel.app.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.lormeRel.app.R;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.model.MyLuggageAsBuyer;
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.Common;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/*
 * Buyer Adapter Implementation
 */

public class MyLuggageAsBuyerAdapter extends RecyclerSwipeAdapter<MyLuggageAsBuyerAdapter.ViewHolder> {

    /**
     * This is the caller's list object itself, not a copy, so removals made here also change the
     * list held by whoever built the adapter.
     */
    private List< MyLuggageAsBuyer.DataBeanX.DataBean > moOrderArray;
    Context moContext;
    private DeleteCard moOnDeleteClickListener;
    private static final String TAG = "MyLuggageAsBuyerAdapter";

    /**
     * Drops one order and lets RecyclerView animate only that row away; the rows below shift up
     * without being bound again.
     */
    public void remove(int position) {
        this.moOrderArray.remove(position);
        notifyItemRemoved(position);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public MyLuggageAsBuyerAdapter(Context context , ArrayList< MyLuggageAsBuyer.DataBeanX.DataBean > myDataset,DeleteCard oOnClickLisner) {
        // Keeps the given list itself. The positions passed to remove, removes and the delete
        // callback all index into this list.
        moOrderArray = myDataset;
        moContext = context;
        moOnDeleteClickListener = oOnClickLisner;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyLuggageAsBuyerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                              int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_my_luggage, parent, false);
        MyLuggageAsBuyerAdapter.ViewHolder vh = new MyLuggageAsBuyerAdapter.ViewHolder(v);
        return vh;
    }

    /**
     * Binds the order at position into a holder that may still show an earlier order, so every
     * value that varies is set again here, including the status background. The delete listener
     * captures position at the moment of binding.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // The item manager records which positions are swiped open, so a recycled row opens or
        // closes to match the order it now shows.
        mItemManger.bindView(holder.itemView, position);

        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The delete only goes ahead after confirmation. "No" just dismisses the dialog
                // and leaves the list and the row unchanged.
                new AlertDialog.Builder(moContext)
                        .setMessage("Are you sure you want to delete?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The fragment removes the row once the server has deleted it.
                                moOnDeleteClickListener.onClickDelete(moOrderArray.get(position).getId(),position);
                                // After the delete is reported, this row's SwipeLayout is dropped
                                // from the manager's set of open layouts and all open rows are
                                // closed, so no row stays swiped open.
                                mItemManger.removeShownLayouts(holder.swipeLayout);
                                mItemManger.closeAllItems();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
             }
        });

        // The empty-string concatenation turns the int id into text. Passing the int straight to
        // setText would make it read as a string resource id.
        int id = moOrderArray.get(position).getId();
        holder.moTxtOrderNo.setText(id+"");
        String logo = moOrderArray.get(position).getCard().getImage();
        // The card image is cropped to a circle. The launcher icon is shown while the image loads
        // and also if the load fails.
        Picasso.with(moContext).
                load(logo).
                transform(new CircleTransform()).
                placeholder(R.mipmap.ic_launcher).
                error(R.mipmap.ic_launcher).
                into(holder.moImgLogo);
        // The status colour comes from the first string resource that equals the status text,
        // ignoring case. For example, a status matching compare_processing in any letter case gets
        // the orange background, and the later checks are skipped. Placed, coming-home and
        // received all use green; cancelled and rejected both use red.
        if(moOrderArray.get(position).getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_placed)))
        {
            holder.moTxtStatus.setBackgroundResource(R.drawable.green_full_round_bg);
        }
        else if(moOrderArray.get(position).getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_processing)))
        {
            holder.moTxtStatus.setBackgroundResource(R.drawable.orange_full_round_bg);
        }
        else if(moOrderArray.get(position).getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_cancelled)))
        {
            holder.moTxtStatus.setBackgroundResource(R.drawable.red_full_round_bg);
        }
        else if(moOrderArray.get(position).getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_delevered)))
        {
            holder.moTxtStatus.setBackgroundResource(R.drawable.violet_full_round_bg);
        }
        else if(moOrderArray.get(position).getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_arrived)))
        {
            holder.moTxtStatus.setBackgroundResource(R.drawable.blue_round_bg);
        }
        else if(moOrderArray.get(position).getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_got_item)))
        {
            holder.moTxtStatus.setBackgroundResource(R.drawable.yellow_round_bg);
        }
        else if(moOrderArray.get(position).getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_out_for_del)))
        {
            holder.moTxtStatus.setBackgroundResource(R.drawable.indigo_round_bg);
        }
        else if(moOrderArray.get(position).getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_comming_home)))
        {
            holder.moTxtStatus.setBackgroundResource(R.drawable.green_full_round_bg);
        }
        else if(moOrderArray.get(position).getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_rejected)))
        {
            holder.moTxtStatus.setBackgroundResource(R.drawable.red_full_round_bg);
        }
        else if(moOrderArray.get(position).getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_received)))
        {
            holder.moTxtStatus.setBackgroundResource(R.drawable.green_full_round_bg);
        }
        else
        {
            // An unmatched status gets back the background the layout first gave the status view.
            // Without this, a recycled row would keep the colour of the order it showed before.
            holder.moTxtStatus.setBackgroundDrawable(holder.moStatusBg);
        }
        holder.moTxtStatus.setText(moOrderArray.get(position).getStatus());
        holder.moTxtUserName.setText(moOrderArray.get(position).getBuyer().getName());
        holder.txtTravellerName.setText(moOrderArray.get(position).getTraveller().getName());
        holder.moTxtHome.setText(moOrderArray.get(position).getTraveller_profile().getHome().getCountry_name());
        holder.moTxtDestination.setText(moOrderArray.get(position).getTraveller_profile().getDestination().getCountry_name());
        // Each date is formatted by Common.getDateTimeStringServer, and a null or empty result
        // shows "N/A". So an order missing only its start date shows "N/A to " followed by the end
        // date.
        String startDate = TextUtils.isEmpty(Common.getDateTimeStringServer(moOrderArray.get(position).getTraveller_profile().getStart_date())) ?
                "N/A" :Common.getDateTimeStringServer(moOrderArray.get(position).getTraveller_profile().getStart_date());
        String endDate = TextUtils.isEmpty(Common.getDateTimeStringServer(moOrderArray.get(position).getTraveller_profile().getEnd_date())) ?
                "N/A" : Common.getDateTimeStringServer(moOrderArray.get(position).getTraveller_profile().getEnd_date());
        holder.moTxtTravelDate.setText(startDate+" to "+endDate);
        try {
            // The card currency is URL-decoded as UTF-8 and joined to the price with a space.
            // Every Java platform must support UTF-8, so the catch is not expected to run.
            holder.moTxtPrice.setText(URLDecoder.decode(moOrderArray.get(position).getCard().getCurrency(), "UTF-8") + " " + moOrderArray.get(position).getCard().getPrice());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
       }
    }

    @Override
    public int getItemCount() {
        return moOrderArray.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Views of one row, looked up once per inflated layout and reused on every later bind.
         */
        public View layout;
        public TextView moTxtOrderNo;
        public TextView moTxtStatus;
        public TextView moTxtUserName;
        public TextView txtTravellerName;
        public TextView moTxtHome;
        public TextView moTxtDestination;
        public TextView moTxtTravelDate;
        public TextView moTxtPrice;
        public ImageView moImgLogo;
        public RelativeLayout moRlItems;
        SwipeLayout swipeLayout;
        ImageView buttonDelete;
        Drawable moStatusBg;

        public ViewHolder(View v) {
            super(v);
            layout = v;
            this.layout = v;
            moTxtOrderNo = (TextView)v.findViewById(R.id.txtOrderNo);
            moTxtStatus = (TextView)v.findViewById(R.id.txtStatus);
            // This must run after the status view is found and before any binding. That way it
            // holds the layout's default background, which the bind step falls back to for unknown
            // statuses.
            moStatusBg = moTxtStatus.getBackground();
            moTxtUserName = (TextView)v.findViewById(R.id.txtUserName);
            txtTravellerName = (TextView)v.findViewById(R.id.txtTravellerName);
            moTxtHome = (TextView)v.findViewById(R.id.txtHome);
            moTxtDestination = (TextView)v.findViewById(R.id.txtDestination);

            moTxtTravelDate = (TextView)v.findViewById(R.id.txtTravelDate);
            moTxtPrice = (TextView)v.findViewById(R.id.txtPrice);
            moImgLogo = (ImageView) v.findViewById(R.id.imgLogo);
            moRlItems = (RelativeLayout)v.findViewById(R.id.rlItems);
            swipeLayout=(SwipeLayout)v.findViewById(R.id.swipe);
            buttonDelete=(ImageView) v.findViewById(R.id.delete);
        }
    }
    /**
     * Drops one order and binds every visible row again, so each row's delete listener is rebuilt
     * with its current position. The cost is losing the single-row removal animation.
     */
    public void removes(int position){
        moOrderArray.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Tells the swipe library which child of each row is the SwipeLayout. Every row uses the same
     * id, whatever its position.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }
}
