/*
 * Shows card data beans in a RecyclerView whose rows swipe open to reveal a delete button, built
 * on the swipe library's RecyclerSwipeAdapter and its item manager. Binding fills each row's
 * image, title, description, requirements and price, and wires two listeners. The delete button
 * asks for confirmation in a dialog and, on Yes, passes the item's id and position to the
 * DeleteCard callback. Tapping the row content reports the position to onItemClickListeners. The
 * row is not removed on delete; removes drops the entry from the shared list and rebinds all rows.
 */
package com.lormeRel.app.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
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
import com.lormeRel.app.model.ManageCard;
import com.lormeRel.app.util.CircleTransform;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class ManageRequestCardAdapter extends RecyclerSwipeAdapter<ManageRequestCardAdapter.SimpleViewHolder> {
    private final Context mContext;
    private final DeleteCard moOnDeleteClickListener;
    private final onItemClickListeners moOnItemClickListeners;
    private ArrayList<ManageCard.DataBeanX.DataBean> mDataset;


    public ManageRequestCardAdapter(
            Context context,
            ArrayList<ManageCard.DataBeanX.DataBean> objects,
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
                .inflate(R.layout.item_manage_request_card, parent, false);
        SimpleViewHolder viewHolder = new SimpleViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder viewHolder, final int position) {

        // LayDown mode keeps the bottom view with the delete button in place while the surface
        // slides off it.
        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // Registers the row with the item manager, which tracks the open or closed swipe state by
        // position, so that state follows the data when views are recycled.
        mItemManger.bindView(viewHolder.itemView, position);

        viewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertadd = new AlertDialog.Builder(
                        mContext);
                alertadd.setMessage("Are you sure you want to delete?");
                alertadd.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // The callback receives both the item's id and its adapter
                                // position as captured at bind time. The list itself is not
                                // changed here.
                                moOnDeleteClickListener.onClickDelete(mDataset.get(position).getId(), position);

                                // Forgets this row's open layout and then closes every open row,
                                // so no swiped-open row remains after the delete is confirmed.
                                mItemManger.removeShownLayouts(viewHolder.swipeLayout);
                                mItemManger.closeAllItems();
                            }
                        });

                // The No button has no listener, so pressing it only dismisses the dialog.
                alertadd.setNegativeButton("No", null).show();

            }
        });

        // The image is cropped to a circle. The launcher icon shows while it loads, and avtar_red
        // shows if loading fails.
        Picasso.with(mContext)
                .load(mDataset.get(position).getImage())
                .error(R.drawable.avtar_red)
                .transform(new CircleTransform())
                .placeholder(R.mipmap.ic_launcher)
                .into(viewHolder.moImgCardImage);

        viewHolder.moTxtRequestCardTitle.setText(mDataset.get(position).getTitle());
        viewHolder.moTxtCardDescription.setText(mDataset.get(position).getDescription());
        viewHolder.moTxtCardRequirement.setText(mDataset.get(position).getRequirements());

        try {
            // The currency text is URL-decoded as UTF-8 before it is placed ahead of the price.
            // For example, currency "%24" with price 10 is shown as "$ 10".
            String currencyType = URLDecoder.decode(mDataset.get(position).getCurrency(), "UTF-8");
            viewHolder.moTxtCardPrice.setText(currencyType + " " + mDataset.get(position).getPrice());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // setOnItemClickListener ;
        viewHolder.llView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reports the row position, with a fixed 0 as the second argument.
                moOnItemClickListeners.onFavoriteClickListener(position, 0);
            }
        });
    }

    /**
     * notifyDataSetChanged rebinds every row, which also refreshes the positions captured by the
     * listeners of the rows after the removed one. The position must be within the list, or remove
     * throws.
     */
    public void removes(int position) {

        mDataset.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same id. It must match the SwipeLayout in item_manage_request_card so
        // the item manager can find each row's swipe layout.
        return R.id.swipe;
    }


    /**
     * Looks up each row's views once when the holder is created, so binding only sets content and
     * listeners.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;
        TextView moTxtRequestCardTitle, moTxtCardDescription, moTxtCardRequirement, moTxtCardPrice;
        ImageView buttonDelete, moImgCardImage;
        CardView moCdItem;
        LinearLayout llView;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);

            moTxtRequestCardTitle = (TextView) itemView.findViewById(R.id.txtRequestCardTitle);
            moTxtCardDescription = (TextView) itemView.findViewById(R.id.txtDescription);
            moTxtCardRequirement = (TextView) itemView.findViewById(R.id.txtRequirement);
            moTxtCardPrice = (TextView) itemView.findViewById(R.id.txtCardPrice);

            buttonDelete = (ImageView) itemView.findViewById(R.id.delete);
            moImgCardImage = (ImageView) itemView.findViewById(R.id.imgCardImage);
            moCdItem = (CardView) itemView.findViewById(R.id.cdItem);
            llView = (LinearLayout) itemView.findViewById(R.id.llView);
        }
    }
}
