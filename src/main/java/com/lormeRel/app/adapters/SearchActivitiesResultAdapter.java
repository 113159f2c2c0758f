/*
 * Lists activity search results with an image, title, description, view count, price and a
 * favorite toggle, and filters them by title text. Two fields start as the same list: valuesTemp
 * keeps the full set the filter searches, and values holds the rows on screen and is replaced by
 * publishResults. Binding, clicks, remove and getItem all read values, so their positions refer to
 * the filtered list while a filter is active. A favorite tap flips the flag on the model object in
 * place and reports the new state with the item id.
 */
package com.lormeRel.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormeRel.app.R;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.SearchMyActivity;
import com.lormeRel.app.util.Log;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SearchActivitiesResultAdapter extends RecyclerView.Adapter<SearchActivitiesResultAdapter.ViewHolder> implements Filterable {

    private static final String TAG = "SearchActivitiesResultAdapter";
    Context moContext;
    private List<SearchMyActivity.DataBeanX.DataBean> values;
    /**
     * This is the full list the filter searches. It is the very same object as values until a
     * filter with a non-empty query publishes a new list.
     */
    private List<SearchMyActivity.DataBeanX.DataBean> valuesTemp;
    onItemClickListeners moOnItemClickListeners;


    /**
     * With no filter active, values and valuesTemp are one object, so the entry leaves both. After
     * a non-empty filter, the entry leaves only the filtered list and comes back when the query is
     * cleared.
     */
    public void remove(int position) {
        values.remove(position);
        notifyItemRemoved(position);
    }

    /** The row shown at the position (of the filtered list while a filter is on). */
    public SearchMyActivity.DataBeanX.DataBean getItem(int position) {
        return values.get(position);
    }

    //Constructor
    public SearchActivitiesResultAdapter(Context moContext, List<SearchMyActivity.DataBeanX.DataBean> values, onItemClickListeners moOnItemClickListeners) {
        this.values = values;
        this.valuesTemp = values;
        this.moContext = moContext;
        this.moOnItemClickListeners = moOnItemClickListeners;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_my_activity_search, parent, false);
        return new ViewHolder(v);
    }


    // binding values with the ui components
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        Picasso.with(moContext).load(values.get(position).getCover_image())
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(holder.moImgLogo);

        // The position passed on is the row's current index into values, which is the filtered
        // list when a filter is active.
        holder.rlMainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                moOnItemClickListeners.onItemClickListener(pos);
            }
        });

        // Only a value of exactly 1 counts as a favorite. The icon is set on every bind because a
        // recycled view keeps the background from its previous item.
        if (values.get(position).getIs_favorite() == 1) {
            holder.moImgLove.setBackgroundResource(R.drawable.favorite_fill);
        } else {
            holder.moImgLove.setBackgroundResource(R.drawable.favorite_unfill);
        }

        holder.moImgLove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // The flag is changed on the shared model object, so the same entry in valuesTemp
                // keeps the new state when the filter changes. For example, 1 becomes 0 and the
                // listener receives 0 with the id.
                if (values.get(pos).getIs_favorite() == 1) {
                    values.get(pos).setIs_favorite(0);
                    moOnItemClickListeners.onFavoriteClickListener(0, values.get(pos).getId());
                } else {
                    values.get(pos).setIs_favorite(1);
                    moOnItemClickListeners.onFavoriteClickListener(1, values.get(pos).getId());
                }
                // Redraws every row so the tapped icon is rebound from the changed flag.
                notifyDataSetChanged();
            }
        });

        holder.moTxtActivityTitle.setText(values.get(position).getTitle());
        holder.moTxtActivityDescription.setText(values.get(position).getDescription());

        // The empty-string concatenation turns the view count into text before it is shown; the
        // price below is handled the same way.
        holder.moTxtView.setText("" + values.get(position).getViews_count());

        holder.moTxtPrice.setText("" + values.get(position).getPrice());


    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    @Override
    public Filter getFilter() {

        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                Log.i(TAG, "charString : " + charString);

                List<SearchMyActivity.DataBeanX.DataBean> result;
                // An empty query hands back the full list object itself rather than a copy, so
                // after publishing, values and valuesTemp are one list again.
                if (charString.isEmpty()) {
                    result = valuesTemp;
                } else {
                    List<SearchMyActivity.DataBeanX.DataBean> filteredList = new ArrayList<>();
                    for (SearchMyActivity.DataBeanX.DataBean searchData : valuesTemp) {

                        // The match is a case-insensitive substring test on the title. The query
                        // "park" matches "Central Park Walk" but not "Museum Tour".
                        if (searchData.getTitle().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(searchData);
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;

            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Filter runs performFiltering on a worker thread and delivers results here on the
                // main thread, so values is replaced on the same thread that binds rows.
                values = (List<SearchMyActivity.DataBeanX.DataBean>) filterResults.values;
                notifyDataSetChanged();

            }
        };
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public View layout;
        public TextView moTxtActivityTitle;
        public TextView moTxtActivityDescription;
        public TextView moTxtView;
        public TextView moTxtPrice;
        public ImageView moImgLogo;
        public ImageView moImgLove;
        public RelativeLayout moRlItems;
        RelativeLayout rlMainView;

        //constructor
        public ViewHolder(View v) {
            super(v);
            layout = v;
            moTxtActivityTitle = (TextView) layout.findViewById(R.id.txtActivityTitle);

            moTxtActivityDescription = (TextView) layout.findViewById(R.id.txtActivityDescription);

            moTxtView = (TextView) layout.findViewById(R.id.txtView);

            moTxtPrice = (TextView) layout.findViewById(R.id.txtPrice);

            moImgLogo = (ImageView) layout.findViewById(R.id.imgLogo);
            moImgLove = (ImageView) layout.findViewById(R.id.imgLove);
            moRlItems = (RelativeLayout) layout.findViewById(R.id.rlItems);
            rlMainView = (RelativeLayout) layout.findViewById(R.id.rlMainView);
        }
    }


}
