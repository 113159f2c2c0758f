/*
 * Shows a buyer's orders in a swipeable RecyclerView list, with one of two row layouts chosen by
 * order status. getItemViewType sends rows whose status matches the received, cancelled or
 * rejected strings to a swipe-to-delete layout and all other rows to a plain layout.
 * onCreateViewHolder and onBindViewHolder then pick the matching holder class by that same type.
 * Both holders fill the same order fields (id, card image, status with a colored badge, traveller
 * name, home and destination countries, travel dates and price) and report row taps to the item
 * listener. Deleting only confirms and passes the order id and position to the delete listener;
 * the list shrinks only when remove or removes is called.
 */
package com.lormeRel.app.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.lormeRel.app.model.ManageBuyerOrder;
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class ManageBuyerOrderAdapter extends RecyclerSwipeAdapter {
    private static final String TAG = "ManageBuyerOrderAdapter";
    /**
     * Type for finished orders, rendered by ViewHolderCanDelete with a swipe-out delete button;
     * VIEW_TYPE_MESSAGE_RECEIVED covers every other status and uses ViewHolderCanNotDelete.
     */
    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;
    Context moContext;
    /**
     * Shared with the caller by reference: the constructor stores the list passed in, so remove
     * and removes also change the caller's list, and positions here match that list.
     */
    private List<ManageBuyerOrder.DataBeanX.DataBean> moOrderArray;
    private DeleteCard moOnDeleteClickListener;
    private onItemClickListeners moOnItemClickListeners;

    @Override
    public int getItemViewType(int position) {
        ManageBuyerOrder.DataBeanX.DataBean message = moOrderArray.get(position);

        SharedPreferenceManager moSharedPreferenceManager = new SharedPreferenceManager(moContext);


        // Statuses are compared case-insensitively against string resources, so any letter case
        // from the server matches. getStatus() is dereferenced directly, so each order must carry
        // a status.
        if (message.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_received)) || message.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_cancelled)) || message.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_rejected))) {
            // Finished orders (received, cancelled, rejected) can be swiped away and deleted
            return VIEW_TYPE_MESSAGE_SENT;
        } else {
            return VIEW_TYPE_MESSAGE_RECEIVED;
        }
    }

    /**
     * Removes one row with notifyItemRemoved, so only that row animates out and the others are not
     * rebound. For five rows, remove(2) drops the third order and rows 3 and 4 become 2 and 3. The
     * click handlers read getAdapterPosition() at click time, so they still report the shifted
     * index.
     */
    public void remove(int mPosition) {
        moOrderArray.remove(mPosition);
        notifyItemRemoved(mPosition);
    }


    /**
     * The delete listener is called only after the user confirms, and the item listener is called
     * on row taps. Neither is null-checked; both are called from holder click handlers.
     */
    public ManageBuyerOrderAdapter(Context moContext, ArrayList<ManageBuyerOrder.DataBeanX.DataBean> moOrderArray, DeleteCard moOnDeleteClickListener, onItemClickListeners moOnItemClickListeners) {
        this.moOrderArray = moOrderArray;
        this.moContext = moContext;
        this.moOnDeleteClickListener = moOnDeleteClickListener;
        this.moOnItemClickListeners = moOnItemClickListeners;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The type from getItemViewType picks both the layout and the holder class, and
        // onBindViewHolder casts on that same type, so the two mappings must stay in step.
        if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            // This layout must hold the SwipeLayout with id swipe and the delete image, which
            // ViewHolderCanDelete looks up.
            View view = inflater.inflate(R.layout.item_manage_traveler_order, parent, false);
            return new ViewHolderCanDelete(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            View view = inflater.inflate(R.layout.item_manage_order, parent, false);
            return new ViewHolderCanNotDelete(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ManageBuyerOrder.DataBeanX.DataBean message = moOrderArray.get(position);
        // holder.getItemViewType() returns the type the holder was created for, so each cast
        // matches the class built in onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_SENT:
                ((ViewHolderCanDelete) holder).bind(message, position);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ViewHolderCanNotDelete) holder).bind(message, position);
                break;
        }

    }

    @Override
    public int getItemCount() {
        return moOrderArray.size();
    }

    /**
     * Same as remove except that notifyDataSetChanged rebinds every visible row, with no removal
     * animation. Both throw IndexOutOfBoundsException for a position outside the list.
     */
    public void removes(int position) {
        moOrderArray.remove(position);
        notifyDataSetChanged();
    }

    /**
     * The swipe library finds each row's SwipeLayout by this id. ViewHolderCanDelete is the only
     * holder here that registers its row through mItemManger.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    /**
     * Row holder for finished orders. It has the same fields as ViewHolderCanNotDelete plus the
     * SwipeLayout and the delete button.
     */
    public class ViewHolderCanDelete extends RecyclerView.ViewHolder {

        ImageView buttonDelete;
        SwipeLayout swipeLayout;
        public View layout;public TextView moTxtTravelDate, moTxtHome,moTxtPrice,moTxtOrderNo,moTxtStatus,moTxtUserName,moTxtDestination;
        public ImageView moImgLogo;
        public LinearLayout moRlItems;
        public ViewHolderCanDelete(View v) {
            super(v);
            layout = v;
            moTxtOrderNo = (TextView) v.findViewById(R.id.txtOrderNo);
            moTxtStatus = (TextView) v.findViewById(R.id.txtStatus);
            moTxtUserName = (TextView) v.findViewById(R.id.txtUserName);
            moTxtHome = (TextView) v.findViewById(R.id.txtHome);
            moTxtDestination = (TextView) v.findViewById(R.id.txtDestination);
            moTxtTravelDate = (TextView) v.findViewById(R.id.txtTravelDate);
            moTxtPrice = (TextView) v.findViewById(R.id.txtPrice);
            moImgLogo = (ImageView) v.findViewById(R.id.imgLogo);
            moRlItems = (LinearLayout) v.findViewById(R.id.rlItems);
            swipeLayout = (SwipeLayout) v.findViewById(R.id.swipe);
            buttonDelete = (ImageView) v.findViewById(R.id.delete);
        }

        /**
         * Deletion here only asks for confirmation. The listener receives the order id and the
         * row's current position, and this holder does not change the list.
         */
        void bind(final ManageBuyerOrder.DataBeanX.DataBean foOrderArray, final int position) {
            // In lay-down mode the delete view stays fixed under the row while the row slides.
            // bindView then registers this row's swipe layout with the library's item manager for
            // the given position.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            mItemManger.bindView(itemView, position);
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The dialog is built from the adapter's context, which must be able to show
                    // windows (an Activity context).
                    AlertDialog.Builder builder = new AlertDialog.Builder(moContext);
                    builder.setMessage("Are you sure you want to delete?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The position is read when Yes is pressed, not at bind time,
                                    // so a row shifted by earlier removals reports its current
                                    // index. If the row has left the adapter in the meantime, the
                                    // listener is not called.
                                    int liPosition = getAdapterPosition();
                                    if (liPosition != RecyclerView.NO_POSITION) {
                                        moOnDeleteClickListener.onClickDelete(foOrderArray.getId(), liPosition);
                                    }
                                    // The swipe layout is closed and forgotten even when the
                                    // listener was skipped, so no row stays swiped open after the
                                    // dialog.
                                    mItemManger.removeShownLayouts(swipeLayout);
                                    mItemManger.closeAllItems();
                                }


                            })
                            .setNegativeButton("No", null)
                            .show();

                }
            });
            moRlItems.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same rule as for delete: the tap reports the current adapter position and is
                    // dropped when the holder has none.
                    int liPosition = getAdapterPosition();
                    if (liPosition != RecyclerView.NO_POSITION) {
                        moOnItemClickListeners.onItemClickListener(liPosition);
                    }
                }
            });

            int id = foOrderArray.getId();
            // Concatenating with an empty string turns the int into text. setText with a bare int
            // would be taken as a string resource id.
            moTxtOrderNo.setText(id+"");
            String url = foOrderArray.getCard().getImage();
            // Picasso shows the launcher icon while loading and again if the load fails, and
            // passes the image through CircleTransform before setting it.
            Picasso.with(moContext)
                    .load(url)
                    .transform(new CircleTransform())
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .into(moImgLogo);
            // Each status gets its own badge background. Rows given to this holder have received,
            // cancelled or rejected status, so one of those branches matches and every rebind sets
            // a background even without an else.
            if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_placed))) {
                moTxtStatus.setBackgroundResource(R.drawable.green_full_round_bg);
            } else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_processing))) {
                moTxtStatus.setBackgroundResource(R.drawable.orange_full_round_bg);
            } else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_cancelled))) {
                moTxtStatus.setBackgroundResource(R.drawable.red_full_round_bg);
            } else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_delevered))) {
                moTxtStatus.setBackgroundResource(R.drawable.violet_full_round_bg);
            } else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_arrived))) {
                moTxtStatus.setBackgroundResource(R.drawable.blue_round_bg);
            } else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_got_item))) {
                moTxtStatus.setBackgroundResource(R.drawable.yellow_round_bg);
            } else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_out_for_del))) {
                moTxtStatus.setBackgroundResource(R.drawable.indigo_round_bg);
            } else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_comming_home))) {
                moTxtStatus.setBackgroundResource(R.drawable.green_full_round_bg);
            } else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_rejected))) {
                moTxtStatus.setBackgroundResource(R.drawable.red_full_round_bg);
            } else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_received))) {
                moTxtStatus.setBackgroundResource(R.drawable.green_full_round_bg);
            }
            moTxtStatus.setText(foOrderArray.getStatus());
            // Traveller, traveller profile, home and destination are all dereferenced directly, so
            // each must be present on the order.
            moTxtUserName.setText(foOrderArray.getTraveller().getUsername());
            moTxtHome.setText(foOrderArray.getTraveller_profile().getHome().getCountry_name());
            moTxtDestination.setText(foOrderArray.getTraveller_profile().getDestination().getCountry_name());
            // The formatter runs twice per date, once to test and once to use. An empty result
            // becomes N/A, so a missing start date and an end formatted as X show "N/A to X".
            String startdate = TextUtils.isEmpty(Common.getDateTimeStringServer(foOrderArray.getTraveller_profile().getStart_date())) ? "N/A" : Common.getDateTimeStringServer(foOrderArray.getTraveller_profile().getStart_date());
            String enddate = TextUtils.isEmpty(Common.getDateTimeStringServer(foOrderArray.getTraveller_profile().getEnd_date())) ? "N/A" : Common.getDateTimeStringServer(foOrderArray.getTraveller_profile().getEnd_date());
            moTxtTravelDate.setText(startdate + " to " + enddate);
            try {
                // The currency is URL-decoded, so "%24" with price 20 shows "$ 20". Every Java
                // platform must support UTF-8, so the catch only satisfies the checked exception;
                // if it ran, the price text would keep its old value.
                moTxtPrice.setText(URLDecoder.decode(foOrderArray.getCard().getCurrency(), "UTF-8") + " " + foOrderArray.getCard().getPrice());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Row holder for orders still in progress. It has no swipe or delete controls, only a tap
     * listener on the item body.
     */
    public class ViewHolderCanNotDelete extends RecyclerView.ViewHolder {
        public View layout;
        public ImageView moImgLogo;
        public TextView moTxtTravelDate, moTxtHome,moTxtPrice,moTxtOrderNo,moTxtStatus,moTxtUserName,moTxtDestination;
        public LinearLayout moRlItems;
        public ViewHolderCanNotDelete(View v) {
            super(v);
            layout = v;
            moTxtOrderNo = (TextView) v.findViewById(R.id.txtOrderNo);
            moTxtStatus = (TextView) v.findViewById(R.id.txtStatus);
            moTxtUserName = (TextView) v.findViewById(R.id.txtUserName);
            moTxtHome = (TextView) v.findViewById(R.id.txtHome);
            moTxtDestination = (TextView) v.findViewById(R.id.txtDestination);
            moTxtTravelDate = (TextView) v.findViewById(R.id.txtTravelDate);
            moTxtPrice = (TextView) v.findViewById(R.id.txtPrice);
            moImgLogo = (ImageView) v.findViewById(R.id.imgLogo);
            moRlItems = (LinearLayout) v.findViewById(R.id.rlItems);
        }

        void bind(final ManageBuyerOrder.DataBeanX.DataBean foOrderArray, final int position) {
            moRlItems.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int liPosition = getAdapterPosition();
                    if (liPosition != RecyclerView.NO_POSITION) {
                        moOnItemClickListeners.onItemClickListener(liPosition);
                    }
                }
            });

            // Fills the same fields as ViewHolderCanDelete.bind, from the same getters and in the
            // same formats.
            int id = foOrderArray.getId();
            moTxtOrderNo.setText(id+"");
            String url = foOrderArray.getCard().getImage();
            Picasso.with(moContext)
                    .load(url)
                    .transform(new CircleTransform())
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .into(moImgLogo);
            // Unlike the deletable holder, this chain ends with a white background for unmatched
            // statuses, so a recycled view does not keep the badge color of an earlier order.
            if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_placed))) {
                moTxtStatus.setBackgroundResource(R.drawable.green_full_round_bg);
            } else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_processing))) {
                moTxtStatus.setBackgroundResource(R.drawable.orange_full_round_bg);
            } else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_cancelled))) {
                moTxtStatus.setBackgroundResource(R.drawable.red_full_round_bg);
            } else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_delevered))) {
                moTxtStatus.setBackgroundResource(R.drawable.violet_full_round_bg);
            } else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_arrived))) {
                moTxtStatus.setBackgroundResource(R.drawable.blue_round_bg);
            } else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_got_item))) {
                moTxtStatus.setBackgroundResource(R.drawable.yellow_round_bg);
            } else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_out_for_del))) {
                moTxtStatus.setBackgroundResource(R.drawable.indigo_round_bg);
            } else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_comming_home))) {
                moTxtStatus.setBackgroundResource(R.drawable.green_full_round_bg);
            } else if (foOrderArray.getStatus().equalsIgnoreCase(moContext.getString(R.string.compare_rejected))) {
                moTxtStatus.setBackgroundResource(R.drawable.red_full_round_bg);
            } else {
                moTxtStatus.setBackgroundResource(R.color.white);
            }
            moTxtStatus.setText(foOrderArray.getStatus());
            moTxtUserName.setText(foOrderArray.getTraveller().getUsername());
            moTxtHome.setText(foOrderArray.getTraveller_profile().getHome().getCountry_name());
            moTxtDestination.setText(foOrderArray.getTraveller_profile().getDestination().getCountry_name());
            try {
                moTxtPrice.setText(URLDecoder.decode(foOrderArray.getCard().getCurrency(), "UTF-8") + " " + foOrderArray.getCard().getPrice());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String startdate = TextUtils.isEmpty(Common.getDateTimeStringServer(foOrderArray.getTraveller_profile().getStart_date())) ? "N/A" : Common.getDateTimeStringServer(foOrderArray.getTraveller_profile().getStart_date());
            String enddate = TextUtils.isEmpty(Common.getDateTimeStringServer(foOrderArray.getTraveller_profile().getEnd_date())) ? "N/A" : Common.getDateTimeStringServer(foOrderArray.getTraveller_profile().getEnd_date());
            moTxtTravelDate.setText(startdate + " to " + enddate);
        }
    }
}
