/*
 * Shows a receiver's luggage orders as swipeable RecyclerView rows, each with a delete button
 * revealed by swiping. The adapter shares the caller's order list and inflates the same
 * item_my_luggage row that the buyer list uses. onBindViewHolder fills each row from one order and
 * allows for orders that have no card. A delete is confirmed in a dialog and then reported through
 * the DeleteCard listener; the list shrinks only when remove or removes is called afterwards. The
 * inherited item manager keeps each position's swipe state as views are recycled.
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
import com.lormeRel.app.model.MyLuggageAsReceiver;
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.Common;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/*
 * Receiver Adapter Implementation
 */

public class MyLuggageAsReceiverAdapter extends RecyclerSwipeAdapter<MyLuggageAsReceiverAdapter.ViewHolder> {

    /**
     * This is the caller's list object itself, so removing through the adapter also changes the
     * list held by whoever created it.
     */
    private List< MyLuggageAsReceiver.DataBeanX.DataBean > moOrderArray;
    Context moContext;
    private DeleteCard moOnDeleteClickListener;
    private static final String TAG = "MyLuggageAsReceiverAdapter";

    /**
     * Drops one order and animates only that row away; the rows below move up without being bound
     * again.
     */
    public void remove(int position) {
        moOrderArray.remove(position);
        notifyItemRemoved(position);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public MyLuggageAsReceiverAdapter(Context context , ArrayList< MyLuggageAsReceiver.DataBeanX.DataBean > myDataset,DeleteCard oOnClickLisner) {
        // Stores the given list directly. Every position used by remove, removes and the delete
        // callback indexes into it.
        moOrderArray = myDataset;
        moContext = context;
        moOnDeleteClickListener = oOnClickLisner;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyLuggageAsReceiverAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_my_luggage, parent, false);
        MyLuggageAsReceiverAdapter.ViewHolder vh = new MyLuggageAsReceiverAdapter.ViewHolder(v);
        return vh;
    }

    /**
     * Binds the order at position into a holder that may still carry another order's values, so
     * price, image and status background are all set again on each call. The delete listener
     * captures position at the moment of binding.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // The item manager tracks which positions are swiped open, so a reused row takes the open
        // or closed state of the order it now shows.
        mItemManger.bindView(holder.itemView, position);

        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The delete goes ahead only after "Yes". "No" closes the dialog and leaves the
                // list and row as they were.
                new AlertDialog.Builder(moContext)
                        .setMessage("Are you sure you want to delete?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The fragment removes the row once the server has deleted it.
                                moOnDeleteClickListener.onClickDelete(moOrderArray.get(position).getId(),position);
                                // The row's SwipeLayout is forgotten as an open layout and all
                                // open rows are closed, so nothing stays swiped open after a
                                // delete is reported.
                                mItemManger.removeShownLayouts(holder.swipeLayout);
                                mItemManger.closeAllItems();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        });

        int id = moOrderArray.get(position).getId();
        // Concatenating with an empty string turns the int id into text. An int passed to setText
        // would be treated as a string resource id.
        holder.moTxtOrderNo.setText(id+"");
        // The logo stays null for an order without a card. Picasso then makes no request for the
        // image and shows the placeholder.
        String logo = null;
        // Cleared before the card check because a recycled holder may still show the previous
        // order's price.
        holder.moTxtPrice.setText("");
        // The logo and price are read only when the order has a card. Without a card, the price
        // text is left empty.
        if(moOrderArray.get(position).getCard()!=null)
         {
            logo=moOrderArray.get(position).getCard().getImage();
             try {
                 holder.moTxtPrice.setText(URLDecoder.decode(moOrderArray.get(position).getCard().getCurrency(), "UTF-8") + " " + moOrderArray.get(position).getCard().getPrice());
             } catch (UnsupportedEncodingException e) {
                 e.printStackTrace();
             }

        }
        // The image is cropped to a circle, with the launcher icon shown while it loads and also
        // when it fails.
        Picasso.with(moContext).
                load(logo).
                transform(new CircleTransform()).
                placeholder(R.mipmap.ic_launcher).
                error(R.mipmap.ic_launcher).
                into(holder.moImgLogo);
        // The colour is taken from the first string resource matching the status text, ignoring
        // case. For example, a status equal to compare_arrived in any letter case gets the blue
        // background, and the checks after it are not evaluated. Several statuses share a colour:
        // green for placed, coming-home and received, red for cancelled and rejected.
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
            // Restores the default background captured in the holder constructor, so an unmatched
            // status does not inherit a colour from the order the row showed earlier.
            holder.moTxtStatus.setBackgroundDrawable(holder.moStatusBg);
        }
        holder.moTxtStatus.setText(moOrderArray.get(position).getStatus());
        holder.moTxtUserName.setText(moOrderArray.get(position).getBuyer().getName());
        holder.txtTravellerName.setText(moOrderArray.get(position).getTraveller().getName());
        holder.moTxtHome.setText(moOrderArray.get(position).getTraveller_profile().getHome().getCountry_name());
        holder.moTxtDestination.setText(moOrderArray.get(position).getTraveller_profile().getDestination().getCountry_name());
        // A null or empty result from Common.getDateTimeStringServer is shown as "N/A". For
        // example, an order with neither date reads "N/A to N/A".
        String startDate = TextUtils.isEmpty(Common.getDateTimeStringServer(moOrderArray.get(position).getTraveller_profile().getStart_date())) ?
                "N/A" :Common.getDateTimeStringServer(moOrderArray.get(position).getTraveller_profile().getStart_date());
        String endDate = TextUtils.isEmpty(Common.getDateTimeStringServer(moOrderArray.get(position).getTraveller_profile().getEnd_date())) ?
                "N/A" : Common.getDateTimeStringServer(moOrderArray.get(position).getTraveller_profile().getEnd_date());
        holder.moTxtTravelDate.setText(startDate+" to "+endDate);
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
         * Child views of one row, found once when the row is inflated and reused on every bind.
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
            // Captured right after the status view is found and before anything is bound, so it is
            // the layout's own background. The bind step restores it for statuses it does not
            // recognise.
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
     * Drops one order and binds all visible rows again, which rebuilds each row's delete listener
     * with its current position but skips the single-row removal animation.
     */
    public void removes(int position){
        moOrderArray.remove(position);
        notifyDataSetChanged();
    }
    /**
     * Gives the swipe library the id of the SwipeLayout inside each row. The id is the same for
     * every position.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }
}
