/*
 * Lists a buyer's orders, each row showing the order card's image cut to a circle, the user name
 * from shared preferences, the traveller's name, the card title and the decoded currency followed
 * by the price. The adapter keeps the caller's list and reads straight from it on every bind.
 * remove animates a single removal, and removes rebinds the whole list. The swipe and delete views
 * are looked up in each row.
 */
package com.lormeRel.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.lormeRel.app.R;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.model.ManageBuyerOrder;
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class AsBuyerPassportAdapter extends RecyclerView.Adapter<AsBuyerPassportAdapter.ViewHolder> {

    /**
     * Holds the caller's list itself, so removals here also shrink the caller's copy.
     */
    private List<ManageBuyerOrder.DataBeanX.DataBean> moOrderArray;
    Context moContext;
    private DeleteCard moOnDeleteClickListener;

    private static final String TAG = "AsBuyerPassportAdapter";

    /**
     * position must be in 0..size-1; only that slot is notified, so the rows below slide up with
     * an animation.
     */
    public void remove(int position) {
        moOrderArray.remove(position);
        notifyItemRemoved(position);
    }

    public AsBuyerPassportAdapter(Context context, ArrayList<ManageBuyerOrder.DataBeanX.DataBean> myDataset,
                                  DeleteCard listener) {
        moOrderArray = myDataset;
        moContext = context;
        moOnDeleteClickListener = listener;
    }

    /**
     * The inflated view is not attached to parent here, because RecyclerView attaches the row
     * itself.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_as_passport_buyer, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get data from your itemsData at this position
        // - replace the contents of the view with that itemsData

        moOrderArray.get(position).getId();
        // getCard must not return null for any order, or binding throws NullPointerException; the
        // same holds for getTraveller below.
        String image = moOrderArray.get(position).getCard().getImage();

        // Picasso shows the launcher icon while loading or when the URL fails, and CircleTransform
        // crops a loaded image before display.
        Picasso.with(moContext).load(image).transform(new CircleTransform()).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(holder.moImgLogo);

        // A new manager is built on each bind, and the same stored user name fills the buyer field
        // of every row.
        SharedPreferenceManager manager = new SharedPreferenceManager(moContext);

        holder.txtBuyerUserName.setText(manager.getUserName());
        holder.txtTravelerUserName.setText(moOrderArray.get(position).getTraveller().getName());
        holder.txtProductName.setText(moOrderArray.get(position).getCard().getTitle());
        try {
            // URLDecoder turns '+' into a space, so a currency of "US+Dollar" with price 25 shows
            // "US Dollar 25".
            holder.moTxtPrice.setText(URLDecoder.decode(moOrderArray.get(position).getCard().getCurrency(), "UTF-8") + " " + moOrderArray.get(position).getCard().getPrice());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            e.printStackTrace();
        }
    }

    /**
     * Unlike remove, this redraws every row with no animation after dropping the item at position.
     */
    public void removes(int position) {
        moOrderArray.remove(position);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtBuyerUserName;
        public TextView txtTravelerUserName;
        public TextView txtProductName;
        public TextView moTxtPrice;
        public ImageView moImgLogo;
        public RelativeLayout moRlItems;
        public View layout;

        SwipeLayout swipeLayout;
        ImageView buttonDelete;

        public ViewHolder(View view) {
            super(view);
            this.layout = view;
            layout = view;
            txtBuyerUserName = (TextView) view.findViewById(R.id.txtBuyerUserName);
            txtTravelerUserName = (TextView) view.findViewById(R.id.txtTravelerUserName);
            txtProductName = (TextView) view.findViewById(R.id.txtProductName);
            moTxtPrice = (TextView) view.findViewById(R.id.txtPrice);
            moImgLogo = (ImageView) view.findViewById(R.id.imgLogo);
            moRlItems = (RelativeLayout) view.findViewById(R.id.rlItems);
            // layout is the same view passed to the constructor, so these lookups search the same
            // row as the ones above.
            swipeLayout = (SwipeLayout) layout.findViewById(R.id.swipe);
            buttonDelete = (ImageView) layout.findViewById(R.id.delete);
        }
    }

    /**
     * Reflects the live list size, so an empty list shows no rows.
     */
    public int getItemCount() {
        return moOrderArray.size();
    }
}
