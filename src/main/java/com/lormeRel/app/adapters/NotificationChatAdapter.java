/*
 * Binds chat history items to a RecyclerView, choosing a sent or a received row layout by
 * comparing each item's sender id with the user id held by SharedPreferenceManager. Each holder's
 * bind method picks exactly one kind of content from the item: media (image or video), card or
 * text. It shows the views for that kind, hides the others and always sets the timestamp. Bind
 * writes an empty message back into the list item whenever media or a card is present, so the
 * adapter and its caller share and change the same list. openDialog builds a bottom sheet with
 * accept, negotiate and cancel actions, and keeps at most one sheet open at a time.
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
import com.lormeRel.app.interfaces.AcceptCard;
import com.lormeRel.app.interfaces.SendNegotiation;
import com.lormeRel.app.model.ChatHistory;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

public class NotificationChatAdapter extends RecyclerView.Adapter {

    /**
     * Only these two values come from getItemViewType. onCreateViewHolder returns null for any
     * other value and onBindViewHolder binds nothing for it.
     */
    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;
    private String TAG = "ChatArrayAdapter";
    /**
     * Both callbacks are stored from the constructor and are not called anywhere in this adapter's
     * code.
     */
    AcceptCard moAcceptCard;
    SendNegotiation moSendNegotiation;
    /**
     * Holds the last sheet built by openDialog, so the next call can dismiss it before it creates
     * a new one.
     */
    BottomSheetDialog bottomSheetDialog;
    private Context mContext;
    private ArrayList<ChatHistory.DataBeanX.DataBean> moChatList;

    public NotificationChatAdapter(Context context, ArrayList<ChatHistory.DataBeanX.DataBean> data
            , AcceptCard moRequestTripInterface, SendNegotiation moSendNegotiation) {
        mContext = context;
        // The caller's list is kept by reference, not copied. Changes the caller makes to it, and
        // the setMessage calls made during binding, are seen on both sides. After changing it, the
        // caller must use RecyclerView's notify methods so the rows refresh.
        moChatList = data;
        moAcceptCard = moRequestTripInterface;
        this.moSendNegotiation = moSendNegotiation;
    }

    @Override
    public int getItemCount() {
        // The list passed to the constructor must not be null, because the row count is read from
        // it directly.
        return moChatList.size();
    }

    // Determines the appropriate ViewType according to the sender of the message.
    @Override
    public int getItemViewType(int position) {
        ChatHistory.DataBeanX.DataBean foChatMessage = moChatList.get(position);
        // A new SharedPreferenceManager is created on every call, so the current user id is read
        // again for each row rather than cached.
        SharedPreferenceManager moPreferenceManager = new SharedPreferenceManager(mContext);
        // Ids are compared with ==. An item whose sender id matches becomes a sent row, and every
        // other item becomes a received row.
        if (foChatMessage.getSender_id() == moPreferenceManager.getUserId()) {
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

        // Each view type uses its own layout and holder class. onBindViewHolder relies on this
        // pairing when it casts the holder back by type.
        if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_sender_message, parent, false);
            return new SentMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_receive_message, parent, false);
            return new ReceivedMessageHolder(view);
        }
        return null;
    }

    // Passes the message object to a ViewHolder so that the contents can be bound to UI.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The same list position is looked up again here. The holder type must still match the
        // item's sender, which holds while the list and the stored user id do not change between
        // create and bind.
        ChatHistory.DataBeanX.DataBean message = moChatList.get(position);

        // This switch uses the view type the holder was created with, so the cast is always to the
        // matching holder class. The received case is last, so it needs no break.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_SENT:
                ((SentMessageHolder) holder).bind(message, position);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ReceivedMessageHolder) holder).bind(message, position);
        }
    }

    /**
     * Shows a bottom sheet for a chat card. foCardBean.getCard() must not be null, because the
     * negotiate action reads the card title from it.
     */
    private void openDialog(final ChatHistory.DataBeanX.DataBean foCardBean, final int position) {
        // Dismisses a sheet that is still showing, so that tapping twice does not stack two
        // sheets.
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing())
            bottomSheetDialog.dismiss();
        // Inflates with a null parent because the view is attached by setContentView, not by the
        // inflater.
        View loCardDetail = LayoutInflater.from(mContext).inflate(R.layout.chat_negotiate, null, false);
        bottomSheetDialog = new BottomSheetDialog(mContext);
        bottomSheetDialog.setContentView(loCardDetail);
        TextView txtAccept = loCardDetail.findViewById(R.id.txtAccept);
        TextView txtNegotiate = loCardDetail.findViewById(R.id.txtNegotiate);
        TextView txtCancel = loCardDetail.findViewById(R.id.txtCancel);
        // Accept and cancel only dismiss the sheet, and neither one calls the stored callbacks.
        txtAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });
        txtNegotiate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                // Wraps the card title in bold tags and parses the result with Html.fromHtml after
                // the sheet is dismissed.
                String lsMessage = "<b>" + foCardBean.getCard().getTitle() + "</b>";
                Html.fromHtml(lsMessage);
            }
        });
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Holds the views of item_chat_sender_message. Each view is looked up once in the constructor
     * and reused each time the row is recycled.
     */
    private class SentMessageHolder extends RecyclerView.ViewHolder {
        TextView loTxtSender, loTxtTime, loTxtCardTitle;
        ImageView loImgChatImage, imgCardImage, loImgVideoMask;
        LinearLayout loCardView;
        VideoView simpleVideoView;
        TextView loTxtTitle, loTxtDescription, loTxtRequirement, loTxtPrice;
        RelativeLayout moRlNegotiate, moRlVideoMaskView;

        SentMessageHolder(View itemView) {
            super(itemView);

            loTxtSender = itemView.findViewById(R.id.txtSender);
            loTxtTime = itemView.findViewById(R.id.txtTime);
            loTxtCardTitle = itemView.findViewById(R.id.txtCardTitle);
            loImgChatImage = itemView.findViewById(R.id.imgChatImage);
            loCardView = itemView.findViewById(R.id.cards);
            simpleVideoView = itemView.findViewById(R.id.simpleVideoView);
            loTxtTitle = itemView.findViewById(R.id.txtTitle);
            loTxtDescription = itemView.findViewById(R.id.txtDescription);
            loTxtRequirement = itemView.findViewById(R.id.txtRequirement);
            loTxtPrice = itemView.findViewById(R.id.txtPrice);
            moRlNegotiate = itemView.findViewById(R.id.rlNegotiate);
            moRlVideoMaskView = itemView.findViewById(R.id.rlVideoMaskView);
            loImgVideoMask = itemView.findViewById(R.id.imgVideoMask);
            imgCardImage = itemView.findViewById(R.id.imgCardImage);
        }

        /**
         * Chooses the content by precedence. Non-empty media comes first, a non-null card second
         * and non-empty text last. For example, an item with both media and a card shows only the
         * media. An item with none of the three changes no visibility, so it keeps whatever the
         * recycled row showed before, with only the time updated.
         */
        void bind(ChatHistory.DataBeanX.DataBean foChatMessage, int position) {
            Log.i(TAG, "Message : " + foChatMessage.getMessage());
            Log.i(TAG, "Media : " + foChatMessage.getMedia());
            Log.i(TAG, "Card : " + foChatMessage.getCard());
            String lsTxtSender = null, lsImageChat = null;
            ChatHistory.DataBeanX.DataBean.CardBean loCard = null;
            // Declared final so the video click listener can capture it. It is assigned only in
            // the video branch.
            final String lsVideo;

            if (foChatMessage.getMessage() != null &&
                    !TextUtils.isEmpty(foChatMessage.getMessage())) {
                lsTxtSender = foChatMessage.getMessage();
            }
            if (foChatMessage.getMedia() != null &&
                    !TextUtils.isEmpty(foChatMessage.getMedia())) {
                // Clearing the message in the model item makes a later rebind of the same item
                // also skip the text branch, even if the media check were to change.
                foChatMessage.setMessage("");
                lsTxtSender = null;
                lsImageChat = foChatMessage.getMedia();
            }
            if (foChatMessage.getCard() != null) {
                foChatMessage.setMessage("");
                // A card also clears the text. The card is only shown if the media string is
                // empty, because the media branch is checked before the card branch.
                lsTxtSender = null;
                loCard = foChatMessage.getCard();
            }
            // The text branch is reached only when neither media nor a card cleared lsTxtSender.
            if (!TextUtils.isEmpty(lsTxtSender)) {
                loTxtSender.setVisibility(View.VISIBLE);
                loImgChatImage.setVisibility(View.GONE);
                loCardView.setVisibility(View.GONE);
                simpleVideoView.setVisibility(View.GONE);
                moRlVideoMaskView.setVisibility(View.GONE);
                // The check is case-sensitive and matches anywhere in the text. For example,
                // "Let's negotiate" shows the negotiate panel instead of the text, but "NEGOTIATE"
                // does not.
                if (foChatMessage.getMessage().contains("negotiate")) {
                    moRlNegotiate.setVisibility(View.VISIBLE);
                    loTxtSender.setVisibility(View.GONE);
                } else {
                    // The sent text is parsed as HTML, so markup such as bold tags is rendered
                    // rather than shown as plain characters.
                    loTxtSender.setText(Html.fromHtml(foChatMessage.getMessage()));
                    moRlNegotiate.setVisibility(View.GONE);
                    loTxtSender.setVisibility(View.VISIBLE);
                }
            } else if (!TextUtils.isEmpty(lsImageChat)) {
                loImgChatImage.setVisibility(View.VISIBLE);
                loTxtSender.setVisibility(View.GONE);
                moRlNegotiate.setVisibility(View.GONE);
                loCardView.setVisibility(View.GONE);
                // Media counts as an image when the string contains ".png", ".jpg" or ".jpeg"
                // anywhere, ignoring case, so "a.PNG" is an image too.
                // Anything that is not matched is treated as a video URL.
                if (lsImageChat.toLowerCase(Locale.ROOT).contains(".png") || lsImageChat.toLowerCase(Locale.ROOT).contains(".jpg") || lsImageChat.toLowerCase(Locale.ROOT).contains(".jpeg")) {
                    Log.i(TAG, "image : " + lsImageChat);
                    // Kept final so the click listener below can capture it for its log line.
                    final String lsImage = foChatMessage.getMedia();
                    Log.i(TAG, "lsImage full : " + lsImage);
                    moRlVideoMaskView.setVisibility(View.GONE);
                    loImgChatImage.setVisibility(View.VISIBLE);
                    simpleVideoView.setVisibility(View.GONE);
                    // Picasso shows the placeholder while loading and on failure, so a broken
                    // image URL leaves a placeholder rather than an empty view.
                    Picasso.with(mContext).load(lsImage)
                            .error(R.drawable.user_placeholder)
                            .placeholder(R.drawable.user_placeholder)
                            .into(loImgChatImage);
                    // A new listener replaces the previous one on each bind, so a recycled row
                    // always opens the current item's image. The extra holds a single URL string
                    // under the key "image_arraylist".
                    loImgChatImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, TravelerStoryImageActivity.class);
                            intent.putExtra("image_arraylist", foChatMessage.getMedia());
                            mContext.startActivity(intent);
                            Log.i(TAG, "lsImage Chat " + lsImage);
                        }
                    });
                } else {
                    Log.i(TAG, "SentMessageHolder Video : " + lsImageChat);
                    lsVideo = foChatMessage.getMedia();
                    Log.i(TAG, "SentMessageHolder lsVideo full : " + lsVideo);
                    // The VideoView stays hidden until the mask is tapped. The row first shows
                    // only the thumbnail mask.
                    simpleVideoView.setVisibility(View.GONE);
                    loImgChatImage.setVisibility(View.GONE);
                    moRlVideoMaskView.setVisibility(View.VISIBLE);
                    // Any failure while loading the thumbnail is caught and printed, so the row
                    // still binds and the click-to-play listener is still set. If there is no
                    // thumbnail, the mask image is cleared.
                    try {
                        Log.i(TAG, "SentMessageHolder outer lsImage thumb full : " + foChatMessage.getThumb());
                        if (foChatMessage.getThumb() != null &&
                                !TextUtils.isEmpty(foChatMessage.getThumb())) {
                            String lsImage = foChatMessage.getThumb();
                            Log.i(TAG, "SentMessageHolder lsImage thumb full : " + lsImage);
                            Picasso.with(mContext).load(lsImage)
                                    .error(R.drawable.user_placeholder)
                                    .placeholder(R.drawable.user_placeholder)
                                    .into(loImgVideoMask);
                        } else {
                            // Cancels any load still pending from an earlier binding of this
                            // recycled view, so an old thumbnail cannot arrive after the mask has
                            // been cleared.
                            Picasso.with(mContext).cancelRequest(loImgVideoMask);
                            loImgVideoMask.setImageDrawable(null);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Tapping plays the video inline in this row's VideoView, and a new
                    // MediaController is anchored to it on each tap.
                    moRlVideoMaskView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Uri uri = Uri.parse(lsVideo);
                            Log.i(TAG, "SentMessageHolder clicked lsVideo URI : " + uri);
                            simpleVideoView.setVisibility(View.VISIBLE);
                            MediaController mediaController = new MediaController(mContext);
                            mediaController.setAnchorView(simpleVideoView);
                            simpleVideoView.setMediaController(mediaController);
                            simpleVideoView.setVideoURI(uri);
                            simpleVideoView.start();
                        }
                    });
                }
            } else if (loCard != null) {
                moRlNegotiate.setVisibility(View.GONE);
                loImgChatImage.setVisibility(View.GONE);
                loTxtSender.setVisibility(View.GONE);
                loCardView.setVisibility(View.VISIBLE);
                simpleVideoView.setVisibility(View.GONE);
                moRlVideoMaskView.setVisibility(View.GONE);

                loTxtTitle.setText(loCard.getTitle());
                loTxtDescription.setText(loCard.getDescription());
                loTxtRequirement.setText(loCard.getRequirements());
                String lsImage = loCard.getImage();
                Log.i(TAG, "SentMessageHolder lsImage card : " + lsImage);
                // An empty image string is passed to Picasso as null. Picasso rejects an empty
                // path but treats null as having no image, so the placeholder is shown.
                Picasso.with(mContext).load(TextUtils.isEmpty(lsImage) ? null : lsImage)
                        .error(R.drawable.user_placeholder)
                        .placeholder(R.drawable.user_placeholder)
                        .into(imgCardImage);
                // If the type is null or empty, the title's visibility is not touched, so it keeps
                // the state left by the row's previous binding.
                if (loCard.getType() != null && !TextUtils.isEmpty(loCard.getType())) {
                    if (loCard.getType().equalsIgnoreCase("offer")) {
                        loTxtCardTitle.setText("Offer card");
                        loTxtCardTitle.setVisibility(View.VISIBLE);
                    } else if (loCard.getType().equalsIgnoreCase("request")) {
                        loTxtCardTitle.setText("Request card");
                        loTxtCardTitle.setVisibility(View.VISIBLE);
                    } else {
                        loTxtCardTitle.setVisibility(View.GONE);
                    }
                }
                try {
                    // The currency arrives URL-encoded and is decoded before it is shown. For
                    // example, "%24" with price 10 displays "$ 10". UTF-8 is a charset every Java
                    // runtime must support, so the catch is not reached for that reason. An empty
                    // or null currency falls back to "$".
                    String lsCharsetName = "$";
                    // A null currency is also covered here, because TextUtils.isEmpty treats null
                    // as empty.
                    if (!TextUtils.isEmpty(loCard.getCurrency())) {
                        lsCharsetName = URLDecoder.decode(loCard.getCurrency(), "UTF-8");
                    }
                    // The price is appended after a single space, whatever the currency symbol
                    // decodes to.
                    loTxtPrice.setText(lsCharsetName + " " + loCard.getPrice());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Runs for every row, whichever content branch was taken, including rows with no
            // content.
            loTxtTime.setText(Common.getDateTimeForChat(foChatMessage.getCreated_at()));
        }
    }

    /**
     * Holds the views of item_chat_receive_message. Besides the views the sent layout also has, it
     * has a reply button and an image view with its own id.
     */
    private class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        TextView loTxtReceived, loTxtTime, loTxtCardTitle;
        ImageView loImgChatReceiver, loImgVideoMask, imgCardImage;
        LinearLayout loCardView;
        TextView loTxtTitle, loTxtDescription, loTxtRequirement, loTxtPrice;
        Button loBtnReply;
        VideoView simpleVideoView;
        RelativeLayout moRlNegotiate, moRlVideoMaskView;

        ReceivedMessageHolder(View itemView) {
            super(itemView);

            loTxtReceived = itemView.findViewById(R.id.txtReceiver);
            loTxtTime = itemView.findViewById(R.id.txtTime);
            loTxtCardTitle = itemView.findViewById(R.id.txtCardTitle);
            loImgChatReceiver = itemView.findViewById(R.id.imgChatReceiver);
            loCardView = itemView.findViewById(R.id.cards);
            loTxtTitle = itemView.findViewById(R.id.txtTitle);
            loTxtDescription = itemView.findViewById(R.id.txtDescription);
            loTxtRequirement = itemView.findViewById(R.id.txtRequirement);
            loTxtPrice = itemView.findViewById(R.id.txtPrice);
            loBtnReply = itemView.findViewById(R.id.btnReply);
            simpleVideoView = itemView.findViewById(R.id.simpleVideoView);
            moRlVideoMaskView = itemView.findViewById(R.id.rlVideoMaskView);
            moRlNegotiate = itemView.findViewById(R.id.rlNegotiate);
            loImgVideoMask = itemView.findViewById(R.id.imgVideoMask);
            imgCardImage = itemView.findViewById(R.id.imgCardImage);
        }

        /**
         * Uses the same precedence as the sent holder: media first, then a card, then text. The
         * differences are in how text, video and the reply button are handled.
         */
        void bind(ChatHistory.DataBeanX.DataBean foChatMessage, final int position) {
            String lsTxtSender = null, lsImageChat = null;
            ChatHistory.DataBeanX.DataBean.CardBean loCard = null;
            final String lsVideo;

            if (foChatMessage.getMessage() != null &&
                    !TextUtils.isEmpty(foChatMessage.getMessage())) {
                lsTxtSender = foChatMessage.getMessage();
            }
            // These logs run after the message was read but before media or a card clears it, so
            // they show the original message.
            Log.i(TAG, "Message : " + foChatMessage.getMessage());
            Log.i(TAG, "Media : " + foChatMessage.getMedia());
            Log.i(TAG, "Card : " + foChatMessage.getCard());
            if (foChatMessage.getMedia() != null &&
                    !TextUtils.isEmpty(foChatMessage.getMedia())) {
                foChatMessage.setMessage("");
                lsTxtSender = null;
                lsImageChat = foChatMessage.getMedia();
            }
            if (foChatMessage.getCard() != null) {
                foChatMessage.setMessage("");
                lsTxtSender = null;
                loCard = foChatMessage.getCard();
            }
            if (!TextUtils.isEmpty(lsTxtSender)) {
                // The reply button is used only for cards, so it is hidden on text rows.
                loBtnReply.setVisibility(View.GONE);
                loTxtReceived.setVisibility(View.VISIBLE);
                loImgChatReceiver.setVisibility(View.GONE);
                loCardView.setVisibility(View.GONE);
                moRlVideoMaskView.setVisibility(View.GONE);
                simpleVideoView.setVisibility(View.GONE);
                // Unlike the sent holder, this check looks for the uppercase word and is
                // case-sensitive. For example, "NEGOTIATE now" shows the panel, but "negotiate
                // now" is shown as text.
                if (foChatMessage.getMessage().contains("NEGOTIATE")) {
                    moRlNegotiate.setVisibility(View.VISIBLE);
                    loTxtReceived.setVisibility(View.GONE);
                } else {
                    // Received text is set as plain text without HTML parsing, so tags appear as
                    // typed.
                    loTxtReceived.setText(foChatMessage.getMessage());
                    moRlNegotiate.setVisibility(View.GONE);
                    loTxtReceived.setVisibility(View.VISIBLE);
                }
            } else if (!TextUtils.isEmpty(lsImageChat)) {

                moRlNegotiate.setVisibility(View.GONE);
                loBtnReply.setVisibility(View.GONE);
                loTxtReceived.setVisibility(View.GONE);
                loCardView.setVisibility(View.GONE);

                // Uses the same case-insensitive extension test as the sent holder. Anything that
                // does not match is treated as a video.
                if (lsImageChat.toLowerCase(Locale.ROOT).contains(".png") || lsImageChat.toLowerCase(Locale.ROOT).contains(".jpg") || lsImageChat.toLowerCase(Locale.ROOT).contains(".jpeg")) {
                    Log.i(TAG, "image : " + lsImageChat);
                    final String lsImage = foChatMessage.getMedia();
                    Log.i(TAG, "lsImage full : " + lsImage);
                    loImgChatReceiver.setVisibility(View.VISIBLE);
                    moRlVideoMaskView.setVisibility(View.GONE);
                    simpleVideoView.setVisibility(View.GONE);

                    Picasso.with(mContext).load(lsImage)
                            .error(R.drawable.user_placeholder)
                            .placeholder(R.drawable.user_placeholder)
                            .into(loImgChatReceiver);

                    // The image opens in the same full-screen activity as sent images, with the
                    // media URL under "image_arraylist".
                    loImgChatReceiver.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, TravelerStoryImageActivity.class);
                            intent.putExtra("image_arraylist", foChatMessage.getMedia());
                            mContext.startActivity(intent);
                            Log.i(TAG, "lsImage Chat " + lsImage);
                        }
                    });
                } else {
                    Log.i(TAG, "ReceivedMessageHolder Video : " + lsImageChat);
                    lsVideo = foChatMessage.getMedia();
                    Log.i(TAG, "ReceivedMessageHolder lsVideo full : " + lsVideo);
                    // This branch never changes the VideoView's visibility. Received videos do not
                    // play in the row, so the VideoView is not used here.
                    moRlVideoMaskView.setVisibility(View.VISIBLE);
                    loImgChatReceiver.setVisibility(View.GONE);
                    // Any failure while loading the thumbnail is caught, so the row still binds
                    // and the tap listener is still set.
                    try {
                        // TextUtils.isEmpty is true for null as well as for an empty string, so a
                        // single check covers both cases.
                        if (!TextUtils.isEmpty(foChatMessage.getThumb())) {
                            String lsImage = foChatMessage.getThumb();
                            Log.i(TAG, "ReceivedMessageHolder lsImage thumb full : " + foChatMessage.getThumb());
                            Picasso.with(mContext).load(lsImage)
                                    .error(R.drawable.user_placeholder)
                                    .placeholder(R.drawable.user_placeholder)
                                    .into(loImgVideoMask);
                        } else {
                            // Cancels a pending load and clears the mask, so a recycled row does
                            // not show the previous video's thumbnail.
                            Picasso.with(mContext).cancelRequest(loImgVideoMask);
                            loImgVideoMask.setImageDrawable(null);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Tapping opens TravelerStoryVideoActivity with the raw media string under
                    // "videoURL". The parsed Uri is used only for the log.
                    moRlVideoMaskView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Uri uri = Uri.parse(lsVideo);
                            Log.i(TAG, "ReceivedMessageHolder clicked lsVideo URI : " + uri);
                            Intent intent = new Intent(mContext, TravelerStoryVideoActivity.class);
                            intent.putExtra("videoURL", lsVideo);
                            mContext.startActivity(intent);
                        }
                    });
                }
            } else if (loCard != null) {
                moRlNegotiate.setVisibility(View.GONE);
                // The reply button is made visible here but hidden again before the branch ends,
                // so card rows finish with the button hidden.
                loBtnReply.setVisibility(View.VISIBLE);
                loImgChatReceiver.setVisibility(View.GONE);
                loTxtReceived.setVisibility(View.GONE);
                loCardView.setVisibility(View.VISIBLE);
                simpleVideoView.setVisibility(View.GONE);
                moRlVideoMaskView.setVisibility(View.GONE);

                String lsImage = loCard.getImage();
                Log.i(TAG, "lsImage thumb full : " + foChatMessage.getThumb());
                // An empty card image becomes null for Picasso, as in the sent holder, which shows
                // the placeholder.
                Picasso.with(mContext).load(TextUtils.isEmpty(lsImage) ? null : lsImage)
                        .error(R.drawable.user_placeholder)
                        .placeholder(R.drawable.user_placeholder)
                        .into(imgCardImage);

                Log.i(TAG, "Card type :::: : " + loCard.getType());
                // If the type is neither "offer" nor "request", ignoring case, the title is
                // hidden. If the type is null or empty, the title's visibility is left as it was.
                if (loCard.getType() != null && !TextUtils.isEmpty(loCard.getType())) {
                    if (loCard.getType().equalsIgnoreCase("offer")) {
                        loTxtCardTitle.setText("Offer card");
                        loTxtCardTitle.setVisibility(View.VISIBLE);
                    } else if (loCard.getType().equalsIgnoreCase("request")) {
                        loTxtCardTitle.setText("Request card");
                        loTxtCardTitle.setVisibility(View.VISIBLE);
                    } else {
                        loTxtCardTitle.setVisibility(View.GONE);
                    }
                }

                loTxtTitle.setText(loCard.getTitle());
                loTxtDescription.setText(loCard.getDescription());
                loTxtRequirement.setText(loCard.getRequirements());
                // Decodes the currency the same way as the sent holder, defaulting to "$" when it
                // is empty or null.
                try {
                    String lsCharsetName = "$";
                    if (!TextUtils.isEmpty(loCard.getCurrency())) {
                        lsCharsetName = URLDecoder.decode(loCard.getCurrency(), "UTF-8");
                    }
                    loTxtPrice.setText(lsCharsetName
                            + " "
                            + loCard.getPrice());
                    Log.i(TAG, "getCurrency" + lsCharsetName);
                    Log.i(TAG, "getCurrency" + loCard.getCurrency());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "getTitle" + loCard.getTitle());
                Log.i(TAG, "getDescription" + loCard.getDescription());
                Log.i(TAG, "getPrice" + loCard.getPrice());
                Log.i(TAG, "getRequirements" + loCard.getRequirements());
                // This last visibility call decides the final state, so the button is not visible
                // even though a listener is attached.
                loBtnReply.setVisibility(View.GONE);
                // Reads the card from the item when the button is clicked, not when the row is
                // bound, so it logs whatever card the item holds at that moment.
                loBtnReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i(TAG, "Card ID : " + foChatMessage.getCard().getId());
                    }
                });
            }
            // Runs for every received row, whichever content branch was taken.
            loTxtTime.setText(Common.getDateTimeForChat(foChatMessage.getCreated_at()));
        }
    }
}
