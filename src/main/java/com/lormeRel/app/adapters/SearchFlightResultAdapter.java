/*
 * Lists traveler search results as rows that show the about-me text as both title and description,
 * with a favorite heart. The caller's list is held by reference, and its entries are changed in
 * place. A heart tap flips favorite_count between 1 and 0 and reports the new value with the item
 * id. changeFavorite clears the flag without notifying the listener. Row taps pass the current
 * adapter position to the listener.
 */
package com.lormeRel.app.adapters;

import android.support.v7.widget.RecyclerView;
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
import com.lormeRel.app.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SearchFlightResultAdapter extends RecyclerView.Adapter<SearchFlightResultAdapter.ViewHolder> {

    private static final String TAG = "SearchFlightResultAdapter";

    private List<GetSearchTravelerProfile.DataBeanX.DataBean> values;

    onItemClickListeners moOnItemClickListeners;

    private final SparseBooleanArray array = new SparseBooleanArray();
    private ArrayList<Boolean> imgboolArray;
    private ArrayList<ImageView> imgArray;


    /**
     * The position must be within 0..size-1. Only that row is animated out.
     */
    public void remove(int position) {
        values.remove(position);
        notifyItemRemoved(position);
    }

    //Constructor
    public SearchFlightResultAdapter(ArrayList<GetSearchTravelerProfile.DataBeanX.DataBean> values,
                                     onItemClickListeners moOnItemClickListeners) {
        this.values = values;
        this.moOnItemClickListeners = moOnItemClickListeners;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_result, parent, false);
        return new ViewHolder(v);
    }


    // binding values with the ui components
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        String myString = values.get(position).getAbout_me();
        holder.moTxtResultTitle.setText(myString);

        // favorite_count is read as a flag: exactly 1 shows the filled heart, and any other value,
        // such as 0 or 2, shows the empty one.
        if (values.get(position).getFavorite_count()==1) {
            holder.moImgLove_unLove.setBackgroundResource(R.drawable.favorite_fill);
        } else {
            holder.moImgLove_unLove.setBackgroundResource(R.drawable.favorite_unfill);
        }

        holder.moImgLove_unLove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int current = holder.getAdapterPosition();
                if (current == RecyclerView.NO_POSITION) {
                    return;
                }
                // A count of 1 becomes 0 and is reported as 0. Any other value, including 2,
                // becomes 1 and is reported as a favorite.
                if (values.get(current).getFavorite_count()==1) {
                    values.get(current).setFavorite_count(0);
                    moOnItemClickListeners.onFavoriteClickListener(0,values.get(current).getId());
                } else {
                    values.get(current).setFavorite_count(1);
                    moOnItemClickListeners.onFavoriteClickListener(1,values.get(current).getId());
                }
                // Redraws every row so the heart is rebound from the updated count.
                notifyDataSetChanged();
            }
        });

        // The position passed on is the row's current adapter position.
        holder.moRlItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = holder.getAdapterPosition();
                if (current == RecyclerView.NO_POSITION) {
                    return;
                }
                // A row that is removed or not laid out has already returned above, so the
                // listener only receives positions currently in values.
                moOnItemClickListeners.onItemClickListener(current);
            }
        });

        // The description shows the same about-me text as the title set above.
        String myStringDescription = values.get(position).getAbout_me();
        holder.moTxtResultDescription.setText(myStringDescription);

    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * Sets the entry's count to 0 and redraws all rows. Unlike a heart tap, the listener is not
     * called. The position must be within 0..size-1.
     */
    public void changeFavorite(int position) {

        values.get(position).setFavorite_count(0);

        Log.i(TAG, "changeFavorite > " + position);
        Log.i(TAG, "imgArray > " + imgArray.size());
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public View layout;
        public TextView moTxtResultTitle;
        public TextView moTxtResultDescription;
        public ImageView moImgLove_unLove;
        public RelativeLayout moRlItems;

        //constructor
        public ViewHolder(View v) {
            super(v);
            layout = v;
            imgArray = new ArrayList<>();
            imgboolArray = new ArrayList<>();

            // These ids must exist in item_search_result, or the casts and later setText calls
            // fail.
            moTxtResultTitle = (TextView) layout.findViewById(R.id.txtResultTitle);
            moTxtResultDescription = (TextView) layout.findViewById(R.id.txtResultDescription);
            moImgLove_unLove = (ImageView) layout.findViewById(R.id.imgLove_unLove);
            moRlItems = (RelativeLayout) layout.findViewById(R.id.rlItems);
        }
    }

}
