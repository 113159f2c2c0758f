/*
 * Renders a chat history as a RecyclerView list in which each row is either a message sent by the
 * current user or one received from the other side. getItemViewType picks the row kind by
 * comparing the row's sender id with the stored user id, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder hands the row to that holder's bind method. Each bind shows exactly
 * one of four layouts: plain text, a negotiate block, an image or video, or a card. Only received
 * card rows get a Reply button, which opens a bottom sheet that reports back through the
 * AcceptCard or SendNegotiation callback given to the constructor.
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

/**
 * Adapter for two row kinds. The sent and received holders share the context, the list and the
 * bottom-sheet field below.
 */
public class ChatArrayAdapter  extends RecyclerView.Adapter {
    /**
     * Row kind codes returned by getItemViewType and checked again in onCreateViewHolder and
     * onBindViewHolder, so the three methods must agree on these two values.
     */
    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;
    private Context mContext;
    /**
     * The list passed to the constructor is stored by reference, so getItemCount and every bind
     * read the caller's list as it is now. A bind can also change items in it (see setMessage in
     * bind).
     */
    private ArrayList<ChatHistory.DataBeanX.DataBean> moChatList;

    AcceptCard moAcceptCard;
    SendNegotiation moSendNegotiation;
    private String TAG = ChatArrayAdapter.class.getSimpleName();
    /**
     * One sheet shared by every received card row. openDialog replaces it each time, so at most
     * one sheet from this adapter stays open.
     */
    BottomSheetDialog bottomSheetDialog;

    /**
     * Stores the context used for inflating, Picasso and starting activities, plus the two
     * callbacks that are only used by openDialog.
     */
    public ChatArrayAdapter(Context context, ArrayList<ChatHistory.DataBeanX.DataBean> oChatList, AcceptCard oAcceptCard, SendNegotiation oSendNegotiation) {
        mContext = context;
        moChatList = oChatList;
        moAcceptCard = oAcceptCard;
        moSendNegotiation = oSendNegotiation;
    }

    @Override
    public int getItemCount() {
        return moChatList.size();
    }

    /**
     * A row counts as sent when its sender id equals the user id read from
     * SharedPreferenceManager. Any other sender id, including that of a system or unknown sender,
     * gives a received row.
     */
    @Override
    public int getItemViewType(int position) {
        ChatHistory.DataBeanX.DataBean message = moChatList.get(position);
        // A new manager is built for each position asked about, so every row reads the current
        // stored user id.
        SharedPreferenceManager oSharedPreferenceManager = new SharedPreferenceManager(mContext);
        if (message.getSender_id() == oSharedPreferenceManager.getUserId()) {

            return VIEW_TYPE_MESSAGE_SENT;
        } else {

            return VIEW_TYPE_MESSAGE_RECEIVED;
        }
    }
    /**
     * Inflates the sent or received row layout, with the parent passed only for layout params and
     * attachToRoot set to false, as RecyclerView requires.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_sender_message, parent, false);
            return new SentMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_receive_message, parent, false);
            return new ReceivedMessageHolder(view);
        }

        // getItemViewType only returns the two constants above, so this line is not reached by
        // rows from this adapter.
        return null;
    }

    /**
     * The cast on the item is redundant because the list is already typed. Binding is chosen by
     * the holder's own view type, which matches the type that getItemViewType gave for this
     * position.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ChatHistory.DataBeanX.DataBean message = (ChatHistory.DataBeanX.DataBean) moChatList.get(position);

        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_SENT:
                ((SentMessageHolder) holder).bind(message,position);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ReceivedMessageHolder) holder).bind(message,position);
                break;

        }
    }


    /**
     * Holds the views of a sent row. Views are looked up once here and reused each time
     * RecyclerView recycles the holder for another sent message.
     */
    private class SentMessageHolder extends RecyclerView.ViewHolder {
        TextView loTxtSender, loTxtTime, loTxtCardTitle, loTxtTitle, loTxtDescription, loTxtRequirement,
                loTxtPrice;
        RelativeLayout moRlNegotiate, moRlVideoMaskView;
        LinearLayout loCardView;
        ImageView loImgChatImage, loImgVideoMask, imgCardImage;
        VideoView simpleVideoView;

