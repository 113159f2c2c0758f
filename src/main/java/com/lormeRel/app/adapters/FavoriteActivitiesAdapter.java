/*
 * Shows a list of favorite activities in a RecyclerView, binding each SearchMyActivity data bean's
 * cover image, title, view count and price into an inflated row. The constructor keeps the
 * caller's list object itself, so remove drops the entry from that same list and animates just the
 * one row away. Row taps and heart taps go to the onItemClickListeners callback with the row's
 * current adapter position, and the heart tap also passes the item's id.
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

import com.lormeRel.app.R;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.SearchMyActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FavoriteActivitiesAdapter extends RecyclerView.Adapter<FavoriteActivitiesAdapter.ViewHolder> {

    Context moContext;
    onItemClickListeners moOnItemClickListeners;
    /**
     * Backing list: its size is the item count, and every bind and click reads from it by index.
     */
    private List<SearchMyActivity.DataBeanX.DataBean> values;
    private static final String TAG = "SearchActivitiesResultAdapter";

    /**
     * Removes the entry and reports only that removal, so RecyclerView animates a single row while
     * the rows below shift up without being rebound. The click handlers read the position at click
     * time for this reason. An index outside 0..size-1 throws from List.remove.
     */
    public void remove(int position) {
        values.remove(position);
        notifyItemRemoved(position);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public FavoriteActivitiesAdapter(Context context,
                                     List<SearchMyActivity.DataBeanX.DataBean> myDataset,
                                     onItemClickListeners onItemClickListeners) {


        values = myDataset;
        moContext=context;
        moOnItemClickListeners=onItemClickListeners;

    }

    // Create new views (invoked by the layout manager)
    @Override
    public FavoriteActivitiesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_my_activity_search, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Picasso loads the cover asynchronously; the profile placeholder shows while loading and
        // again if the load fails.
        Picasso.with(moContext)
                .load(values.get(position).getCover_image())
                .placeholder(R.drawable.profile_image_place)
                .error(R.drawable.profile_image_place)
                .into(holder.moImgLogo);

        holder.rlMainView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound position goes stale after remove, so the holder's current position is
                // read when the click happens; NO_POSITION means the row is being removed or is
                // detached, and the click is ignored.
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition == RecyclerView.NO_POSITION) return;
                moOnItemClickListeners.onItemClickListener(currentPosition);
            }
        });
        // The heart is set to the filled drawable on every bind; this adapter has no unfilled
        // state.
        holder.moImgLove.setBackgroundResource(R.drawable.favorite_fill);
        holder.moImgLove.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition == RecyclerView.NO_POSITION) return;
                // The id is read with the same current position, so it belongs to the row that was
                // tapped.
                moOnItemClickListeners.onFavoriteClickListener(currentPosition,values.get(currentPosition).getId());
            }
        });
        holder.moTxtActivityTitle.setText(values.get(position).getTitle());
        // Concatenating an empty string turns the value into text, whatever its type.
        holder.moTxtView.setText(values.get(position).getViews_count()+"");
        holder.moTxtPrice.setText(values.get(position).getPrice()+"");

    }


    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * Caches the row's child views once per inflated row, so binding does not repeat findViewById
     * lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView moTxtActivityTitle,moTxtActivityDescription,moTxtView,moTxtPrice;
        public ImageView moImgLogo,moImgLove;
        public RelativeLayout moRlItems;
        public View layout;

        RelativeLayout rlMainView;
        public ViewHolder(View v) {
            super(v);
            layout = v;
            moTxtActivityTitle=(TextView)layout.findViewById(R.id.txtActivityTitle);
            moTxtActivityDescription=(TextView)layout.findViewById(R.id.txtActivityDescription);
            moImgLogo=(ImageView)layout.findViewById(R.id.imgLogo);
            moImgLove=(ImageView)layout.findViewById(R.id.imgLove);
            moRlItems=(RelativeLayout)layout.findViewById(R.id.rlItems);
            rlMainView=(RelativeLayout)layout.findViewById(R.id.rlMainView);
            moTxtView=(TextView)layout.findViewById(R.id.txtView);
            moTxtPrice=(TextView)layout.findViewById(R.id.txtPrice);
        }
    }

}
