/*
 * Collects the second page of a traveler profile: free-text answers, receipt and refund yes/no
 * choices, and up to 12 hashtag chips. It merges them with first-page values passed in the
 * fragment arguments. On submit, validate checks every field, then posts the map built by
 * createTravelerProfileMapParam through either editTravelerProfileTask (when a profile ID above
 * zero was passed) or createTravelerProfileTask. A successful create that carried stories chains
 * uploadShoppingStoryTask, which posts them against the new profile ID. Each task reads the HTTP
 * status from SharedPreferenceManager rather than from the body, and success dialogs clear the
 * whole back stack.
 */
package com.lormeRel.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.michael.easydialog.EasyDialog;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.model.CreateTravelerProfile;
import com.lormeRel.app.model.EditTravelerProfile;
import com.lormeRel.app.util.AdjustableLayout;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Constants;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.PopoverView;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Also acts as the click listener for the magic-box text, which opens the popup in onClick. It
 * also implements the PopoverView delegate, whose callbacks are empty here.
 */
public class CreateTravelerProfileContFragment extends Fragment implements View.OnClickListener, PopoverView.PopoverViewDelegate {
    private static final String TAG = CreateTravelerProfileContFragment.class.getSimpleName();
    View moView;
    Button moBtnSubmit, moBtnInsert;
    EditText moEdtMustGO, moEdtMustBUY, moEdtCommoditiesBuy, moEdtShareHere, moEdtShareItem, moEdtHashTagItem, moEdtHowDeliverProduct;
    RadioButton rbReceiptYes, rbReceiptNo, rbRefundYes, rbRefundNo;
    AdjustableLayout moLlTagItems;
    /**
     * First-page values copied from the arguments in onCreateView. They go into the request
     * unchanged, except the two dates, which Common reformats. Any of them stays null when the
     * arguments lack that key.
     */
    String TravelerCaption, ShoppingCaption, bannerImage, username, home, destination, startDate, endDate, language, intro;
    /**
     * Tags added through the insert button, capped at 12 by that handler. validate requires at
     * least one, and the request joins them into one string.
     */
    ArrayList<String> moTagArrayList = new ArrayList<>();
    /**
     * Story URLs, thumbnails and captions from the arguments. uploadStoryTravelerProfileMapParam
     * walks each list by its own size.
     */
    ArrayList<String> moTravelerStoryArray, travelerStoryThumbArray, travelerStoryTxtArray;
    /**
     * Zero selects the create task on submit; a value above zero selects the edit task and is sent
     * as the profile ID.
     */
    int profileID = 0;
    /**
     * Profile being edited. After a successful edit, its story counts decide how many cached image
     * files are deleted.
     */
    EditTravelerProfile moEditTravelerProfile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        moView = inflater.inflate(R.layout.fragment_create_traveler_profile_cont, container, false);
        // Arguments are optional. Without them every value stays null and profileID stays 0, so
        // submit takes the create path.
        Bundle moArguments = getArguments();
        if (moArguments != null) {
            moTravelerStoryArray = moArguments.getStringArrayList("travelerStoryArray");
            travelerStoryThumbArray = moArguments.getStringArrayList("travelerStoryThumbArray");
            travelerStoryTxtArray = moArguments.getStringArrayList("travelerStoryTxtArray");
            // getInt yields 0 for a missing key, which also means create.
            profileID = moArguments.getInt("ProfileID");

            bannerImage = moArguments.getString("bannerImage");

            TravelerCaption = moArguments.getString("TravelerCaption");
            ShoppingCaption = moArguments.getString("ShoppingCaption");
            username = moArguments.getString("username");
            home = moArguments.getString("home");
            destination = moArguments.getString("destination");
            startDate = moArguments.getString("startDate");
            endDate = moArguments.getString("endDate");
            intro = moArguments.getString("intro");
            language = moArguments.getString("language");
            // The Serializable cast gives null when the key is absent; the edit task checks for
            // null before using it.
            moEditTravelerProfile = (EditTravelerProfile) moArguments.getSerializable("EditTravelerProfile");
            Log.i(TAG, moTravelerStoryArray.toString());
        }
        initializeComponent(moView);
        return moView;
    }

    /**
     * Binds every input, then wires the listeners: scroll-to-top button, receipt radios toggling
     * the magic-box image, submit, tag insert, and the clickable span on the magic-box text. It
     * must run before any listener fires, since they use the fields bound here.
     */
    public void initializeComponent(final View foView) {
        moEdtMustGO = (EditText) foView.findViewById(R.id.edtMustGO);
        moEdtMustBUY = (EditText) foView.findViewById(R.id.edtMustBUY);
        moEdtCommoditiesBuy = (EditText) foView.findViewById(R.id.edtCommoditiesBuy);
        moEdtShareHere = (EditText) foView.findViewById(R.id.edtShareHere);
        moEdtShareItem = (EditText) foView.findViewById(R.id.edtShareItem);
        moEdtHashTagItem = (EditText) foView.findViewById(R.id.edtHashTagItem);
        moEdtHowDeliverProduct = (EditText) foView.findViewById(R.id.edtHowDeliverProduct);
        rbReceiptYes = (RadioButton) foView.findViewById(R.id.rbReceiptYes);
        rbReceiptNo = (RadioButton) foView.findViewById(R.id.rbReceiptNo);
        rbRefundYes = (RadioButton) foView.findViewById(R.id.rbRefundYes);
        rbRefundNo = (RadioButton) foView.findViewById(R.id.rbRefundNo);
        moBtnSubmit = (Button) foView.findViewById(R.id.btnSubmit);
        moBtnInsert = (Button) foView.findViewById(R.id.btnInsert);
        moLlTagItems = (AdjustableLayout) foView.findViewById(R.id.llTagItems);

        // Final so the anonymous listeners below can capture it.
        final ScrollView scl = (ScrollView) foView.findViewById(R.id.scrl);

        View btnTopScroll = foView.findViewById(R.id.btnTopScroll);
        btnTopScroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the top and hides the button that triggered the jump.
                scl.fullScroll(View.FOCUS_UP);
                moView.findViewById(R.id.btnTopScroll).setVisibility(View.GONE);
            }
        });

        // Compares each move event's Y with the previous move's Y to guess drag direction. For
        // example, previous 300 and current 280 gives 20 > 0, so the finger moved up and the
        // button is shown; 280 then 300 hides it. y1 is never reset between gestures, so the first
        // move of a new drag is compared with the last Y of the previous one.
        scl.setOnTouchListener(new View.OnTouchListener() {

            float y0 = 0f;
            float y1 = 0f;

            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    y0 = event.getY();

                    if (y1 - y0 > 0) { // decrement code//move down
                        Log.i("Y", "+");
                        moView.findViewById(R.id.btnTopScroll).setVisibility(View.VISIBLE);
                    } else if (y1 - y0 < 0) {//increment code//move up
                        Log.i("Y", "-");
                        moView.findViewById(R.id.btnTopScroll).setVisibility(View.GONE);
                    }
                    y1 = event.getY();
                }
                // Returning false leaves the event unconsumed, so the ScrollView still scrolls
                // normally.
                return false;
            }
        });

        // Only click listeners toggle the magic-box image, so checking a radio in code with
        // setChecked does not change its visibility.
        rbReceiptYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                foView.findViewById(R.id.imgMagicBox).setVisibility(View.VISIBLE);
            }
        });

        rbReceiptNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                foView.findViewById(R.id.imgMagicBox).setVisibility(View.GONE);
            }
        });

        // Order matters: the keyboard is hidden first, then fields are validated, then
        // connectivity is checked, and only then is a task started.
        moBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Common.hidesoftkeyboard(getActivity(), moEdtHowDeliverProduct.getWindowToken());
                // validate shows its own field errors, so nothing more is needed here on failure.
                if (!validate()) return;
                if (Common.isInternetAvailable(getActivity())) {
                    // A profile ID above zero means an existing profile is being edited.
                    if (profileID > 0) {
                        new editTravelerProfileTask().execute();
                    } else {
                        new createTravelerProfileTask().execute();
                    }
                } else {
                    Common.networkError(getActivity());
                }
            }
        });

        // Hidden until the first chip is added.
        moLlTagItems.setVisibility(View.GONE);
        moBtnInsert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same view as moEdtHashTagItem, looked up again.
                EditText edtTxt = (EditText) foView.findViewById(R.id.edtHashTagItem);
                // Clears any earlier error so only the result of this attempt is shown.
                edtTxt.setError(null);

                if (!TextUtils.isEmpty(edtTxt.getText().toString())) {
                    boolean isDuplicate = false;
                    // The comparison ignores case, so "Tokyo" is rejected when "tokyo" is already
                    // a tag.
                    if (null != moTagArrayList && moTagArrayList.size() > 0) {
                        for (int i = 0; i < moTagArrayList.size(); i++) {
                            if (moTagArrayList.get(i).equalsIgnoreCase(edtTxt.getText().toString())) {
                                isDuplicate = true;
                                edtTxt.setError(getString(R.string.duplicate_tag));
                                edtTxt.requestFocus();
                                break;
                            }
                        }
                    }
                    if (!isDuplicate) {
                        if (moTagArrayList == null) {
                            moLlTagItems.setVisibility(View.VISIBLE);
                            addChipsView(edtTxt.getText().toString());
                            edtTxt.setText("");
                        } else if (moTagArrayList.size() < 12) {

                            moLlTagItems.setVisibility(View.VISIBLE);
                            addChipsView(edtTxt.getText().toString());
                            // The input is emptied so the next tag can be typed fresh.
                            edtTxt.setText("");


                        } else {
                            edtTxt.setError("You can not add more than 12 tag.");
                            edtTxt.requestFocus();

                        }
                    }

                } else {
                    edtTxt.setError(getString(R.string.required_field));
                    edtTxt.requestFocus();
                }
            }
        });

        TextView atvText = (TextView) foView.findViewById(R.id.txtMagicBox);
        // The span starts 17 characters before the end and stops one before the end, so it covers
        // 16 characters. For a 40-character string that is indices 23 up to, but not including,
        // 39.
        SpannableString ss = new SpannableString(getString(R.string.magic_box));
        ClickableSpan clickHighLight = new MyClickableSpan();
        ss.setSpan(clickHighLight, ss.length() - 17, ss.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        atvText.setText(ss);
        // LinkMovementMethod lets spans receive touches. The span's own click does nothing; the
        // popup comes from this fragment's onClick, set as the TextView's click listener.
        atvText.setMovementMethod(LinkMovementMethod.getInstance());
        atvText.setOnClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar is set up again on every resume, so the title and back arrow are restored
        // after returning from another screen. The arrow pops one back-stack entry.
        Toolbar toolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.create_traveler_fragment));
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        Log.i(TAG, "onResume called");
        // The key listener below needs the root view, which may be gone.
        if (getView() == null) {
            return;
        }
        // The root view must be focusable in touch mode and hold focus to receive key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Both paths return false, so the back key is never consumed and the activity
                // handles it as usual.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.i(TAG, "Backpressed called");
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * Shows an EasyDialog popup with the popover layout, anchored to the magic-box text. It has
     * show and dismiss animations, closes on an outside touch, and dims the rest of the screen.
     */
    @Override
    public void onClick(View v) {

        RelativeLayout moRootLayout = (RelativeLayout) moView.findViewById(R.id.rootLayout);
        TextView atvText = (TextView) moView.findViewById(R.id.txtMagicBox);

        View contentView = getLayoutInflater().inflate(R.layout.popover_showed_view, null);

        new EasyDialog(getActivity())
                .setLayout(contentView)
                .setBackgroundColor(getActivity().getResources().getColor(R.color.magic_box))
                .setLocationByAttachedView(atvText)
                .setGravity(1)
                .setAnimationTranslationShow(0, 1000, -600, 100, -50, 50, +0)
                .setAnimationAlphaShow(1000, 0.3f, 1.0f)
                .setAnimationTranslationDismiss(0, 500, -50, +800)
                .setAnimationAlphaDismiss(500, 1.0f, 0.0f)
                .setTouchOutsideDismiss(true)
                .setMatchParent(true)
                .setMarginLeftAndRight(24, 24)
                .setOutsideColor(getActivity().getResources().getColor(R.color.transparent_gray))
                .show();
    }

    /**
     * Styles the span blue and underlined so it reads as a link. Its click handler is empty.
     */
    private class MyClickableSpan extends ClickableSpan {

        @Override
        public void onClick(View tv) {
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ContextCompat.getColor(getActivity(), R.color.blue));
            ds.setUnderlineText(true);
        }
    }

    /**
     * Inflates one chip, records its text in moTagArrayList and appends it to the container. Its
     * remove icon takes the chip view and its list entry away. The list, not the views, is what
     * validate and the request read.
     */
    private void addChipsView(String text) {
        if (!TextUtils.isEmpty(text)) {
            View newView = LayoutInflater.from(getActivity()).inflate(R.layout.view_chip_text, null);
            TextView tvName = (TextView) newView.findViewById(R.id.tvName);
            ImageView imageView = (ImageView) newView.findViewById(R.id.ivRemove);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moLlTagItems.removeView(newView);
                    // Matching uses case-sensitive equals on the chip's text. Because insert
                    // rejects case-insensitive duplicates, at most one entry matches.
                    for (int i = 0; i < moTagArrayList.size(); i++) {
                        if (moTagArrayList.get(i).equals(((TextView) newView.findViewById(R.id.tvName)).getText().toString())) {
                            Log.i(TAG, "newView " + moTagArrayList.get(i));
                            moTagArrayList.remove(i);
                        }
                    }
                }
            });
            tvName.setText(text);
            // The list and the container are updated together, so each chip has one list entry.
            moTagArrayList.add(text);
            moLlTagItems.addView(newView);
        } else {
            Toast.makeText(getActivity(), "Enter some text", Toast.LENGTH_SHORT).show();
        }
    }

    // Add a tag row with a remove button
    public void onAddField(String txtTagName) {
        // Rows from the add_tag layout are added to the same container but never to
        // moTagArrayList. Tags added this way therefore count neither in validate nor in the
        // request.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.add_tag, null);
        TextView txtTag = (TextView) rowView.findViewById(R.id.txtTagName);
        txtTag.setText(txtTagName);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixels, so this is 5px above and below each row.
        layoutParams.setMargins(0, 5, 0, 5);
        rowView.setLayoutParams(layoutParams);

        // Holds only the latest row's TextView; each call overwrites it.
        moLlTagItems.setTag(txtTag);
        moLlTagItems.addView(rowView);
        Log.i(TAG, "get text = " + txtTag.getText().toString());
        ImageButton moBtnRemove = (ImageButton) rowView.findViewById(R.id.imgBtnRemoveTag);
        moBtnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Clicked");
                // Removes the remove button's direct parent view from the container.
                moLlTagItems.removeView((View) v.getParent());

                // Hides the container once its last child is gone.
                if (moLlTagItems.getChildCount() == 0) {
                    moLlTagItems.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Every check runs without an early return, so all failing fields show errors at once, and
     * focus ends on the last failing one. The five text answers must be 6 to 250 characters. For
     * example, "Tokyo" at 5 characters fails the minimum. The delivery answer must be 2 to 250
     * characters. The hashtag field is only checked through the tag list.
     */
    public boolean validate() {
        String lsMustGo = moEdtMustGO.getText().toString();
        String lsMustBuy = moEdtMustBUY.getText().toString();
        String lsCommoditiesBuy = moEdtCommoditiesBuy.getText().toString();
        String lsShareHere = moEdtShareHere.getText().toString();
        String lsShareItem = moEdtShareItem.getText().toString();
        String lsHashTag = moEdtHashTagItem.getText().toString();
        String lsHowDeliver = moEdtHowDeliverProduct.getText().toString();

        boolean isValid = true;

        // Errors are cleared first so fields that now pass lose stale messages.
        moEdtMustGO.setError(null);
        moEdtMustBUY.setError(null);
        moEdtCommoditiesBuy.setError(null);
        moEdtShareHere.setError(null);
        moEdtShareItem.setError(null);
        moEdtHashTagItem.setError(null);
        moEdtHowDeliverProduct.setError(null);

        if (TextUtils.isEmpty(lsMustGo)) {
            moEdtMustGO.setError(getString(R.string.required_field));
            moEdtMustGO.requestFocus();
            isValid = false;
        } else if (lsMustGo.length() < 6) {
            moEdtMustGO.setError(getString(R.string.required_minimum_field));
            moEdtMustGO.requestFocus();
            isValid = false;
        } else if (lsMustGo.length() > 250) {
            moEdtMustGO.setError(getString(R.string.required_maximum_field));
            moEdtMustGO.requestFocus();
            isValid = false;
        }

        if (TextUtils.isEmpty(lsMustBuy)) {
            moEdtMustBUY.setError(getString(R.string.required_field));
            moEdtMustBUY.requestFocus();
            isValid = false;
        } else if (lsMustBuy.length() < 6) {
            moEdtMustBUY.setError(getString(R.string.required_minimum_field));
            moEdtMustBUY.requestFocus();
            isValid = false;
        } else if (lsMustBuy.length() > 250) {
            moEdtMustBUY.setError(getString(R.string.required_maximum_field));
            moEdtMustBUY.requestFocus();
            isValid = false;
        }

        if (TextUtils.isEmpty(lsCommoditiesBuy)) {
            moEdtCommoditiesBuy.setError(getString(R.string.required_field));
            moEdtCommoditiesBuy.requestFocus();
            isValid = false;
        } else if (lsCommoditiesBuy.length() < 6) {
            moEdtCommoditiesBuy.setError(getString(R.string.required_minimum_field));
            moEdtCommoditiesBuy.requestFocus();
            isValid = false;
        } else if (lsCommoditiesBuy.length() > 250) {
            moEdtCommoditiesBuy.setError(getString(R.string.required_maximum_field));
            moEdtCommoditiesBuy.requestFocus();
            isValid = false;
        }

        if (TextUtils.isEmpty(lsShareHere)) {
            moEdtShareHere.setError(getString(R.string.required_field));
            moEdtShareHere.requestFocus();
            isValid = false;
        } else if (lsShareHere.length() < 6) {
            moEdtShareHere.setError(getString(R.string.required_minimum_field));
            moEdtShareHere.requestFocus();
            isValid = false;
        } else if (lsShareHere.length() > 250) {
            moEdtShareHere.setError(getString(R.string.required_maximum_field));
            moEdtShareHere.requestFocus();
            isValid = false;
        }

        if (TextUtils.isEmpty(lsShareItem)) {
            moEdtShareItem.requestFocus();
            moEdtShareItem.setError(getString(R.string.required_field));
            isValid = false;
        } else if (lsShareItem.length() < 6) {
            moEdtShareItem.setError(getString(R.string.required_minimum_field));
            moEdtShareItem.requestFocus();
            isValid = false;
        } else if (lsShareItem.length() > 250) {
            moEdtShareItem.setError(getString(R.string.required_maximum_field));
            moEdtShareItem.requestFocus();
            isValid = false;
        }

        if (TextUtils.isEmpty(lsHowDeliver)) {
            moEdtHowDeliverProduct.setError(getString(R.string.required_field));
            moEdtHowDeliverProduct.requestFocus();
            isValid = false;
        } else if (lsHowDeliver.length() < 2) {
            moEdtHowDeliverProduct.setError(getString(R.string.required_minimum_2_field));
            moEdtHowDeliverProduct.requestFocus();
            isValid = false;
        } else if (lsHowDeliver.length() > 250) {
            moEdtHowDeliverProduct.setError(getString(R.string.required_maximum_field));
            moEdtHowDeliverProduct.requestFocus();
            isValid = false;
        }

        // A tag typed but never inserted does not count; only the list matters.
        if (null == moTagArrayList || moTagArrayList.size() <= 0) {
            moEdtHashTagItem.setError(getString(R.string.required_field));
            moEdtHashTagItem.requestFocus();
            isValid = false;
        }

        return isValid;
    }

    /**
     * Creates the profile. The progress shown here is hidden in every post-execute branch, except
     * when the upload task is started. That task hides it when it finishes.
     */
    private class createTravelerProfileTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
        }

        @Override
        protected String doInBackground(String... params) {
            // isEdit is false, so no profile ID is put in the request.
            return Common.Post_Create_Traveler_Profile(getActivity(),
                    WebService.getReqestURL(getActivity(), WebService.METHODS.CREATETRAVELERPROFILE.toString()),
                    createTravelerProfileMapParam(false));
        }

        @Override
        protected void onPostExecute(String foResult) {
            // A detached fragment has no activity for dialogs, so only the progress is hidden.
            if (!isAdded()) {
                MainActivity.hideProgress();
                return;
            }
            Log.i(TAG, "onPostExecute foResult : " + foResult);

            if (foResult == null || TextUtils.isEmpty(foResult)) {
                //show alert error
                MainActivity.hideProgress();
                Common.errorDialog(getActivity(), getString(R.string.something_wrong));

            } else {
                Log.i(TAG, "onPostExecute Result not null");

                // The status code is read from SharedPreferenceManager, not from the body.
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Gson mGson = new Gson();

                CreateTravelerProfile loCreateStoryRes;
                // A body that is not valid JSON for CreateTravelerProfile shows the generic error.
                try {
                    loCreateStoryRes = mGson.fromJson(foResult, CreateTravelerProfile.class);
                } catch (JsonParseException e) {
                    MainActivity.hideProgress();
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    return;
                }

                if (loSharedPreferenceManager.getResponseCode() == 200) {

                    // Reset to 0 so a later request does not see this stale 200.
                    loSharedPreferenceManager.setResponseCode(0);
                    //Result is success
                    if (loCreateStoryRes.isSuccess()) {

                        // With stories to send, the upload task gets the new profile ID and the
                        // create message. The progress stays up until that upload finishes.
                        if (moTravelerStoryArray != null && moTravelerStoryArray.size() > 0) {

                            new uploadShoppingStoryTask(loCreateStoryRes.getData().getId(), loCreateStoryRes.getMessage()).execute();


                        } else {
                            //upload successfully
                            MainActivity.hideProgress();
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(loCreateStoryRes.getMessage())
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            int inCount = (((MainActivity) getActivity()).getSupportFragmentManager().getBackStackEntryCount());
                                            Log.i(TAG, "inCount inCount " + inCount);
                                            // Popping the first entry inclusively empties the
                                            // whole back stack. With 3 entries, all 3 are removed.
                                            if (inCount > 0) {
                                                FragmentManager.BackStackEntry entry = ((MainActivity) getActivity()).getSupportFragmentManager().getBackStackEntryAt(0);
                                                ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                            }
                                        }
                                    }).show();

                        }
                        // Runs as soon as the dialog is shown or the upload starts, not after OK.
                        // The tag list, chips and radios are left as they are.
                        clearEditText();
                    } else {

                        //Error came from server
                        MainActivity.hideProgress();
                        Common.errorDialog(getActivity(), loCreateStoryRes.getMessage());

                    }

                } else if (loSharedPreferenceManager.getResponseCode() == 404) {
                    //404 back response

                    MainActivity.hideProgress();
                    // For 404 and 400, the server's own message from the parsed body is shown.
                    loSharedPreferenceManager.setResponseCode(0);
                    Common.errorDialog(getActivity(), loCreateStoryRes.getMessage());

                } else if (loSharedPreferenceManager.getResponseCode() == 400) {
                    //400 back response

                    MainActivity.hideProgress();
                    loSharedPreferenceManager.setResponseCode(0);
                    Common.errorDialog(getActivity(), loCreateStoryRes.getMessage());

                } else {
                    //Unexcepted response from server
                    MainActivity.hideProgress();
                    // Any other status shows the generic error, and the stored code is not reset
                    // here.
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                }
            }
        }
    }

    /**
     * Runs only after a successful create that had stories. It shows no progress of its own,
     * because the create task's progress is still on screen.
     */
    private class uploadShoppingStoryTask extends AsyncTask<String, Integer, String> {
        int inProfileid;
        String lsMessage = "";

        public uploadShoppingStoryTask(int inId, String lsSuccessMsg) {
            inProfileid = inId;
            lsMessage = lsSuccessMsg;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Sends the new profile ID together with the indexed stories, captions and thumbnails.
            return Common.Post_Story_Traveler_Profile(getActivity(),
                    WebService.getReqestURL(getActivity(), WebService.METHODS.UPLOADSTORIES.toString()),
                    uploadStoryTravelerProfileMapParam(inProfileid));
        }

        @Override
        protected void onPostExecute(String foResult) {
            // An empty result or a non-200 status shows an error; otherwise the success dialog
            // is shown. When the create message is empty, a fixed text is used instead.
            MainActivity.hideProgress();
            // Progress is hidden before the isAdded check, so a detached fragment does not leave
            // it showing.
            if (!isAdded())
                return;
            SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
            // The code is read and reset before any check, so every path leaves it at 0.
            int inResponseCode = loSharedPreferenceManager.getResponseCode();
            loSharedPreferenceManager.setResponseCode(0);
            if (TextUtils.isEmpty(foResult) || inResponseCode != 200) {
                Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                return;
            }
            // On OK, pops the whole back stack, as the create task does.
            new AlertDialog.Builder(getActivity())
                    .setMessage(TextUtils.isEmpty(lsMessage) ? "Profile created successfully.":lsMessage)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            int inCount = (((MainActivity) getActivity()).getSupportFragmentManager().getBackStackEntryCount());
                            Log.i(TAG, "inCount inCount " + inCount);
                            if (inCount > 0) {
                                FragmentManager.BackStackEntry entry = ((MainActivity) getActivity()).getSupportFragmentManager().getBackStackEntryAt(0);
                                ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                            }
                        }
                    }).show();
        }
    }

    /**
     * Builds the request from the argument values plus the current field text. With isEdit true it
     * also adds profileID; create omits it.
     */
    private Map<String, String> createTravelerProfileMapParam(boolean isEdit) {
        String lsMustGo = moEdtMustGO.getText().toString();
        String lsMustBuy = moEdtMustBUY.getText().toString();
        String lsCommoditiesBuy = moEdtCommoditiesBuy.getText().toString();
        String lsShareHere = moEdtShareHere.getText().toString();
        String lsShareItem = moEdtShareItem.getText().toString();


        String lsHowDeliver = moEdtHowDeliverProduct.getText().toString();

        // Checked yes gives 1; no, or neither radio checked, gives 0.
        int inReceiptReg = rbReceiptYes.isChecked() ? 1 : 0;
        int inReFund = rbRefundYes.isChecked() ? 1 : 0;

        String lsTagWithComma = "";
        if (null != moTagArrayList && moTagArrayList.size() > 0) {

            // ["food", "tokyo"] becomes "food, tokyo". With no tags the value stays "".
            lsTagWithComma = TextUtils.join(", ", moTagArrayList);
            Log.i(TAG, "lsTagWithComma = " + lsTagWithComma);

        }

        Map<String, String> moReqParamMap = new HashMap<>();


        String strTagCaption = Constants.RequestParam.CreateTravelerProfileParam.TRAVELERCAPTION.toString();
        moReqParamMap.put(strTagCaption, TravelerCaption);


        String strShoppingCaption = Constants.RequestParam.CreateTravelerProfileParam.SHOPPINGCAPTION.toString();
        moReqParamMap.put(strShoppingCaption, ShoppingCaption);

        String strBannerImage = Constants.RequestParam.CreateTravelerProfileParam.BANNER_IMAGES.toString();
        moReqParamMap.put(strBannerImage, bannerImage);


        String strHome = Constants.RequestParam.CreateTravelerProfileParam.HOME.toString();
        moReqParamMap.put(strHome, home);

        String strDestination = Constants.RequestParam.CreateTravelerProfileParam.DESTINATION.toString();
        moReqParamMap.put(strDestination, destination);

        String strStartDate = Constants.RequestParam.CreateTravelerProfileParam.START_DATE.toString();
        // Only the dates are converted by the Common helper; the other argument values are sent as
        // received.
        moReqParamMap.put(strStartDate, Common.getDateTimeStringCreateTraveler(startDate));

        String strEndDate = Constants.RequestParam.CreateTravelerProfileParam.END_DATE.toString();
        moReqParamMap.put(strEndDate, Common.getDateTimeStringCreateTraveler(endDate));

        String strPreferredLanguage = Constants.RequestParam.CreateTravelerProfileParam.PREFERRED_LANGUAGE.toString();
        moReqParamMap.put(strPreferredLanguage, language);

        String strIntro = Constants.RequestParam.CreateTravelerProfileParam.INTRO.toString();
        moReqParamMap.put(strIntro, intro);

        String strMustGo = Constants.RequestParam.CreateTravelerProfileParam.MUST_GO.toString();
        moReqParamMap.put(strMustGo, lsMustGo);

        String strMustbuy = Constants.RequestParam.CreateTravelerProfileParam.MUST_BUY.toString();
        moReqParamMap.put(strMustbuy, lsMustBuy);

        String strCommoditiesBuy = Constants.RequestParam.CreateTravelerProfileParam.COMMODITIESBUY.toString();
        moReqParamMap.put(strCommoditiesBuy, lsCommoditiesBuy);

        String strShareHere = Constants.RequestParam.CreateTravelerProfileParam.SHAREHERE.toString();
        moReqParamMap.put(strShareHere, lsShareHere);

        String strShareItem = Constants.RequestParam.CreateTravelerProfileParam.SHAREITEM.toString();
        moReqParamMap.put(strShareItem, lsShareItem);

        String strHashItem = Constants.RequestParam.CreateTravelerProfileParam.HASHITEM.toString();
        moReqParamMap.put(strHashItem, lsTagWithComma);

        String strOrginReceipt = Constants.RequestParam.CreateTravelerProfileParam.ORIGINRECEIPT.toString();
        moReqParamMap.put(strOrginReceipt, String.valueOf(inReceiptReg));

        String strHowDeliver = Constants.RequestParam.CreateTravelerProfileParam.HOWDELIVERPRODUCT.toString();
        moReqParamMap.put(strHowDeliver, lsHowDeliver);

        String strRefund = Constants.RequestParam.CreateTravelerProfileParam.GETREFUND.toString();
        moReqParamMap.put(strRefund, String.valueOf(inReFund));

        String strMagicBox = Constants.RequestParam.CreateTravelerProfileParam.MAGICBOX.toString();
        // Sent with the same value as the receipt flag, so receipt yes sends 1 for both keys.
        moReqParamMap.put(strMagicBox, String.valueOf(inReceiptReg));
        // Only edits carry the profile ID.
        if (isEdit) {
            String lsKeyProfileId = Constants.RequestParam.CreateTravelerProfileParam.PROFILE_ID.toString();
            moReqParamMap.put(lsKeyProfileId, String.valueOf(profileID));
        }
        return moReqParamMap;
    }

    /**
     * Required by the PopoverView delegate interface; these callbacks do nothing here.
     */
    @Override
    public void popoverViewWillShow(PopoverView view) {

    }

    @Override
    public void popoverViewDidShow(PopoverView view) {

    }

    @Override
    public void popoverViewWillDismiss(PopoverView view) {

    }

    @Override
    public void popoverViewDidDismiss(PopoverView view) {

    }

    /**
     * Clears only the seven text fields. Radios, chips and moTagArrayList keep their state.
     */
    private void clearEditText() {

        moEdtMustGO.setText(null);
        moEdtMustBUY.setText(null);
        moEdtCommoditiesBuy.setText(null);
        moEdtShareHere.setText(null);
        moEdtShareItem.setText(null);
        moEdtHashTagItem.setText(null);
        moEdtHowDeliverProduct.setText(null);
    }

    /**
     * Updates an existing profile. The progress shown here is hidden at the very start of
     * onPostExecute, before any other check.
     */
    private class editTravelerProfileTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
        }

        @Override
        protected String doInBackground(String... params) {
            // isEdit is true, so profileID is added to the request.
            return Common.Update_Traveler_Profile(getActivity(),
                    WebService.getReqestURL(getActivity(), WebService.METHODS.UPDATETRAVELERPROFILE.toString()),
                    createTravelerProfileMapParam(true));


        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            Log.i(TAG, "onPostExecute foResult : " + foResult);

            if (foResult == null || TextUtils.isEmpty(foResult)) {
                //show alert error
                Common.errorDialog(getActivity(), getString(R.string.something_wrong));

            } else {

                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Gson mGson = new Gson();

                CreateTravelerProfile loCreateStoryRes = mGson.fromJson(foResult, CreateTravelerProfile.class);

                // On success, cached image files from the edit flow are deleted before the dialog
                // is shown.
                if (loSharedPreferenceManager.getResponseCode() == 200) {
                    loSharedPreferenceManager.setResponseCode(0);
                    //Result is success
                    if (loCreateStoryRes.isSuccess()) {

                        //upload successfully
                        int i = 0;

                        // This deletes Traveler0.jpg up to Traveler(n-1).jpg, where n is the
                        // number of traveller stories in the edited profile. For 2 stories, that
                        // is Traveler0.jpg and Traveler1.jpg. Without an edited profile (one the
                        // create screen made early) there are none.
                        while (moEditTravelerProfile != null && i < moEditTravelerProfile.getData().getTraveller_stories().size()) {
                            Common.deleteFile(Environment.getExternalStorageDirectory().getPath() + "/Traveler" + i + ".jpg");
                            i++;
                        }

                        i = 0;
                        // Same pattern for shopping images. For 3 shopping stories, Shopping0.jpg
                        // to Shopping2.jpg are deleted.
                        while (moEditTravelerProfile != null && i < moEditTravelerProfile.getData().getShopping_stories().size()) {
                            Common.deleteFile(Environment.getExternalStorageDirectory().getPath() + "/Shopping" + i + ".jpg");
                            i++;
                        }
                        // The banner file is deleted even when no edited profile was passed.
                        Common.deleteFile(Environment.getExternalStorageDirectory().getPath() + "/Banner.jpg");
                        new AlertDialog.Builder(getActivity())
                                .setMessage(loCreateStoryRes.getMessage())
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        int inCount = (((MainActivity) getActivity()).getSupportFragmentManager().getBackStackEntryCount());
                                        Log.i(TAG, "inCount inCount " + inCount);
                                        if (inCount > 0) {
                                            FragmentManager.BackStackEntry entry = ((MainActivity) getActivity()).getSupportFragmentManager().getBackStackEntryAt(0);
                                            ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                        }
                                    }
                                }).show();

                        // The fields are cleared while the dialog is still showing.
                        clearEditText();
                    } else {

                        //Error came from server
                        Common.errorDialog(getActivity(), loCreateStoryRes.getMessage());

                    }

                } else if (loSharedPreferenceManager.getResponseCode() == 404) {
                    //404 back response

                    loSharedPreferenceManager.setResponseCode(0);
                    // For 404 the server message is shown. There is no 400 branch here, so a 400
                    // falls through to the generic error and its code is not reset.
                    Common.errorDialog(getActivity(), loCreateStoryRes.getMessage());

                } else {
                    //Unexcepted response from server
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                }
            }
        }
    }

    /**
     * Builds the upload form. It holds the profile ID plus indexed keys from each story list. Two
     * stories give stories[0] and stories[1]; captions and thumbnails follow the same numbering,
     * each by its own list's size. It is only called after moTravelerStoryArray was found
     * non-empty, and it reads the caption and thumbnail lists without a null check.
     */
    private Map<String, String> uploadStoryTravelerProfileMapParam(int inCreateProfile) {


        Map<String, String> moReqParamMap = new HashMap<>();

        String strProfileId = Constants.RequestParam.CreateTravelerProfileParam.PROFILE_ID.toString();
        moReqParamMap.put(strProfileId, String.valueOf(inCreateProfile));


        for (int i = 0; i < moTravelerStoryArray.size(); i++) {
            moReqParamMap.put("stories["+i+"]", moTravelerStoryArray.get(i));
        }

        for (int i = 0; i < travelerStoryTxtArray.size(); i++) {
            moReqParamMap.put("caption["+i+"]", travelerStoryTxtArray.get(i));
        }

        for (int i = 0; i < travelerStoryThumbArray.size(); i++) {
            moReqParamMap.put("thumb["+i+"]", travelerStoryThumbArray.get(i));
        }

        return moReqParamMap;

    }
}
