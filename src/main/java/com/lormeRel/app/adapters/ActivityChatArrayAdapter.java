/*
 * Shows a chat conversation as a RecyclerView list in which each message is drawn as either a sent
 * row or a received row. The choice depends on whether the message's sender id matches the user id
 * stored in SharedPreferenceManager. getItemViewType picks the row type, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder hands the message to that holder's bind. Each
 * bind shows text, an image or a video mask, then sets the timestamp. When a message has media, or
 * a received message has a card, bind clears the message text on the list item itself.
 */
package com.lormeRel.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.lormeRel.app.R;
import com.lormeRel.app.TravelerStoryImageActivity;
import com.lormeRel.app.TravelerStoryVideoActivity;
import com.lormeRel.app.model.ChatHistory;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

public class ActivityChatArrayAdapter extends RecyclerView.Adapter {
    /**
     * These two constants are the only values getItemViewType returns, and both the holder
     * creation and the binding switch on them.
     */
    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;
    /**
     * Holds the sheet last opened by openDialog, so the next call can dismiss it if it is still
     * showing.
     */
    BottomSheetDialog bottomSheetDialog;
    private String TAG = "ChatArrayAdapter";
    /**
     * The constructor keeps the caller's list reference without copying it, so the caller sees the
     * message text that bind clears on media and card items.
     */
    private ArrayList<ChatHistory.DataBeanX.DataBean> moChatList;
    private Context mContext;

    public ActivityChatArrayAdapter(Context poComp, ArrayList<ChatHistory.DataBeanX.DataBean> chatHistory) {
        mContext = poComp;
        moChatList = chatHistory;
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, because this call reads its size directly.
        return moChatList.size();
    }

    // Determines the appropriate ViewType according to the sender of the message.
    @Override
    public int getItemViewType(int position) {
        // The stored user id is read again on every call. For example, with sender id 7 and stored
        // user id 7 the row is VIEW_TYPE_MESSAGE_SENT, and with any other sender id it is
        // VIEW_TYPE_MESSAGE_RECEIVED.
        ChatHistory.DataBeanX.DataBean foChatMessage = moChatList.get(position);
        SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(mContext);
        if (foChatMessage.getSender_id() == sharedPreferenceManager.getUserId()) {
            // If the current user is the sender of the message
            return VIEW_TYPE_MESSAGE_SENT;
        } else {
            // If some other user sent the message
            return VIEW_TYPE_MESSAGE_RECEIVED;
        }
    }

