/*
 * Lists inbox conversations in a RecyclerView whose rows swipe open to reveal a delete button,
 * built on the swipe library's RecyclerSwipeAdapter and its mItemManger. For each conversation the
 * row shows the other participant: when the stored user id matches the receiver, the sender's name
 * and image are used, otherwise the receiver's. Row taps go to onItemClickListeners, and confirmed
 * deletes go to DeleteCard with the conversation id and position. The adapter does not drop the
 * entry itself on delete; that is left to remove or removes.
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

public class InboxAdapter extends RecyclerSwipeAdapter<InboxAdapter.ViewHolder> {

    Context moContext;
    /**
     * Called only after the user confirms the delete dialog.
     */
    DeleteCard loDeleteCard;
    onItemClickListeners loOnItemClickListeners;

    /**
     * The caller's ArrayList, kept as the same object; the item count and every lookup by position
     * read from it.
     */
    private ArrayList<Inbox.DataBeanX.DataBean> values;
    private String TAG = "InboxAdapter";
    /**
     * Drops the item and refreshes the whole list. Every visible row is rebound.
     */
    public void removes(int position) {
        values.remove(position);
        notifyDataSetChanged();

    }

    /**
     * Animates only this row. Unlike removes, the rows below it are not rebound; the listeners
     * read each row's current position.
     */
    public void remove(int position) {
        values.remove(position);
        notifyItemRemoved(position);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public InboxAdapter(Context context,
                        ArrayList<Inbox.DataBeanX.DataBean> myDataset,
                        DeleteCard deleteCard,
                        onItemClickListeners onItemClickListeners) {


        values = myDataset;
        moContext = context;
        loDeleteCard=deleteCard;
        loOnItemClickListeners=onItemClickListeners;

    }

    // Create new views (invoked by the layout manager)
    @Override
    public InboxAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_inbox, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        String getImage = "";
        String getUserName = "";
        // A SharedPreferenceManager is created on every bind to read the stored user id.
        SharedPreferenceManager sharedPreferenceManager=new SharedPreferenceManager(moContext);
        // If the stored id equals the receiver's id, the other participant is the sender;
        // otherwise it is the receiver. For example, with stored id 7, receiver 7 shows the sender
        // and receiver 9 shows the receiver.
        if(values.get(position).getReceiver().getId()== sharedPreferenceManager.getUserId())
        {
            getUserName=values.get(position).getSender().getName();

            if(TextUtils.isEmpty(values.get(position).getSender().getImage()))

            {
                // Picasso's load throws on an empty path string, so a non-empty value takes its
                // place whenever the participant has no image.
                getImage="0";
            }
            else
            {
                getImage=values.get(position).getSender().getImage();
            }
        }
        else
        {


            getUserName=values.get(position).getReceiver().getName();

            if(TextUtils.isEmpty(values.get(position).getReceiver().getImage()))
            {
                getImage="0";
            }
            else
            {
                getImage=values.get(position).getReceiver().getImage();
            }



        }

         holder.moLlMainView.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // The current position is read at click time because rows shift after remove; a
                 // NO_POSITION click is ignored.
                 int liPosition = holder.getAdapterPosition();
                 if (liPosition != RecyclerView.NO_POSITION) {
                     loOnItemClickListeners.onItemClickListener(liPosition);
                 }
             }
         });

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // The item manager records which swipe layout belongs to this position, so its open or
        // closed state follows the data rather than the recycled view. This relies on
        // getSwipeLayoutResourceId naming the row's SwipeLayout.
        mItemManger.bindView(holder.itemView, position);
        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A confirmation dialog comes first; "No" passes a null listener, so that button
                // only dismisses the dialog.
                new AlertDialog.Builder(moContext)
                        .setMessage("Are you sure you want to delete?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The DeleteCard listener gets the conversation id and the row's
                                // current position. The row is then dropped from the swipe manager
                                // and all open rows are closed, so a recycled holder does not
                                // reappear swiped open.
                                int liPosition = holder.getAdapterPosition();
                                if (liPosition != RecyclerView.NO_POSITION) {
                                    loDeleteCard.onClickDelete(values.get(liPosition).getId(), liPosition);
                                }
                                mItemManger.removeShownLayouts(holder.swipeLayout);
                                mItemManger.closeAllItems();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        });

        // The message is HTML and is parsed so its tags render as formatting. It is cleared when
        // there is no last chat.
        if(values.get(position).getLast_chat()!=null)
        {
            holder.moTxtMsgTitle.setText(Html.fromHtml(values.get(position).getLast_chat().getMessage()));
        }
        else
        {
            holder.moTxtMsgTitle.setText("");
        }
        holder.moTxtUserName.setText(getUserName);

        Log.i(TAG,getImage);
        // Circular crop, with the user placeholder shown while loading and if the load fails.
        Picasso.with(moContext)
                .load(getImage)
                .error(R.drawable.user_placeholder)
                .transform(new CircleTransform())
                .placeholder(R.drawable.user_placeholder)
                .into(holder.moImgUser);


    }


    @Override
    public int getItemCount() {

        return values.size();
    }

    /**
     * Tells the swipe library which child of each row is the SwipeLayout; it must match the id the
     * ViewHolder looks up.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;

    }

    /**
     * Looks up the row's views once per inflated row; layout and itemView are the same root view,
     * so both lookup styles search the same tree.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView moTxtUserName, moTxtNote, moTxtMsgTitle;
        public ImageView moImgUser;
        public View layout;
        SwipeLayout swipeLayout;
        ImageView buttonDelete;
        LinearLayout moLlMainView;

        public ViewHolder(View v) {
            super(v);
            layout = v;



            moTxtMsgTitle = (TextView) layout.findViewById(R.id.txtMsgTitle);
            moTxtUserName = (TextView) layout.findViewById(R.id.txtUserName);
            moTxtNote = (TextView) layout.findViewById(R.id.txtNote);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            buttonDelete = (ImageView)  itemView.findViewById(R.id.delete);
            moLlMainView=(LinearLayout)itemView.findViewById(R.id.llMainView);
            moImgUser = (ImageView) layout.findViewById(R.id.imgUserImage);
        }
    }

}
