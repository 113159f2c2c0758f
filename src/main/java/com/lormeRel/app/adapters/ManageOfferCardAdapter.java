/*
 * Lists the user's offer cards in a RecyclerView where every row can be swiped open to show a
 * delete button. onBindViewHolder fills the title, description, requirements, URL-decoded currency
 * with price and a circular image. It also wires two callbacks: the delete button confirms and
 * then passes the card id and position to the delete listener, and a tap on the row body calls
 * onFavoriteClickListener. The adapter does not remove rows itself on delete; the owner calls
 * removes once the card is gone.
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

public class ManageOfferCardAdapter extends RecyclerSwipeAdapter<ManageOfferCardAdapter.SimpleViewHolder> {
    private Context mContext;
    /**
     * Kept by reference from the constructor, so removes also shrinks the caller's list.
     */
    private ArrayList<ManageCard.DataBeanX.DataBean> mDataset;
    private DeleteCard moOnDeleteClickListener;
    private onItemClickListeners moOnItemClickListeners;


    /**
     * The argument order differs from ManageBuyerOrderAdapter: here the item listener comes before
     * the delete listener.
     */
    public ManageOfferCardAdapter(Context context, ArrayList<ManageCard.DataBeanX.DataBean> objects, onItemClickListeners onItemClickListeners, DeleteCard onDeleteCard) {
        this.mContext = context;
        this.mDataset = objects;
        this.moOnDeleteClickListener = onDeleteCard;
        this.moOnItemClickListeners = onItemClickListeners;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manage_request_card, parent, false);
        return new SimpleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder viewHolder, final int position) {


        // Every row here is swipeable. bindView registers this row's swipe layout with the
        // library's item manager for the given position.
        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        mItemManger.bindView(viewHolder.itemView, position);
        viewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("Are you sure you want to delete?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Uses the position captured at bind time; the card id is looked
                                // up from the list only when Yes is pressed. The swipe layout is
                                // then closed and forgotten.
                                moOnDeleteClickListener.onClickDelete(mDataset.get(position).getId(), position);
                                mItemManger.removeShownLayouts(viewHolder.swipeLayout);
                                mItemManger.closeAllItems();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        });

        // Shows the launcher icon while loading and the avtar_red drawable if the load fails.
        Picasso.with(mContext)
                .load(mDataset.get(position).getImage())
                .error(R.drawable.avtar_red)
                .transform(new CircleTransform())
                .placeholder(R.mipmap.ic_launcher)
                .into(viewHolder.moImgCardImage);
        viewHolder.moTxtRequestCardTitle.setText(mDataset.get(position).getTitle());
        viewHolder.moTxtCardDescription.setText(mDataset.get(position).getDescription());
        viewHolder.moTxtCardDescription.setText(mDataset.get(position).getDescription());
        viewHolder.moTxtCardRequirement.setText(mDataset.get(position).getRequirements());
        try {
            // The currency is URL-decoded, so "%24" with price 5 shows "$ 5". Every Java platform
            // supports UTF-8, so the catch is not expected to run.
            viewHolder.moTxtCardPrice.setText(URLDecoder.decode(mDataset.get(position).getCurrency(),"UTF-8")+" "+mDataset.get(position).getPrice());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        viewHolder.llView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This adapter always passes 0 as the second argument, and the tap reports the
                // bind-time position.
                moOnItemClickListeners.onFavoriteClickListener(position, 0);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * notifyDataSetChanged rebinds every visible row, so the positions captured in the click
     * handlers are renewed after a removal. A position outside the list throws
     * IndexOutOfBoundsException.
     */
    public void removes(int rPosition) {
        mDataset.remove(rPosition);
        notifyDataSetChanged();
    }


    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The swipe library finds each row's SwipeLayout by this id, so item_manage_request_card
        // must contain it.
        return R.id.swipe;
    }

    /**
     * Static, so it holds no reference to the adapter; all binding and listener wiring happen in
     * onBindViewHolder.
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
