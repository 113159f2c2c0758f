/*
 * Shows notification records in a RecyclerView whose rows can be swiped open to reveal a delete
 * button, using the swipe library's item manager. The adapter keeps the caller's list by
 * reference. Tapping a row sends it, by the payload's type, to one of three NotificationChat
 * callbacks. The delete button passes the record id and position to a DeleteCard callback and
 * closes open rows, but it does not remove the entry itself. removes drops it from the list and
 * animates it out.
 */
package com.lormeRel.app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.lormeRel.app.R;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.interfaces.NotificationChat;
import com.lormeRel.app.model.Notifications;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerSwipeAdapter<NotificationAdapter.ViewHolder> {
    private static final String TAG = "NotificationAdapter";
    /**
     * Stored as the reference passed in, so changes the caller makes to the list must be followed
     * by a notify call, or the adapter will show stale rows.
     */
    private ArrayList<Notifications.DataBeanX.DataBean> values;

    Context moContext;
    DeleteCard moOnDeleteClickListener;
    NotificationChat moOnItemClickListeners;

    /**
     * Only this one item is notified, so later rows shift up without being rebound. That is why
     * the click handlers read getAdapterPosition at tap time instead of the bind-time position. A
     * position outside 0 to size minus one throws IndexOutOfBoundsException.
     */
    public void removes(int position) {
        values.remove(position);
        notifyItemRemoved(position);
    }

    public NotificationAdapter(ArrayList<Notifications.DataBeanX.DataBean> values,
                               Context moContext,
                               DeleteCard moOnDeleteClickListener, NotificationChat moOnItemClickListeners) {
        this.values = values;
        this.moContext = moContext;
        this.moOnDeleteClickListener = moOnDeleteClickListener;
        this.moOnItemClickListeners = moOnItemClickListeners;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Listeners are reset on every bind because holders are recycled. Capturing the holder
        // instead of the bind-time position keeps each listener tied to whatever row the holder
        // currently shows.
        holder.buttonDelete.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View view) {
                // The handler gets the notification id and the row's current position.
                final int position = holder.getAdapterPosition();
                // NO_POSITION means the row was removed or is mid-layout. Returning here avoids
                // reading values at index -1.
                if (position == RecyclerView.NO_POSITION) return;
                moOnDeleteClickListener.onClickDelete(
                        values.get(position).getId(), position);
                // Forgets this row's swipe state and closes every open row, so a recycled holder
                // does not come back already swiped open.
                mItemManger.removeShownLayouts(holder.swipeLayout);
                mItemManger.closeAllItems();

            }
        });


        holder.moRlItems.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(TAG, "Notification clicked");
                final int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                // This user id comes from the payload, while the log line below prints the
                // record's own user id from a different getter.
                int user_id = values.get(position).getPayload().getUser_id();
                Log.i(TAG, "Notification clicked user id "+values.get(position).getUser_id());
                Log.i(TAG, "Notification clicked traveler id "+values.get(position).getPayload().getTraveller_profile_id());
                // Types are compared ignoring case. Only the profile_reminder branch trims
                // whitespace first, so a padded "chat" or "order_status" matches nothing. A type
                // that matches no branch does nothing.
                if (values.get(position).getPayload().getType().equalsIgnoreCase("order_status")) {
                    moOnItemClickListeners.passID(values.get(position).getPayload().getOrder_id(),values.get(position).getPayload().getTraveller_profile_id(),user_id);
                } else if (values.get(position).getPayload().getType().equalsIgnoreCase("chat")) {
                    moOnItemClickListeners.ChatWindow(values.get(position).getPayload().getTraveller_profile_id(), values.get(position).getPayload().getSender_id(), values.get(position).getPayload().getName(),"");
                }else if (values.get(position).getPayload().getType().trim().equalsIgnoreCase("profile_reminder")){
                    moOnItemClickListeners.TravelerProfile(values.get(position).getPayload().getTraveller_profile_id());
                }
            }
        });

        // unread notifications are shown in bold
        if (values.get(position).getIs_read() == 1) {
            // Only an is_read value of exactly 1 counts as read. A 0 or any other value falls to
            // the bold branch.
            holder.moTxtMessage.setTypeface(Typeface.DEFAULT);

        } else {
            holder.moTxtMessage.setTypeface(Typeface.DEFAULT_BOLD);

        }

        holder.moTxtMessage.setText(values.get(position).getMessage());
        holder.moTxtDate.setText(Common.getDateTimeForChat(values.get(position).getCreated_at()));
        // Lets the item manager restore or reset the open or closed state kept for this position.
        // It must run on every bind, or a reused row can show another row's swipe state.
        mItemManger.bindView(holder.itemView, position);



    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same id, which must match the SwipeLayout inside item_notification
        // for swiping and bindView to find it.
        return R.id.swipe;
    }

    /**
     * Looks each view up once per holder. This adapter uses only the message, date, row container,
     * delete button and swipe layout. The other views are found but never set here.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        public TextView moTxtOrderNo, moTxtUserName, moTxtTravelerName, moTxtProductName, moTxtPrice, moTxtHome, moTxtDestination, moTxtDate, moTxtStatus
                , moTxtMessage;
        public ImageView moImgLogo;
        public RelativeLayout moRlItems;
        public LinearLayout moLlItems;
        ImageView buttonDelete;
        SwipeLayout swipeLayout;

        public ViewHolder(View root) {
            super(root);
            layout = root;
            moTxtOrderNo = (TextView) root.findViewById(R.id.txtOrderNo);
            moTxtUserName = (TextView) root.findViewById(R.id.txtUserName);
            moTxtTravelerName = (TextView) root.findViewById(R.id.txtTravelerName);
            moTxtProductName = (TextView) root.findViewById(R.id.txtProductName);
            moTxtPrice = (TextView) root.findViewById(R.id.txtPrice);
            moTxtHome = (TextView) root.findViewById(R.id.txtHome);
            moTxtDestination = (TextView) root.findViewById(R.id.txtDestination);
            moTxtDate = (TextView) root.findViewById(R.id.txtDate);
            moTxtStatus = (TextView) root.findViewById(R.id.txtStatus);
            moTxtMessage = (TextView) root.findViewById(R.id.txtMessage);
            moImgLogo = (ImageView) root.findViewById(R.id.imgLogo);
            moRlItems = (RelativeLayout) root.findViewById(R.id.rlItem);
            moLlItems = (LinearLayout) root.findViewById(R.id.llItem);

            buttonDelete = (ImageView) root.findViewById(R.id.delete);
            swipeLayout = (SwipeLayout) root.findViewById(R.id.swipe);
        }

    }
}