        SentMessageHolder(View itemView) {
            super(itemView);

            loTxtSender = (TextView) itemView.findViewById(R.id.txtSender);
            loTxtTime = (TextView) itemView.findViewById(R.id.txtTime);
            loTxtCardTitle = (TextView) itemView.findViewById(R.id.txtCardTitle);
            loImgChatImage = (ImageView) itemView.findViewById(R.id.imgChatImage);
            loCardView = (LinearLayout) itemView.findViewById(R.id.cards);
            simpleVideoView = (VideoView) itemView.findViewById(R.id.simpleVideoView);
            loTxtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            loTxtDescription = (TextView) itemView.findViewById(R.id.txtDescription);
            loTxtRequirement = (TextView) itemView.findViewById(R.id.txtRequirement);
            loTxtPrice = (TextView) itemView.findViewById(R.id.txtPrice);
            moRlNegotiate = (RelativeLayout) itemView.findViewById(R.id.rlNegotiate);
            moRlVideoMaskView = (RelativeLayout) itemView.findViewById(R.id.rlVideoMaskView);
            loImgVideoMask = (ImageView) itemView.findViewById(R.id.imgVideoMask);
            imgCardImage = (ImageView) itemView.findViewById(R.id.imgCardImage);

        }


        /**
         * Works out one content kind and shows only its views. Text shows only when there is
         * neither media nor a card, and media wins over a card when both are present. The time
         * line is set for every kind, and i is unused here.
         */
        void bind(ChatHistory.DataBeanX.DataBean foChatMessage, int i) {
            String lsMsg = null, lsVideo = null, lsImage = null;
            ChatHistory.DataBeanX.DataBean.CardBean loCard = null;

            Log.i(TAG, "Message : " + foChatMessage.getMessage());
            Log.i(TAG, "Media : " + foChatMessage.getMedia());
            Log.i(TAG, "Card : " + foChatMessage.getCard());

            if (foChatMessage.getMessage() != null && !TextUtils.isEmpty(foChatMessage.getMessage())) {
                lsMsg = foChatMessage.getMessage();
            }

            // A media link also clears the message on the item itself, so later binds of the same
            // item, and any other code reading the list, see an empty message.
            if (foChatMessage.getMedia() != null && !TextUtils.isEmpty(foChatMessage.getMedia())) {
                foChatMessage.setMessage("");
                lsMsg = "";
                lsVideo = foChatMessage.getMedia();
                lsImage = foChatMessage.getMedia();
            }

            // A card clears the message the same way. Because the checks below test text first and
            // media second, a row with both media and a card shows as media.
            if (foChatMessage.getCard() != null) {
                foChatMessage.setMessage("");
                lsMsg = "";
                loCard = foChatMessage.getCard();
            }
            // Example: a message "Hi" with no media and no card takes this branch, while "Hi" with
            // a media link has already been cleared to "" and falls through to the media test.
            if (!TextUtils.isEmpty(lsMsg)) {
                // Each branch sets the visibility of every content view, because a recycled holder
                // still carries the visibility state of the row it showed before.
                loTxtSender.setVisibility(View.VISIBLE);
                loImgChatImage.setVisibility(View.GONE);
                loCardView.setVisibility(View.GONE);
                simpleVideoView.setVisibility(View.GONE);
                moRlVideoMaskView.setVisibility(View.GONE);

                // Only text exactly equal to "Negotiate" shows the negotiate block, as in the
                // received row.
                if (foChatMessage.getMessage().equals("Negotiate")) {
                    moRlNegotiate.setVisibility(View.VISIBLE);
                    loTxtSender.setVisibility(View.GONE);
                } else {
                    // Sent text is rendered as HTML, so tags in it are formatted and entities are
                    // decoded. The received row shows its text as plain text.
                    loTxtSender.setText(Html.fromHtml(foChatMessage.getMessage()));
                    moRlNegotiate.setVisibility(View.GONE);
                    loTxtSender.setVisibility(View.VISIBLE);
                }
            }
            else if (!TextUtils.isEmpty(lsImage)) {
                // This branch is reached only when media was present. lsImage and lsVideo both
                // hold the same media link at this point.
                moRlNegotiate.setVisibility(View.GONE);
                loImgChatImage.setVisibility(View.VISIBLE);
                loTxtSender.setVisibility(View.GONE);
                loCardView.setVisibility(View.GONE);

                // Image or video is decided by a case-insensitive substring test anywhere in the
                // media string. For example, "a.JPG" counts as an image, while an extension-less
                // link goes to the video branch.
                if (lsImage.toLowerCase(Locale.ROOT).contains(".png") || lsImage.toLowerCase(Locale.ROOT).contains(".jpg") || lsImage.toLowerCase(Locale.ROOT).contains(".jpeg")) {
                    Log.i(TAG, "image : " + lsImage);

                    lsImage = foChatMessage.getMedia();

                    Log.i(TAG, "lsImage full : " + lsImage);

                    moRlVideoMaskView.setVisibility(View.GONE);
                    loImgChatImage.setVisibility(View.VISIBLE);
                    simpleVideoView.setVisibility(View.GONE);

                    // Picasso loads the link asynchronously into the image view and shows the
                    // placeholder while loading and after a failed load.
                    Picasso.with(mContext)
                            .load(lsImage)
                            .error(R.drawable.user_placeholder)
                            .placeholder(R.drawable.user_placeholder)
                            .into(loImgChatImage);
                    // A tap opens the image screen with a one-item image list and an empty caption
                    // list under the extra keys that screen reads.
                    loImgChatImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, TravelerStoryImageActivity.class);
                            ArrayList<String> loImageList = new ArrayList<>();
                            loImageList.add(foChatMessage.getMedia());
                            intent.putStringArrayListExtra("image_arraylist_actual", loImageList);
                            intent.putStringArrayListExtra("text_arraylist_actual", new ArrayList<String>());
                            mContext.startActivity(intent);
                            Log.i(TAG, "lsImage Chat " + loImageList);

                        }
                    });
                } else {
                    Log.i(TAG, "SentMessageHolder Video : " + lsVideo);
                    // In the video case the media link itself is the video source, and the image
                    // view is replaced by the mask view.
                    lsVideo = foChatMessage.getMedia();

                    Log.i(TAG, "SentMessageHolder lsVideo full : " + lsVideo);

                    simpleVideoView.setVisibility(View.GONE);
                    loImgChatImage.setVisibility(View.GONE);
                    // The inline VideoView stays hidden until the mask is tapped, so only the
                    // thumbnail shows at first.
                    moRlVideoMaskView.setVisibility(View.VISIBLE);

                    // A thumbnail is loaded only when one is present. If there is none, the mask
                    // shows the placeholder.
                    try {

                        Log.i(TAG, "SentMessageHolder outer lsImage thumb full : " + foChatMessage.getThumb());

                        if (foChatMessage.getThumb() != null && !TextUtils.isEmpty(foChatMessage.getThumb())) {
                            lsImage = foChatMessage.getThumb();

                            Log.i(TAG, "SentMessageHolder lsImage thumb full : " + lsImage);

                            Picasso.with(mContext)
                                    .load(lsImage)
                                    .error(R.drawable.user_placeholder)
                                    .placeholder(R.drawable.user_placeholder)
                                    .into(loImgVideoMask);
                        } else {
                            // Cancelling first stops a load still pending from the row this holder
                            // showed before, which would otherwise replace the placeholder when it
                            // finished.
                            Picasso.with(mContext).cancelRequest(loImgVideoMask);
                            loImgVideoMask.setImageResource(R.drawable.user_placeholder);
                        }

                    } catch (Throwable throwable) {
                        // Any error from the thumbnail step is only printed, so the row still gets
                        // its click listener and time.
                        throwable.printStackTrace();
                    }

                    // The listener needs an effectively final local, and lsVideo is reassigned
                    // above, so a final copy is taken.
                    final String finalLsVideo = lsVideo;
                    // A tap plays the video inside the row. The VideoView is shown, given a new
                    // MediaController anchored to it, pointed at the parsed URI and started.
                    moRlVideoMaskView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Uri uri = Uri.parse(finalLsVideo);

                            Log.i(TAG, "SentMessageHolder clicked lsVideo URI : " + uri);

                            simpleVideoView.setVisibility(View.VISIBLE);
                            MediaController mediaController = new MediaController(mContext);
                            mediaController.setAnchorView(simpleVideoView);

                            //set the media controller in the VideoView
                            simpleVideoView.setMediaController(mediaController);

                            simpleVideoView.setVideoURI(uri);
                            simpleVideoView.start();
                        }
                    });
                }
            } else if (loCard != null) {
                // The card branch runs only when there was no text and no media. It shows the card
                // block and hides the others.
                moRlNegotiate.setVisibility(View.GONE);
                loImgChatImage.setVisibility(View.GONE);
                loTxtSender.setVisibility(View.GONE);
                loCardView.setVisibility(View.VISIBLE);
                simpleVideoView.setVisibility(View.GONE);
                moRlVideoMaskView.setVisibility(View.GONE);

                loTxtTitle.setText(loCard.getTitle());
                loTxtDescription.setText(loCard.getDescription());
                loTxtRequirement.setText(loCard.getRequirements());
                    // An empty card image is passed to Picasso as null, so the placeholder shows.
                    // The placeholder also covers a failed load.
                    String lsCard = loCard.getImage();
                    Log.i(TAG, "SentMessageHolder lsImage card : " + lsCard);

                    Picasso.with(mContext)
                            .load(TextUtils.isEmpty(lsCard) ? null : lsCard)
                            .error(R.drawable.profile_image_place)
                            .placeholder(R.drawable.profile_image_place)
                            .into(imgCardImage);

                    // Types "offer" and "request" in any case get a label. Any other non-empty
                    // type hides it. A null or empty type leaves the label as the recycled row
                    // last set it.
                    if (loCard.getType() != null) {
                        if (!TextUtils.isEmpty(loCard.getType())) {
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
                    }
                    try {

                        Log.i(TAG, "Sender currency : " + loCard.getCurrency());
                        // "$" is used when the card has no currency. Otherwise the currency is
                        // URL-decoded as UTF-8, so "US+dollar" becomes "US dollar".
                        String lsCharsetName = "$";
                        if (!TextUtils.isEmpty(loCard.getCurrency())) {
                            lsCharsetName = URLDecoder.decode(loCard.getCurrency(), "UTF-8");
                        }
                        // The price follows the symbol after one space. For example, a null
                        // currency and a price of 25 gives "$ 25".
                        loTxtPrice.setText(lsCharsetName + " " + loCard.getPrice());
                    } catch (UnsupportedEncodingException e) {
                        // Java always supports UTF-8, so this handler only satisfies the checked
                        // exception that URLDecoder.decode declares.
                        e.printStackTrace();
                    }
            }
            // When message, media and card are all empty, none of the branches above run and only
            // the time is set.
            Log.i(TAG, "foChatMessage.getCreated_at() : " + foChatMessage.getCreated_at());

            // Common.getDateTimeForChat formats the created_at value of the row.
            loTxtTime.setText(Common.getDateTimeForChat(foChatMessage.getCreated_at()));
        }
    }

    /**
     * Holds the views of a received row. It differs from the sent row by a Reply button for cards,
     * plain-text messages, and video that plays in a separate screen.
     */
    private class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        TextView loTxtReceived, loTxtTime, loTxtCardTitle, loTxtTitle, loTxtDescription, loTxtRequirement, loTxtPrice;
        ImageView loImgChatReceiver, loImgVideoMask, imgCardImage;
        RelativeLayout moRlNegotiate, moRlVideoMaskView;
        LinearLayout loCardView;
        Button loBtnReply;

        VideoView simpleVideoView;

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
            moRlVideoMaskView = (RelativeLayout) itemView.findViewById(R.id.rlVideoMaskView);
            moRlNegotiate = (RelativeLayout) itemView.findViewById(R.id.rlNegotiate);
            loImgVideoMask = (ImageView) itemView.findViewById(R.id.imgVideoMask);
            imgCardImage = (ImageView) itemView.findViewById(R.id.imgCardImage);
        }

        /**
         * Uses the same content choice as the sent row: text only without media or card, and media
         * before card. The position i is kept for the card reply dialog.
         */
        void bind(ChatHistory.DataBeanX.DataBean foChatMessage, int i) {
            String lsMsg = null, lsVideo = null, lsImage = null;
            ChatHistory.DataBeanX.DataBean.CardBean loCard = null;

            Log.i(TAG, "Message : " + foChatMessage.getMessage());
            Log.i(TAG, "Media : " + foChatMessage.getMedia());
            Log.i(TAG, "Card : " + foChatMessage.getCard());

            if (foChatMessage.getMessage() != null && !TextUtils.isEmpty(foChatMessage.getMessage())) {
                lsMsg = foChatMessage.getMessage();
            }

            if (foChatMessage.getMedia() != null && !TextUtils.isEmpty(foChatMessage.getMedia())) {
                foChatMessage.setMessage("");
                lsMsg = "";
                lsVideo = foChatMessage.getMedia();
                lsImage = foChatMessage.getMedia();
            }

            if (foChatMessage.getCard() != null) {
                foChatMessage.setMessage("");
                lsMsg = "";
                loCard = foChatMessage.getCard();
            }
            if (!TextUtils.isEmpty(lsMsg)) {

                // The Reply button is hidden for text and shown only in the card branch, so a
                // recycled card row does not leave it visible.
                loBtnReply.setVisibility(View.GONE);
                loTxtReceived.setVisibility(View.VISIBLE);
                loImgChatReceiver.setVisibility(View.GONE);
                loCardView.setVisibility(View.GONE);
                moRlVideoMaskView.setVisibility(View.GONE);
                simpleVideoView.setVisibility(View.GONE);

                if (foChatMessage.getMessage().equals("Negotiate")) {
                    moRlNegotiate.setVisibility(View.VISIBLE);
                    loTxtReceived.setVisibility(View.GONE);
                } else {
                    // Received text is set as plain text, so any markup in it shows literally.
                    loTxtReceived.setText(foChatMessage.getMessage());
                    moRlNegotiate.setVisibility(View.GONE);
                    loTxtReceived.setVisibility(View.VISIBLE);
                }

            }
            else if (!TextUtils.isEmpty(lsImage)) {
                // This branch is reached only when media was present. It hides the text, card,
                // negotiate and reply views before choosing image or video.
                moRlNegotiate.setVisibility(View.GONE);
                loBtnReply.setVisibility(View.GONE);
                loTxtReceived.setVisibility(View.GONE);
                loCardView.setVisibility(View.GONE);

                if (lsImage.toLowerCase(Locale.ROOT).contains(".png") || lsImage.toLowerCase(Locale.ROOT).contains(".jpg") || lsImage.toLowerCase(Locale.ROOT).contains(".jpeg")) {

                    Log.i(TAG, "image : " + lsImage);

                    lsImage = foChatMessage.getMedia();

                    Log.i(TAG, "lsImage full : " + lsImage);
                    loImgChatReceiver.setVisibility(View.VISIBLE);
                    moRlVideoMaskView.setVisibility(View.GONE);
                    simpleVideoView.setVisibility(View.GONE);

                    // The image is loaded into the received image view, with the profile
                    // placeholder shown during the load and after a failure.
                    Picasso.with(mContext)
                            .load(lsImage)
                            .error(R.drawable.profile_image_place)
                            .placeholder(R.drawable.profile_image_place)
                            .into(loImgChatReceiver);
                    // A tap opens the same image screen as the sent row, with the media link as
                    // the only item.
                    loImgChatReceiver.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, TravelerStoryImageActivity.class);
                            ArrayList<String> loImageList = new ArrayList<>();
                            loImageList.add(foChatMessage.getMedia());
                            intent.putStringArrayListExtra("image_arraylist_actual", loImageList);
                            intent.putStringArrayListExtra("text_arraylist_actual", new ArrayList<String>());
                            mContext.startActivity(intent);
                            Log.i(TAG, "lsImage Chat " + loImageList);
                        }
                    });
                } else {
                    Log.i(TAG, "ReceivedMessageHolder Video : " + lsVideo);
                    // For video the mask is shown and the image view hidden. Playback happens in a
                    // separate screen, not in this row.
                    lsVideo = foChatMessage.getMedia();

                    Log.i(TAG, "ReceivedMessageHolder lsVideo full : " + lsVideo);

                    moRlVideoMaskView.setVisibility(View.VISIBLE);
                    loImgChatReceiver.setVisibility(View.GONE);

                    try {
                        // Unlike the sent row, there is no separate null test here.
                        // TextUtils.isEmpty already treats null as empty.
                        if (!TextUtils.isEmpty(foChatMessage.getThumb())) {
                            lsImage = foChatMessage.getThumb();

                            Log.i(TAG, "ReceivedMessageHolder lsImage thumb full : " + foChatMessage.getThumb());

                            Picasso.with(mContext)
                                    .load(lsImage)
                                    .error(R.drawable.user_placeholder)
                                    .placeholder(R.drawable.user_placeholder)
                                    .into(loImgVideoMask);
                        } else {
                            // Cancelling the pending load keeps an earlier row's thumbnail from
                            // replacing the placeholder later.
                            Picasso.with(mContext).cancelRequest(loImgVideoMask);
                            loImgVideoMask.setImageResource(R.drawable.user_placeholder);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    // Final copy for the listener, because lsVideo is reassigned above.
                    final String finalLsVideo = lsVideo;

                    // A tap starts the video screen with the raw media link in the "videoURL"
                    // extra. The parsed URI is only logged.
                    moRlVideoMaskView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Uri uri = Uri.parse(finalLsVideo);

                            Log.i(TAG, "ReceivedMessageHolder clicked lsVideo URI : " + uri);

                            Intent intent = new Intent(mContext, TravelerStoryVideoActivity.class);
                            intent.putExtra("videoURL", finalLsVideo);
                            mContext.startActivity(intent);
                        }
                    });
                }
            }
            else if (loCard != null) {
                // Card rows are the only received rows that show Reply. All other content views
                // are hidden.
                loBtnReply.setVisibility(View.VISIBLE);
                moRlNegotiate.setVisibility(View.GONE);
                loImgChatReceiver.setVisibility(View.GONE);
                loTxtReceived.setVisibility(View.GONE);
                loCardView.setVisibility(View.VISIBLE);
                simpleVideoView.setVisibility(View.GONE);
                moRlVideoMaskView.setVisibility(View.GONE);

                // An empty card image is passed to Picasso as null, so the placeholder is shown,
                // as in the sent row.
                String lsCard = loCard.getImage();

                Log.i(TAG, "lsImage thumb full : " + foChatMessage.getThumb());

                Picasso.with(mContext)
                        .load(TextUtils.isEmpty(lsCard) ? null : lsCard)
                        .error(R.drawable.profile_image_place)
                        .placeholder(R.drawable.profile_image_place)
                        .into(imgCardImage);

                Log.i(TAG, "Card type :::: : " + loCard.getType());
                // The label rules match the sent row: offer and request in any case are labelled,
                // and other non-empty types hide the label.
                if (loCard.getType() != null) {
                    if (!TextUtils.isEmpty(loCard.getType())) {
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
                }
                loTxtTitle.setText(loCard.getTitle());
                loTxtDescription.setText(loCard.getDescription());
                loTxtRequirement.setText(loCard.getRequirements());

                try {
                    // An empty or null currency falls back to "$", as in the sent row.
                    String lsCharsetName = "$";
                    if (!TextUtils.isEmpty(loCard.getCurrency())) {
                        lsCharsetName = URLDecoder.decode(loCard.getCurrency(), "UTF-8");
                    }
                    loTxtPrice.setText(lsCharsetName + " " + loCard.getPrice());
                    Log.i(TAG, "getCurrency" + lsCharsetName);
                    Log.i(TAG, "getCurrency" + loCard.getCurrency());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Log.i(TAG, "getTitle" + loCard.getTitle());
                Log.i(TAG, "getDescription" + loCard.getDescription());
                Log.i(TAG, "getPrice" + loCard.getPrice());
                Log.i(TAG, "getRequirements" + loCard.getRequirements());

                // Final copy of the card for the listener, because loCard is reassigned earlier in
                // the method.
                ChatHistory.DataBeanX.DataBean.CardBean finalLoCard = loCard;
                // Reply opens the sheet for offer and request cards. The position captured is the
                // one from this bind, and the card id is read again from the item when the sheet's
                // Accept is tapped.
                loBtnReply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        Log.i(TAG, "Card ID : " + foChatMessage.getCard().getId());

                        // Offer passes isOffer true and request passes false. Any other card type
                        // makes Reply do nothing.
                        if ("offer".equalsIgnoreCase(finalLoCard.getType())) {
                            openDialog(foChatMessage,  i, true);
                        } else if ("request".equalsIgnoreCase(finalLoCard.getType())) {
                            openDialog(foChatMessage, i, false);
                        }
                        }
                });
            }
            // The time is set for every received row, whatever content branch ran.
            loTxtTime.setText(Common.getDateTimeForChat(foChatMessage.getCreated_at()));
            }


    }

    /**
     * Shows the accept, negotiate and cancel sheet for one received card. Each choice dismisses
     * the sheet before calling back, and isOffer is passed on unchanged to both callbacks.
     */
    private void openDialog(ChatHistory.DataBeanX.DataBean foCardBean, final int position, boolean isOffer) {
        // Closing a sheet that is still showing before the field is replaced leaves no open sheet
        // without a reference.
        if (bottomSheetDialog != null) {
            if (bottomSheetDialog.isShowing()) {
                bottomSheetDialog.dismiss();
            }
        }

        // The layout is inflated with no parent because setContentView attaches it to the sheet.
        View view = LayoutInflater.from(mContext).inflate(R.layout.chat_negotiate, null, false);
        bottomSheetDialog = new BottomSheetDialog(mContext);

        bottomSheetDialog.setContentView(view);
        TextView txtAccept = view.findViewById(R.id.txtAccept);
        TextView txtNegotiate = view.findViewById(R.id.txtNegotiate);
        TextView txtCancel = view.findViewById(R.id.txtCancel);

        // Accept reports the bound row position, the card id read from the item, and whether it
        // was an offer.
        txtAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                moAcceptCard.onCardAccept(position, foCardBean.getCard().getId(), isOffer);
            }
        });
        // Negotiate sends the literal "Negotiate", the exact text that the bind methods show as
        // the negotiate block.
        txtNegotiate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                moSendNegotiation.onNegotiateClick("Negotiate", isOffer);
            }
        });
        // Cancel only closes the sheet and calls neither callback.
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });

        // The sheet is shown only after all three listeners are attached.
        bottomSheetDialog.show();
    }
}