    // Inflates the appropriate layout according to the ViewType.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_sender_message, parent, false);
            return new SentMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_receive_message, parent, false);
            return new ReceivedMessageHolder(view);
        }

        // getItemViewType only yields the two handled types, so this adapter's own rows never
        // reach this null return.
        return null;
    }

    // Passes the message object to a ViewHolder so that the contents can be bound to UI.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatHistory.DataBeanX.DataBean message = moChatList.get(position);

        // The holder's view type is the one it was created with, so each cast matches the holder
        // class built in onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_SENT:
                ((SentMessageHolder) holder).bind(message, position);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ReceivedMessageHolder) holder).bind(message, position);
        }
    }

    /**
     * Builds a bottom sheet from the chat_negotiate layout and keeps it in bottomSheetDialog. Any
     * sheet already showing is dismissed first, so at most one is open at a time.
     */
    private void openDialog(ChatHistory.DataBeanX.DataBean foChatMessage, int position, boolean isReply) {
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
        }

        View view = LayoutInflater.from(mContext).inflate(R.layout.chat_negotiate, null, false);

        bottomSheetDialog = new BottomSheetDialog(mContext);

        bottomSheetDialog.setContentView(view);

        TextView txtAccept = (TextView) view.findViewById(R.id.txtAccept);
        TextView txtNegotiate = (TextView) view.findViewById(R.id.txtNegotiate);
        TextView txtCancel = (TextView) view.findViewById(R.id.txtCancel);

        // Of the three entries, only cancel gets a listener here. It dismisses whatever sheet the
        // field holds at click time.
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });

        bottomSheetDialog.show();
    }

    // send message
    private class SentMessageHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder and reused on every bind of a recycled row. Every
         * bind must therefore set each view's visibility again.
         */
        TextView loTxtSender;
        TextView loTxtTime;
        TextView loTxtCardTitle;
        ImageView loImgChatImage;

        VideoView simpleVideoView;
        TextView loTxtTitle;
        TextView loTxtDescription;
        TextView loTxtRequirement;
        TextView loTxtPrice;
        RelativeLayout moRlVideoMaskView;
        ImageView loImgVideoMask;
        LinearLayout moCards;

        SentMessageHolder(View itemView) {
            super(itemView);
            loTxtSender = (TextView) itemView.findViewById(R.id.txtSender);
            loTxtTime = (TextView) itemView.findViewById(R.id.txtTime);
            loTxtCardTitle = (TextView) itemView.findViewById(R.id.txtCardTitle);
            loImgChatImage = (ImageView) itemView.findViewById(R.id.imgChatImage);

            simpleVideoView = (VideoView) itemView.findViewById(R.id.simpleVideoView);

            loTxtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            loTxtDescription = (TextView) itemView.findViewById(R.id.txtDescription);
            loTxtRequirement = (TextView) itemView.findViewById(R.id.txtRequirement);
            loTxtPrice = (TextView) itemView.findViewById(R.id.txtPrice);
            moRlVideoMaskView = (RelativeLayout) itemView.findViewById(R.id.rlVideoMaskView);
            loImgVideoMask = (ImageView) itemView.findViewById(R.id.imgVideoMask);

            moCards = (LinearLayout) itemView.findViewById(R.id.cards);
        }

        void bind(final ChatHistory.DataBeanX.DataBean foChatMessage, int position) {

            // Sent rows never show the card section.
            moCards.setVisibility(View.GONE);

            Log.i(TAG, "Message : " + foChatMessage.getMessage());
            Log.i(TAG, "Media : " + foChatMessage.getMedia());

            String lsMsg = null;
            String lsImage = null;

            // A null or empty message leaves lsMsg null.
            if (foChatMessage.getMessage() != null && !TextUtils.isEmpty(foChatMessage.getMessage())) {
                lsMsg = foChatMessage.getMessage();
            }

            // Media takes precedence over text. The message is cleared on the model object, so
            // later binds of the same item also see no text. For example, message "hi" with media
            // "a.png" ends up in the image branch.
            if (foChatMessage.getMedia() != null && !TextUtils.isEmpty(foChatMessage.getMedia())) {
                foChatMessage.setMessage("");
                lsMsg = "";
                lsImage = foChatMessage.getMedia();
            }

            // Every media view is hidden here, because a recycled holder may still show one from
            // an earlier item.
            if (!TextUtils.isEmpty(lsMsg)) {
                loTxtSender.setVisibility(View.VISIBLE);
                loImgChatImage.setVisibility(View.GONE);
                simpleVideoView.setVisibility(View.GONE);
                moRlVideoMaskView.setVisibility(View.GONE);
                // The message is rendered as HTML markup.
                loTxtSender.setText(Html.fromHtml(foChatMessage.getMessage()));
            } else if (!TextUtils.isEmpty(lsImage)) {
                loImgChatImage.setVisibility(View.VISIBLE);
                loTxtSender.setVisibility(View.GONE);

                // The media type is decided by a case-insensitive substring test. "a.jpg?x=1" and
                // "a.JPG" count as images, while any other string takes the video branch.
                if (lsImage.toLowerCase(Locale.ROOT).contains(".png") || lsImage.toLowerCase(Locale.ROOT).contains(".jpg") || lsImage.toLowerCase(Locale.ROOT).contains(".jpeg")) {
                    Log.i(TAG, "image : " + lsImage);
                    String lsImage1 = foChatMessage.getMedia();
                    Log.i(TAG, "lsImage full : " + lsImage1);
                    moRlVideoMaskView.setVisibility(View.GONE);
                    loImgChatImage.setVisibility(View.VISIBLE);
                    simpleVideoView.setVisibility(View.GONE);
                    // The user placeholder is shown while the image loads and again if the load
                    // fails.
                    Picasso.with(mContext).load(lsImage1).error(R.drawable.user_placeholder).placeholder(R.drawable.user_placeholder).into(loImgChatImage);


                    // Each bind replaces the previous listener, so a recycled row opens its
                    // current message. The media URL is read when the row is clicked.
                    loImgChatImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The image screen receives a one-element image list and an empty text
                            // list.
                            Intent foImageIntent = new Intent(mContext, TravelerStoryImageActivity.class);
                            ArrayList<String> obtlist = new ArrayList<>();
                            obtlist.add(foChatMessage.getMedia());
                            foImageIntent.putStringArrayListExtra("image_arraylist_actual", obtlist);
                            foImageIntent.putStringArrayListExtra("text_arraylist_actual", new ArrayList<String>());
                            mContext.startActivity(foImageIntent);
                            Log.i(TAG, "lsImage Chat " + obtlist);
                        }
                    });
                } else {
                    Log.i(TAG, "SentMessageHolder Video : " + lsImage);
                    String lsVideo = foChatMessage.getMedia();
                    Log.i(TAG, "SentMessageHolder lsVideo full : " + lsVideo);
                    // The VideoView stays hidden until the mask is tapped. Until then the mask
                    // shows the thumbnail.
                    simpleVideoView.setVisibility(View.GONE);
                    loImgChatImage.setVisibility(View.GONE);
                    moRlVideoMaskView.setVisibility(View.VISIBLE);
                    try {
                        Log.i(TAG, "SentMessageHolder outer lsImage thumb full : " + foChatMessage.getThumb());
                        // A null or empty thumbnail takes the else branch.
                        if (foChatMessage.getThumb() != null && !TextUtils.isEmpty(foChatMessage.getThumb())) {
                            String lsImage2 = foChatMessage.getThumb();
                            Log.i(TAG, "SentMessageHolder lsImage thumb full : " + lsImage2);
                            Picasso.with(mContext).load(lsImage2).error(R.drawable.user_placeholder).placeholder(R.drawable.user_placeholder).into(loImgVideoMask);
                        } else {
                            // Cancelling the request stops an earlier load for this recycled view
                            // from landing later. Clearing the drawable removes a thumbnail left
                            // from another message.
                            Picasso.with(mContext).cancelRequest(loImgVideoMask);
                            loImgVideoMask.setImageDrawable(null);
                        }
                    } catch (Throwable e) {
                        // Any failure while loading the thumbnail is only printed, and binding
                        // carries on to the timestamp.
                        e.printStackTrace();
                    }

                    // The anonymous listener can capture only a final local, so the URL is copied
                    // into one.
                    final String finalLsVideo1 = lsVideo;
                    // Plays the video inline in this row's VideoView
                    moRlVideoMaskView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri video = Uri.parse(finalLsVideo1);
                            Log.i(TAG, "SentMessageHolder clicked lsVideo URI : " + video);
                            simpleVideoView.setVisibility(View.VISIBLE);
                            // Each tap creates a new MediaController anchored to this row's
                            // VideoView, then plays the video in place.
                            MediaController mediaController = new MediaController(mContext);
                            mediaController.setAnchorView(simpleVideoView);
                            simpleVideoView.setMediaController(mediaController);
                            simpleVideoView.setVideoURI(video);
                            simpleVideoView.start();
                        }
                    });

                }
            }

            Log.i(TAG, "foChatMessage.getCreated_at() : " + foChatMessage.getCreated_at());
            // The timestamp is set on every path, including rows that have neither text nor media.
            loTxtTime.setText(Common.getDateTimeForChat(foChatMessage.getCreated_at()));
        }
    }

    // receive message
    private class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        /**
         * Same lookup-once pattern as the sent holder. loCardView and moCards are found by the
         * same id, so they refer to the same view.
         */
        TextView loTxtReceived;
        TextView loTxtTime;
        TextView loTxtCardTitle;
        ImageView loImgChatReceiver;
        LinearLayout loCardView;
        TextView loTxtTitle;
        TextView loTxtDescription;
        TextView loTxtRequirement;
        TextView loTxtPrice;
        Button loBtnReply;
        VideoView simpleVideoView;
        LinearLayout moCards;
        RelativeLayout moRlVideoMaskView;
        RelativeLayout moRlNegotiate;
        ImageView loImgVideoMask;
        ImageView imgCardImage;

        ReceivedMessageHolder(View itemView) {
            super(itemView);

            loTxtReceived = (TextView) itemView.findViewById(R.id.txtReceiver);
            loTxtTime = (TextView) itemView.findViewById(R.id.txtTime);
            loTxtCardTitle = (TextView) itemView.findViewById(R.id.txtCardTitle);
            loImgChatReceiver = (ImageView) itemView.findViewById(R.id.imgChatReceiver);
            loCardView = (LinearLayout) itemView.findViewById(R.id.cards);
            loTxtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            loTxtDescription = (TextView) itemView.findViewById(R.id.txtDescription);
            loTxtRequirement = (TextView) itemView.findViewById(R.id.txtRequirement);
            loTxtPrice = (TextView) itemView.findViewById(R.id.txtPrice);
            loBtnReply = (Button) itemView.findViewById(R.id.btnReply);

            simpleVideoView = (VideoView) itemView.findViewById(R.id.simpleVideoView);

            moCards = (LinearLayout) itemView.findViewById(R.id.cards);
            moRlVideoMaskView = (RelativeLayout) itemView.findViewById(R.id.rlVideoMaskView);
            moRlNegotiate = (RelativeLayout) itemView.findViewById(R.id.rlNegotiate);
            loImgVideoMask = (ImageView) itemView.findViewById(R.id.imgVideoMask);

            imgCardImage = (ImageView) itemView.findViewById(R.id.imgCardImage);

        }

        void bind(final ChatHistory.DataBeanX.DataBean foChatMessage, int position) {

            // The card container is hidden here, and no branch below makes it visible again.
            moCards.setVisibility(View.GONE);

            String lsMsg = null;
            String lsImage = null;

            if (foChatMessage.getMessage() != null && !TextUtils.isEmpty(foChatMessage.getMessage())) {
                lsMsg = foChatMessage.getMessage();
            }

            Log.i(TAG, "Message : " + foChatMessage.getMessage());
            Log.i(TAG, "Media : " + foChatMessage.getMedia());
            Log.i(TAG, "Card : " + foChatMessage.getCard());


            // As in sent rows, media clears the message text on the model itself.
            if (foChatMessage.getMedia() != null && !TextUtils.isEmpty(foChatMessage.getMedia())) {
                foChatMessage.setMessage("");
                lsMsg = "";
                lsImage = foChatMessage.getMedia();
            }

            // A card message hides the text message
            if (foChatMessage.getCard() != null) {
                // Checked after media, so a message with both a card and media still shows the
                // media. With a card and no media, the last branch below hides the message views.
                foChatMessage.setMessage("");
                lsMsg = "";
            }

            // Text is set as plain text, unlike sent rows, which render HTML. The reply button,
            // card and media views are hidden first to undo any state left by recycling.
            if (!TextUtils.isEmpty(lsMsg)) {
                loBtnReply.setVisibility(View.GONE);
                loTxtReceived.setVisibility(View.VISIBLE);
                loImgChatReceiver.setVisibility(View.GONE);
                loCardView.setVisibility(View.GONE);
                moRlVideoMaskView.setVisibility(View.GONE);
                simpleVideoView.setVisibility(View.GONE);
                loTxtReceived.setText(foChatMessage.getMessage());
            } else if (!TextUtils.isEmpty(lsImage)) {
                loBtnReply.setVisibility(View.GONE);
                loTxtReceived.setVisibility(View.GONE);
                loCardView.setVisibility(View.GONE);

                // This is the same case-insensitive substring test as in sent rows, so "b.JPEG"
                // shows as an image and "b.mp4" as a video.
                if (lsImage.toLowerCase(Locale.ROOT).contains(".png") || lsImage.toLowerCase(Locale.ROOT).contains(".jpg") || lsImage.toLowerCase(Locale.ROOT).contains(".jpeg")) {

                    Log.i(TAG, "image : " + lsImage);
                    String lsImage1 = foChatMessage.getMedia();
                    Log.i(TAG, "lsImage full : " + lsImage1);
                    loImgChatReceiver.setVisibility(View.VISIBLE);
                    moRlVideoMaskView.setVisibility(View.GONE);
                    simpleVideoView.setVisibility(View.GONE);
                    Picasso.with(mContext).load(lsImage1).error(R.drawable.user_placeholder).placeholder(R.drawable.user_placeholder).into(loImgChatReceiver);

                    // This listener is replaced on each bind, so it opens the media of the message
                    // currently bound.
                    loImgChatReceiver.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent foImageIntent = new Intent(mContext, TravelerStoryImageActivity.class);
                            ArrayList<String> obtlist = new ArrayList<>();
                            obtlist.add(foChatMessage.getMedia());
                            foImageIntent.putStringArrayListExtra("image_arraylist_actual", obtlist);
                            foImageIntent.putStringArrayListExtra("text_arraylist_actual", new ArrayList<String>());
                            mContext.startActivity(foImageIntent);
                            Log.i(TAG, "lsImage Chat " + obtlist);
                        }
                    });
                } else {
                    Log.i(TAG, "ReceivedMessageHolder Video : " + lsImage);
                    // The URL is declared final so the click listener below can capture it.
                    final String lsVideo = foChatMessage.getMedia();
                    Log.i(TAG, "ReceivedMessageHolder lsVideo full : " + lsVideo);
                    moRlVideoMaskView.setVisibility(View.VISIBLE);
                    loImgChatReceiver.setVisibility(View.GONE);
                    try {
                        // TextUtils.isEmpty treats null as empty, so this single check covers a
                        // missing thumbnail as well as a blank one.
                        if (!TextUtils.isEmpty(foChatMessage.getThumb())) {
                            String lsImage2 = foChatMessage.getThumb();
                            Log.i(TAG, "ReceivedMessageHolder lsImage thumb full : " + foChatMessage.getThumb());
                            Picasso.with(mContext).load(lsImage2).error(R.drawable.user_placeholder).placeholder(R.drawable.user_placeholder).into(loImgVideoMask);
                        } else {
                            // This clears any pending or leftover thumbnail from an earlier
                            // message shown in this recycled row.
                            Picasso.with(mContext).cancelRequest(loImgVideoMask);
                            loImgVideoMask.setImageDrawable(null);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // Opens the video in a separate player screen
                    moRlVideoMaskView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The parsed Uri is used only for the log. The player screen receives
                            // the raw string under "videoURL".
                            Uri video = Uri.parse(lsVideo);
                            Log.i(TAG, "ReceivedMessageHolder clicked lsVideo URI : " + video);
                            Intent foImageIntent = new Intent(mContext, TravelerStoryVideoActivity.class);
                            foImageIntent.putExtra("videoURL", lsVideo);
                            mContext.startActivity(foImageIntent);
                        }
                    });
                }

            } else {
                // Reached for card-only messages and for rows with neither text nor media. Every
                // content view is hidden, leaving only the timestamp.
                loBtnReply.setVisibility(View.GONE);
                loTxtReceived.setVisibility(View.GONE);
                loImgChatReceiver.setVisibility(View.GONE);
                moRlVideoMaskView.setVisibility(View.GONE);
                simpleVideoView.setVisibility(View.GONE);
            }

            // The creation time is formatted by Common.getDateTimeForChat.
            loTxtTime.setText(Common.getDateTimeForChat(foChatMessage.getCreated_at()));
        }
    }
}
