/*
 * Fills a RecyclerView with swipe-to-reveal rows from a list of strings, showing each string as
 * the buyer name next to a launcher icon loaded through Picasso. The adapter keeps the caller's
 * list, and add and remove change it and then notify only the affected slot. Binding registers
 * each row with the swipe library's item manager. That manager finds each row's SwipeLayout
 * through the id returned by getSwipeLayoutResourceId. Binding also wires the row's delete icon to
 * the DeleteCard listener and then closes every open row.
 */
package com.lormeRel.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.lormeRel.app.R;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.util.Log;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AsBuyerAdapter extends RecyclerSwipeAdapter<AsBuyerAdapter.ViewHolder> {
    private final SparseBooleanArray array = new SparseBooleanArray();

    /**
     * Holds the same list object the caller passed in, so changes made here are visible to the
     * caller. Changes the caller makes must be followed by a notify call.
     */
    private List<String> values;
    Context moContext;
    DeleteCard moOnDeleteClickListener;
    /**
     * Assigned a fresh empty list in every ViewHolder constructor, so it is shared by all holders
     * and reset whenever a new row view is created.
     */
    private ArrayList<ImageView> imgArray;
    private ArrayList<Boolean> imgboolArray;

    private static final String TAG = "AsBuyerAdapter";

    /**
     * position must lie between 0 and the current size, or List.add throws
     * IndexOutOfBoundsException; notifying one slot lets RecyclerView animate just that insertion.
     */
    public void add(int position, String item) {
        values.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Later items shift down by one: removing 1 from [a, b, c] leaves [a, c], and the view moves c
     * from slot 2 to slot 1.
     */
    public void remove(int position) {
        values.remove(position);
        notifyItemRemoved(position);
    }

    public AsBuyerAdapter(List<String> myDataset, Context context, DeleteCard listener) {
        values = myDataset;
        moContext = context;
        moOnDeleteClickListener = listener;
    }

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


        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // Hands this row and its position to the item manager, which tracks which swipe layouts
        // are open.
        mItemManger.bindView(holder.itemView, position);

        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than taken from the captured
                // parameter, because inserts or removals after binding may have moved the row. It
                // is RecyclerView.NO_POSITION (-1) while the row is being removed.
                moOnDeleteClickListener.onClickDelete(holder.getAdapterPosition(), 0);
                // Drops this row from the manager's shown layouts and closes all rows, so no row
                // stays revealed after the listener acts.
                mItemManger.removeShownLayouts(holder.swipeLayout);
                mItemManger.closeAllItems();
            }
        });
        String item = values.get(position);
        holder.moTxtBuyerUserName.setText(item);
        // The same resource serves as the image, the placeholder and the error image, so the
        // launcher icon shows in every outcome.
        Picasso.with(moContext).load(R.mipmap.ic_launcher).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(holder.moImgLogo);
        holder.moTxtTravelerUserName.setText("Test");

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView moTxtBuyerUserName;
        public TextView moTxtTravelerUserName;
        public TextView moTxtProductName;
        public TextView moTxtPrice;
        public ImageView moImgLogo;
        public View layout;

        SwipeLayout swipeLayout;
        ImageView buttonDelete;

        public ViewHolder(View view) {
            super(view);
            layout = view;
            imgArray = new ArrayList<>();
            imgboolArray = new ArrayList<>();

            moTxtBuyerUserName = (TextView) view.findViewById(R.id.txtBuyerUserName);
            moTxtTravelerUserName = (TextView) view.findViewById(R.id.txtTravelerUserName);
            moTxtProductName = (TextView) view.findViewById(R.id.txtProductName);
            moTxtPrice = (TextView) view.findViewById(R.id.txtPrice);
            moImgLogo = (ImageView) view.findViewById(R.id.imgLogo);
            buttonDelete = (ImageView) itemView.findViewById(R.id.delete);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);


        }
    }

    public int getItemCount() {
        return values.size();
    }

    /**
     * The index must be below imgArray's size, or get throws IndexOutOfBoundsException;
     * notifyDataSetChanged then rebinds every row.
     */
    public void changeFavorite(int moSetvisibleCount) {
        imgArray.get(moSetvisibleCount).setBackgroundResource(R.drawable.favorite_unfill);
        Log.i(TAG, "changeFavorite > " + moSetvisibleCount);
        Log.i(TAG, "imgArray > " + imgArray.size());
        notifyDataSetChanged();
    }

    /**
     * Every position gets the same id the ViewHolder looks up, so the library finds each row's
     * SwipeLayout the same way.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }
}
