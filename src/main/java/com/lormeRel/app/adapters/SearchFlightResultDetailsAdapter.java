/*
 * Binds traveler search results into a RecyclerView, with one inflated row per DataBean in the
 * list showing name, home and destination countries, trip dates, language, counts, a cover image
 * and a round avatar. Empty country names and empty formatted dates show as "N/A". Clicks are
 * passed out rather than handled here: contact and offer taps go to OpenChat, while row taps and
 * favorite toggles go to onItemClickListeners. The contact and offer buttons are hidden on rows
 * whose user_id matches the id stored by SharedPreferenceManager. A favorite toggle edits the
 * shared list in place and then rebinds every row.
 */
package com.lormeRel.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormeRel.app.R;
import com.lormeRel.app.interfaces.OpenChat;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.GetSearchTravelerProfile;
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchFlightResultDetailsAdapter extends RecyclerView.Adapter<SearchFlightResultDetailsAdapter.ViewHolder> {

    /**
     * The adapter keeps the caller's list reference rather than a copy, so favorite toggles change
     * items the caller also holds, and getItemCount follows that list's size.
     */
    private ArrayList<GetSearchTravelerProfile.DataBeanX.DataBean> values;
    onItemClickListeners moOnItemClickListeners;
    Context moContext;
    OpenChat moOpenChat;

    public SearchFlightResultDetailsAdapter(Context Context, ArrayList<GetSearchTravelerProfile.DataBeanX.DataBean> myDataset,
                                            onItemClickListeners listners, OpenChat openChat) {
        values = myDataset;
        moOnItemClickListeners = listners;
        moContext = Context;
        moOpenChat = openChat;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false leaves it to the RecyclerView to add the row to its
        // parent.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_flight_traveler_details, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.moTxtUserName.setText(values.get(position).getUser().getName());

        String strUserHome;
        // A null country name and an empty one both show as "N/A", because TextUtils.isEmpty
        // treats them the same.
        if (TextUtils.isEmpty(values.get(position).getHome().getCountry_name())) {
            strUserHome = "N/A";
        } else {
            strUserHome = values.get(position).getHome().getCountry_name();
        }
        holder.moTxtHome.setText(strUserHome);

        String strDestination;
        if (TextUtils.isEmpty(values.get(position).getDestination().getCountry_name())) {
            strDestination = "N/A";
        } else {
            strDestination = values.get(position).getDestination().getCountry_name();
        }
        holder.moTxtDestination.setText(strDestination);

        holder.moTxtDescription.setText(values.get(position).getAbout_me());

        // The traveler cannot contact or make an offer to themselves
        final SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(moContext);
        // Both branches set visibility because holders are reused; without the VISIBLE branch, a
        // holder last bound to the signed-in user's own row would keep these buttons hidden for
        // other travelers.
        if (sharedPreferenceManager.getUserId() == values.get(position).getUser_id()) {

            holder.moTxtContactTraveler.setVisibility(View.GONE);
            holder.moTxtTravelerOffer.setVisibility(View.GONE);
        } else {
            holder.moTxtContactTraveler.setVisibility(View.VISIBLE);
            holder.moTxtTravelerOffer.setVisibility(View.VISIBLE);
        }


        holder.moTxtContactTraveler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The chat callback gets the whole list along with this bind's position and looks
                // up the row itself.
                moOpenChat.openChat(position,values);
            }
        });

        holder.moTxtTravelerOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offers are keyed by the row's id, not by its user_id.
                moOpenChat.offerCard(values.get(position).getId());
            }
        });

        String strDate, strToDate;
        // Each date goes through Common.getDateTimeStringServer twice, once to test and once to
        // use. An empty result becomes "N/A", so a row with no usable end date reads "<start> to
        // N/A".
        if (TextUtils.isEmpty(Common.getDateTimeStringServer(values.get(position).getStart_date()))) {
            strDate = "N/A";
        } else {
            strDate = Common.getDateTimeStringServer(values.get(position).getStart_date());
        }

        if (TextUtils.isEmpty(Common.getDateTimeStringServer(values.get(position).getEnd_date()))) {
            strToDate = "N/A";
        } else {
            strToDate = Common.getDateTimeStringServer(values.get(position).getEnd_date());
        }

        holder.moTxtTravelerDate.setText(strDate + " to " + strToDate);
        holder.moTxtLanguage.setText(values.get(position).getPreferred_language());
        // Appending "" turns the count into text; a bare int passed to setText would be read as a
        // string resource id.
        holder.moTxtReviews.setText(values.get(position).getReviews_count()+"");
        holder.moTxtViews.setText(values.get(position).getViews_count()+"");
        // Likes show in parentheses, so a count of 3 becomes "(3)".
        holder.txtTravelerLikes.setText("(" + values.get(position).getFavorite_count() + ")");

        // Only a magicbox value of exactly 1 reads "Yes"; 0 and every other value read "No".
        if (values.get(position).getMagicbox() == 1) {
            holder.moTxtMagicSnack.setText("Yes");
        } else {
            holder.moTxtMagicSnack.setText("No");
        }

        // The heart is filled only when favorite_count is exactly 1, so here the count serves as
        // this row's favorite flag.
        if (values.get(position).getFavorite_count() == 1) {
            holder.moImgLove_unLove.setBackgroundResource(R.drawable.favorite_fill);
        } else {
            holder.moImgLove_unLove.setBackgroundResource(R.drawable.favorite_unfill);
        }

        holder.moImgLove_unLove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Taps do nothing while logged out. Otherwise the flag flips in the shared list
                // before the listener is told: a count of 1 becomes 0, onFavoriteClickListener(0,
                // id) is called, and the rebind redraws the heart unfilled and the likes text as
                // "(0)".
                if (sharedPreferenceManager.isLoggged()) {

                    if (values.get(position).getFavorite_count() == 1) {
                        values.get(position).setFavorite_count(0);
                        moOnItemClickListeners.onFavoriteClickListener(0, values.get(position).getId());
                    } else {
                        values.get(position).setFavorite_count(1);
                        moOnItemClickListeners.onFavoriteClickListener(1, values.get(position).getId());
                    }

                    // This rebinds every visible row, not only the tapped one.
                    notifyDataSetChanged();
                }
            }
        });

        holder.moLlMainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row taps report only the position, so the listener must look up the item.
                moOnItemClickListeners.onItemClickListener(position);
            }
        });

        String url_main_logo = values.get(position).getCover_image();

        String placeHolder;


        // The flight drawable shows while the cover loads and again if the load fails.
        Picasso.with(moContext)
                .load(url_main_logo)
                .error(R.drawable.flight_footer)
                .placeholder(R.drawable.flight_footer)
                .into(holder.moImgCoverImage);

        // Picasso rejects an empty path, so a user with no image loads "0" instead. The avatar
        // drawable shows as placeholder and on error, and a downloaded image is cropped round by
        // CircleTransform.
        if (TextUtils.isEmpty(values.get(position).getUser().getImage())) {
            placeHolder = "0";
        } else {
            placeHolder = values.get(position).getUser().getImage();
        }

        Picasso.with(moContext)
                .load(placeHolder)
                .error(R.drawable.avtar_red)
                .transform(new CircleTransform())
                .placeholder(R.drawable.avtar_red)
                .into(holder.moImgSmallBanner);
    }


    @Override
    public int getItemCount() {
        return values.size();
    }


    /**
     * Holds the child views, each found once when the row is inflated, so that binding does not
     * search the row again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView moTxtHome, moTxtDestination, moTxtTravelerDate, moTxtLanguage,
                moTxtDescription, moTxtViews, moTxtReviews, txtTravelerLikes, moTxtContactTraveler,
                moTxtTravelerOffer, moTxtMagicSnack, moTxtUserName;
        public ImageView moImgCoverImage, moImgLove_unLove, moImgSmallBanner;
        public View layout;
        public LinearLayout moLlMainView;

        public ViewHolder(View v) {
            super(v);
            layout = v;
            moTxtUserName = (TextView) v.findViewById(R.id.txtUserName);
            moTxtHome = (TextView) v.findViewById(R.id.txtHome);
            moTxtDestination = (TextView) v.findViewById(R.id.txtDestination);
            moTxtTravelerDate = (TextView) v.findViewById(R.id.txtTravelDate);
            moTxtLanguage = (TextView) v.findViewById(R.id.txtTravelLanguage);
            moTxtDescription = (TextView) v.findViewById(R.id.txtDescription);
            moTxtViews = (TextView) v.findViewById(R.id.txtTravelerView);
            moTxtReviews = (TextView) v.findViewById(R.id.txtTravelerReview);
            txtTravelerLikes = (TextView) v.findViewById(R.id.txtTravelerLikes);
            moTxtContactTraveler = (TextView) v.findViewById(R.id.txtContactTraveler);
            moTxtTravelerOffer = (TextView) v.findViewById(R.id.txtTravelerOffer);
            moTxtMagicSnack = (TextView) v.findViewById(R.id.txtMagicSnack);
            moImgCoverImage = (ImageView) v.findViewById(R.id.imgMainLogo);
            moImgLove_unLove = (ImageView) v.findViewById(R.id.imgLove_unLove);
            moImgSmallBanner = (ImageView) v.findViewById(R.id.imgLogo);
            moLlMainView = (LinearLayout) v.findViewById(R.id.llMainView);
        }
    }
}
