/*
 * Lists conversations in swipeable rows. Each row shows the other participant's name and avatar
 * and the last message. Tapping a row passes its current adapter position to onItemClickListeners.
 * The swipe-revealed delete button asks for confirmation in an AlertDialog, then passes the
 * conversation id and position to DeleteCard. The adapter does not remove the row itself at that
 * point. The list changes only through remove or removes, and the swipe state of each row is
 * tracked by the RecyclerSwipeAdapter item manager.
 */
package com.lormeRel.app.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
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
import com.lormeRel.app.model.Inbox;
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ActivityInboxAdapter extends RecyclerSwipeAdapter<ActivityInboxAdapter.ViewHolder> {

    /**
     * Called only after the user confirms a delete, with the conversation id and the row's current
     * position.
     */
    DeleteCard loDeleteCard;
    onItemClickListeners loOnItemClickListeners;
    Context moContext;
    private String TAG = "InboxAdapter";
    private ArrayList<Inbox.DataBeanX.DataBean> values;

    public ActivityInboxAdapter(Context poContext, ArrayList<Inbox.DataBeanX.DataBean> values, DeleteCard poDeleteCard, onItemClickListeners poOnItemClickListeners) {
        this.values = values;
        moContext = poContext;
        loDeleteCard = poDeleteCard;
        loOnItemClickListeners = poOnItemClickListeners;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list. The full refresh rebinds
     * every row.
     */
    public void removes(int position) {
        // For example, calling removes(0) on three rows leaves two rows, which are all bound
        // again.
        values.remove(position);

        notifyDataSetChanged();


    }


    /**
     * Only the removed row is notified; the listeners read each row's current position.
     */
    public void remove(int position) {

        // For example, after remove(2) on five rows, the rows formerly at 3 and 4 report positions
        // 2 and 3 when clicked, without being bound again.
        values.remove(position);
        notifyItemRemoved(position);


    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inbox, parent, false);

        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        String lsImage = null;
        String lsName = null;

        // The current user id is read again for every bound row.
        SharedPreferenceManager foShared = new SharedPreferenceManager(moContext);

        // Show the other participant of the conversation
        if (values.get(position).getReceiver().getId() == foShared.getUserId()) {
            lsName = values.get(position).getSender().getName();
            // A blank image is replaced with "0", because Picasso's load rejects an empty path
            // string with an exception.
            if (TextUtils.isEmpty(values.get(position).getSender().getImage()))
                lsImage = "0";
            else
                lsImage = values.get(position).getSender().getImage();
        } else {
            lsName = values.get(position).getReceiver().getName();
            if (TextUtils.isEmpty(values.get(position).getReceiver().getImage()))
                lsImage = "0";
            else
                lsImage = values.get(position).getReceiver().getImage();
        }


        // The listener reports the row's current position.
        holder.moLlMainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time. NO_POSITION, seen while a row is being
                // removed, is ignored.
                int liPosition = holder.getAdapterPosition();
                if (liPosition != RecyclerView.NO_POSITION) {
                    loOnItemClickListeners.onItemClickListener(liPosition);
                }
            }
        });
        // The delete button lies underneath the row and is uncovered as the row slides away.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // Lets the swipe item manager restore this position's open or closed state on a recycled
        // view.
        mItemManger.bindView(holder.itemView, position);


        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                android.support.v7.app.AlertDialog.Builder builder1 =
                        new android.support.v7.app.AlertDialog.Builder(moContext)
                                .setMessage("Are you sure you want to delete?");

                builder1.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The callback reads the row's current entry before anything
                                // removes it. Afterwards the swipe layout is dropped from the item
                                // manager and all open rows are closed.
                                int liPosition = holder.getAdapterPosition();
                                // The position is read again when Yes is pressed, so the id comes
                                // from the entry currently at that row.
                                if (liPosition != RecyclerView.NO_POSITION) {
                                    loDeleteCard.onClickDelete(values.get(liPosition).getId(), liPosition);
                                }
                                mItemManger.removeShownLayouts(holder.swipeLayout);
                                mItemManger.closeAllItems();
                            }
                        });

                // Choosing No just closes the dialog, and the row stays open.
                builder1.setNegativeButton("No", null);

                builder1.show();


            }

        });


        // A missing last chat shows empty text. Otherwise the last message is rendered as HTML.
        if (values.get(position).getLast_chat() != null)
            holder.moTxtMsgTitle.setText(Html.fromHtml(values.get(position).getLast_chat().getMessage()));
        else
            holder.moTxtMsgTitle.setText("");


        holder.moTxtUserName.setText(lsName);
        Log.i(TAG, lsImage);
        // The avatar is cropped by CircleTransform, with the placeholder shown while loading and
        // on error.
        Picasso.with(moContext)
                .load(lsImage)
                .error(R.drawable.user_placeholder)
                .transform(new CircleTransform())
                .placeholder(R.drawable.user_placeholder)
                .into(holder.moImgUser);

    }


    @Override
    public int getItemCount() {
        return values.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe layout id, which the item manager uses to find the
        // SwipeLayout inside each row.
        return R.id.swipe;
    }

    // Provide a reference to the views for each data item
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the row's root view.
         */
        public View layout;
        public ImageView moImgUser;
        public TextView moTxtMsgTitle, moTxtUserName, moTxtNote;
        SwipeLayout swipeLayout;
        ImageView buttonDelete;
        LinearLayout moLlMainView;

        public ViewHolder(View v) {
            super(v);
            layout = v;
            moTxtMsgTitle = (TextView) v.findViewById(R.id.txtMsgTitle);
            moTxtUserName = (TextView) v.findViewById(R.id.txtUserName);
            moTxtNote = (TextView) v.findViewById(R.id.txtNote);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            buttonDelete = (ImageView) itemView.findViewById(R.id.delete);
            moLlMainView = (LinearLayout) itemView.findViewById(R.id.llMainView);
            moImgUser = (ImageView) v.findViewById(R.id.imgUserImage);
        }
    }
}
