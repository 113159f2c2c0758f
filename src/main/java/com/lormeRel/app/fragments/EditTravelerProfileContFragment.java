/*
 * Handles the second step of editing a traveler profile. It takes the first step's values from the
 * fragment arguments, prefills a form of trip details, tags and yes/no choices from a serialized
 * EditTravelerProfile, checks the input, and posts the whole profile to the update endpoint on a
 * background task. Each tag is kept twice, as a chip view in moLlTagItems and as a string in
 * moTagArrayList, and addChipsView and the chip's remove handler keep the two in step. On a
 * successful reply it starts a second task that uploads the story lists under the returned profile
 * id, shows the server message and, when OK is tapped, clears the whole back stack.
 */
package com.lormeRel.app.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.michael.easydialog.EasyDialog;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.model.CreateTravelerProfile;
import com.lormeRel.app.model.EditTravelerProfile;
import com.lormeRel.app.model.LocalCreateTravelerProfile;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Constants;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.PopoverView;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Serves as the tap listener for the magic box text, which opens an EasyDialog popover. It also
 * implements the PopoverView delegate, whose four callbacks do nothing here.
 */
public class EditTravelerProfileContFragment extends Fragment implements View.OnClickListener, PopoverView.PopoverViewDelegate {

    private static final String TAG = "EditTravelerProfileContFragment";
    View moView;
    /**
     * Values filled in from the fragment arguments. All except username, home and destination are
     * sent back unchanged by updateTravelerProfileMapParam, and none of them appears in this form.
     */
    String bannerImage, username, home, destination, homeCode, destinationCode, startDate,
            endDate, language, intro;
    EditText moEdtMustGO, moEdtMustBUY, moEdtCommoditiesBuy, moEdtShareHere, moEdtShareItem,
            moEdtHashTagItem,moEdtHowDeliverProduct;
    RadioButton rbReceiptYes, rbReceiptNo, rbRefundYes, rbRefundNo;

    /**
     * Story lists from the arguments. uploadStoryTravelerProfileMapParam sends each list as
     * indexed fields, and a non-empty moTravelerStoryArray is what starts that upload after a
     * successful update.
     */
    ArrayList<String> moTravelerStoryArray, travelerStoryThumbArray, travelerStoryTxtArray;
    String ShoppingCaption, TravelerCaption;
    String msShoppingStory = "Shopiing", msTravelerStory = "Traveler";
    EditTravelerProfile moEditTravelerProfile;
    LocalCreateTravelerProfile loLocalCreateTravelerProfile;
    Bitmap bmp;

    LinearLayout moLlTagItems;
    Button moBtnSubmit, moBtnInsert;

    /**
     * Stays -1 only when there are no arguments. Bundle.getInt returns 0 for a missing key, so
     * arguments without "itemID" send 0 as the profile id.
     */
    int inTravelerID = -1;
    /**
     * Holds the texts of the current chips in the order they were added. The insert button caps it
     * at 12, validate requires at least one entry, and updateTravelerProfileMapParam joins it into
     * the request.
     */
    ArrayList<String> moTagArrayList = new ArrayList<>();


    @Override
    public void onResume() {
        super.onResume();

        Toolbar toolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.edit_traveler_fragment));
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        moView = inflater.inflate(R.layout.fragment_create_traveler_profile_cont, container, false);

        // Without arguments every field stays null, inTravelerID stays -1 and the form starts
        // empty, because initializeComponent prefills only when moEditTravelerProfile is set.
        Bundle loBundle = getArguments();
        if (loBundle != null) {

            moTravelerStoryArray = loBundle.getStringArrayList("travelerStoryArray");
            travelerStoryThumbArray = loBundle.getStringArrayList("travelerStoryThumbArray");
            travelerStoryTxtArray = loBundle.getStringArrayList("travelerStoryTxtArray");

            bannerImage = loBundle.getString("bannerImage");
            TravelerCaption = loBundle.getString("TravelerCaption");
            ShoppingCaption = loBundle.getString("ShoppingCaption");
            username = loBundle.getString("username");
            home = loBundle.getString("home");
            destination = loBundle.getString("destination");
            homeCode = loBundle.getString("FromCountryCode");
            destinationCode = loBundle.getString("ToCountryCode");
            startDate = loBundle.getString("startDate");
            endDate = loBundle.getString("endDate");
            intro = loBundle.getString("intro");
            language = loBundle.getString("language");
            inTravelerID = loBundle.getInt("itemID");

            moEditTravelerProfile = (EditTravelerProfile) loBundle.getSerializable("EditTravelerProfile");
        }

        // Has to run after the arguments are read, because initializeComponent checks
        // moEditTravelerProfile to decide whether to prefill.
        initializeComponent(moView);

        return moView;
    }

    /**
     * Finds the views and wires their listeners, prefills the form from moEditTravelerProfile, and
     * builds the magic box link text. It is called once for each onCreateView, with the newly
     * inflated root view.
     */
    public void initializeComponent(final View moView) {

        moEdtMustGO = (EditText) moView.findViewById(R.id.edtMustGO);
        moEdtMustBUY = (EditText) moView.findViewById(R.id.edtMustBUY);
        moEdtCommoditiesBuy = (EditText) moView.findViewById(R.id.edtCommoditiesBuy);
        moEdtShareHere = (EditText) moView.findViewById(R.id.edtShareHere);
        moEdtShareItem = (EditText) moView.findViewById(R.id.edtShareItem);
        moEdtHashTagItem = (EditText) moView.findViewById(R.id.edtHashTagItem);
        moEdtHowDeliverProduct = (EditText) moView.findViewById(R.id.edtHowDeliverProduct);
        rbReceiptYes = (RadioButton) moView.findViewById(R.id.rbReceiptYes);
        rbReceiptNo = (RadioButton) moView.findViewById(R.id.rbReceiptNo);
        rbRefundYes = (RadioButton) moView.findViewById(R.id.rbRefundYes);
        rbRefundNo = (RadioButton) moView.findViewById(R.id.rbRefundNo);
        moBtnSubmit = (Button) moView.findViewById(R.id.btnSubmit);

        moBtnInsert = (Button) moView.findViewById(R.id.btnInsert);
        moLlTagItems = (LinearLayout) moView.findViewById(R.id.llTagItems);
        moLlTagItems.setVisibility(View.VISIBLE);

        moBtnInsert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText foEdtHashTagItem = (EditText) moView.findViewById(R.id.edtHashTagItem);

                foEdtHashTagItem.setError(null);

                // Empty input sets the required error and adds nothing. Non-empty input becomes
                // one chip exactly as typed, so commas in it are not split into separate tags.
                if (!TextUtils.isEmpty(foEdtHashTagItem.getText().toString())) {

                    Log.i(TAG, "moLlTagItems :: " + moLlTagItems.getChildCount());
                    if (moTagArrayList == null) {
                        moLlTagItems.setVisibility(View.VISIBLE);
                        addChipsView(foEdtHashTagItem.getText().toString());
                        foEdtHashTagItem.setText("");
                    } else if (moTagArrayList.size() < 12) {
                        moLlTagItems.setVisibility(View.VISIBLE);
                        addChipsView(foEdtHashTagItem.getText().toString());
                        foEdtHashTagItem.setText("");
                    } else {
                        foEdtHashTagItem.setError("You can not add more than 12 tag.");
                        foEdtHashTagItem.requestFocus();
                    }

                } else {
                    foEdtHashTagItem.setError(getString(R.string.required_field));
                    foEdtHashTagItem.requestFocus();
                }
            }
        });


        final ScrollView foScrollView = (ScrollView) moView.findViewById(R.id.scrl);

        moView.findViewById(R.id.btnTopScroll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button is hidden after the jump because the view is then at the top.
                foScrollView.fullScroll(ScrollView.FOCUS_UP);

                moView.findViewById(R.id.btnTopScroll).setVisibility(View.GONE);
            }
        });


        // Shows the scroll-to-top button while the finger moves up and the content scrolls down,
        // and hides it while the finger moves down. y1 holds the Y of the previous move event: y1
        // = 500 and y0 = 480 give 20 > 0, so the button is shown. On the very first move y1 is
        // still 0, so the difference is negative and the button is hidden. y1 is not reset between
        // gestures, so the first move of a new gesture is compared with the last Y of the gesture
        // before it.
        foScrollView.setOnTouchListener(new View.OnTouchListener() {
            float y0 = 0;
            float y1 = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // show the scroll-to-top button while scrolling down, hide it while scrolling up
                    y0 = event.getY();

                    if (y1 - y0 > 0) {
                        Log.i("Y", "+");

                        moView.findViewById(R.id.btnTopScroll).setVisibility(View.VISIBLE);

                    } else if (y1 - y0 < 0) {
                        Log.i("Y", "-");

                        moView.findViewById(R.id.btnTopScroll).setVisibility(View.GONE);

                    }
                    y1 = event.getY();

                }
                // Returning false leaves the event to the ScrollView, so scrolling still works.
                return false;
            }
        });

        // Prefill needs getData() and getTags() to be non-null. Each tag goes through
        // addChipsView, so the prefilled tags also fill moTagArrayList.
        if (moEditTravelerProfile != null) {
            moEdtMustGO.setText(moEditTravelerProfile.getData().getMust_go_places());
            moEdtMustBUY.setText(moEditTravelerProfile.getData().getMust_buy_brands());
            moEdtCommoditiesBuy.setText(moEditTravelerProfile.getData().getCommodities());
            moEdtShareHere.setText(moEditTravelerProfile.getData().getItinerary());
            moEdtShareItem.setText(moEditTravelerProfile.getData().getItems_i_buy());
            for (int i = 0; i < moEditTravelerProfile.getData().getTags().size(); i++) {
                moLlTagItems.setVisibility(View.VISIBLE);
                addChipsView(moEditTravelerProfile.getData().getTags().get(i).getName().getEn());
            }
            moEdtHowDeliverProduct.setText(moEditTravelerProfile.getData().getDelivery_method());
            // Only a value of exactly 1 selects yes. Any other value selects no, and the magic box
            // image visibility follows that choice.
            if (moEditTravelerProfile.getData().getMagicbox() == 1) {
                rbReceiptYes.setChecked(true);
                moView.findViewById(R.id.imgMagicBox).setVisibility(View.VISIBLE);
            } else {
                rbReceiptNo.setChecked(true);
                moView.findViewById(R.id.imgMagicBox).setVisibility(View.GONE);
            }
            if (moEditTravelerProfile.getData().getFull_refund() == 1) {
                rbRefundYes.setChecked(true);
            } else {
                rbRefundNo.setChecked(true);
            }

        }
        // These two listeners keep the magic box image in line with the receipt choice whenever
        // the user taps a radio button.
        rbReceiptYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moView.findViewById(R.id.imgMagicBox).setVisibility(View.VISIBLE);
            }
        });

        rbReceiptNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moView.findViewById(R.id.imgMagicBox).setVisibility(View.GONE);
            }
        });

        moBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is hidden before validating. A failed validation stops here, with
                // the errors shown on the fields and no request sent. With no connection, only the
                // network error is shown and the task is not started.
                Common.hidesoftkeyboard(getActivity(), moEdtHowDeliverProduct.getWindowToken());
                if (!validate()) return;

                if (Common.isInternetAvailable(getActivity())) {
                    new editTravelerProfileTask().execute();
                } else {
                    Common.networkError(getActivity());
                }
            }
        });


        TextView txtViewMagicBox = (TextView) moView.findViewById(R.id.txtMagicBox);

        // The link covers the tail of the magic_box string, from length − 17 up to length − 1
        // (exclusive). For a 40-character string the span covers characters 23 to 38, which is
        // sixteen characters, and the last character stays unstyled. The string needs at least 17
        // characters, because a shorter one gives a negative start, which setSpan rejects.
        int iIndexLast = 17;

        SpannableString ss = new SpannableString(getString(R.string.magic_box));

        int iStart = ss.length() - iIndexLast;
        int iEnd = ss.length() - 1;

        ss.setSpan(new MyClickableSpan(), iStart, iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtViewMagicBox.setText(ss);
        // LinkMovementMethod lets the span react to touch. The span's own onClick is empty, so the
        // popover comes from the fragment's onClick registered on the next line.
        txtViewMagicBox.setMovementMethod(LinkMovementMethod.getInstance());
        txtViewMagicBox.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        RelativeLayout rootLayout = (RelativeLayout) moView.findViewById(R.id.rootLayout);
        TextView foLoginText = (TextView) moView.findViewById(R.id.txtMagicBox);

        LayoutInflater inflater = getLayoutInflater();
        View popoverView = inflater.inflate(R.layout.popover_showed_view, null);

        new EasyDialog(getActivity())
                .setLayout(popoverView)
                .setBackgroundColor(getActivity().getResources().getColor(R.color.magic_box))
                .setLocationByAttachedView(foLoginText)
                .setGravity(EasyDialog.GRAVITY_TOP)
                .setAnimationTranslationShow(EasyDialog.DIRECTION_X, 1000, -600f, 100f, -50f, 50f, 0f)
                .setAnimationAlphaShow(1000, 0.3f, 1.0f)
                .setAnimationTranslationDismiss(EasyDialog.DIRECTION_X, 500, -50f, 800f)
                .setAnimationAlphaDismiss(500, 1.0f, 0.0f)
                .setTouchOutsideDismiss(true)
                .setMatchParent(true)
                .setMarginLeftAndRight(24, 24)
                .setOutsideColor(getActivity().getResources().getColor(R.color.transparent_gray))
                .show();
    }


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
     * Empty text is ignored. Otherwise it inflates one chip, appends the text to moTagArrayList
     * and the chip to moLlTagItems, so the list and the layout grow together. Duplicates are not
     * filtered, so the same tag can appear twice.
     */
    private void addChipsView(String text) {
        if (!TextUtils.isEmpty(text)) {
            //inflate chip
            final View newView = LayoutInflater.from(getActivity()).inflate(R.layout.view_chip_text, null);
            final TextView nameText = (TextView) newView.findViewById(R.id.tvName);

            ImageView removeImage = (ImageView) newView.findViewById(R.id.ivRemove);

            removeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the chip view, then removes the first list entry whose text equals
                    // the chip's text. With duplicate tags one entry is removed per chip, so the
                    // list size still matches the chip count.
                    moLlTagItems.removeView(newView);

                    for (int i = 0; i < moTagArrayList.size(); i++) {
                        if (moTagArrayList.get(i).equals(((TextView) newView.findViewById(R.id.tvName)).getText().toString())) {
                            Log.i(TAG, "newView " + moTagArrayList.get(i));
                            moTagArrayList.remove(i);
                            break;
                        }
                    }
                }
            });
            //binding elements
            nameText.setText(text);
            moTagArrayList.add(text);
            moLlTagItems.addView(newView);
        }
    }

    /**
     * Joins the text of every child of moLlTagItems with commas and only logs the result. Nothing
     * is returned or stored.
     */
    public void getText() {

        StringBuilder sb = new StringBuilder();

        Log.i(TAG, "moLlTagItems.getChildCount() = " + moLlTagItems.getChildCount());

        for (int i = 0; i < moLlTagItems.getChildCount(); i++) {
            sb.append(((TextView) moLlTagItems.getChildAt(i)).getText().toString());
            if (i != moLlTagItems.getChildCount() - 1)
                sb.append(",");
        }

        Log.i(TAG, "got all text = " + sb.toString());

    }

    /**
     * Checks every field without stopping at the first failure, so all errors show at once. Each
     * text field must have 6 to 250 characters inclusive: 5 characters get the minimum error, 250
     * pass, and 251 get the maximum error. The tag check only needs at least one chip, so text
     * typed but not inserted does not count. Returns true only when no check failed.
     */
    public boolean validate() {

        boolean cancel = false;

        String lsMustGO = moEdtMustGO.getText().toString();
        String lsMustBUY = moEdtMustBUY.getText().toString();
        String lsCommoditiesBuy = moEdtCommoditiesBuy.getText().toString();
        String lsShareHere = moEdtShareHere.getText().toString();
        String lsShareItem = moEdtShareItem.getText().toString();
        moEdtHashTagItem.getText().toString();
        String lsHowDeliverProduct = moEdtHowDeliverProduct.getText().toString();

        //Reset errors.
        moEdtMustGO.setError(null);
        moEdtMustBUY.setError(null);
        moEdtCommoditiesBuy.setError(null);
        moEdtShareHere.setError(null);
        moEdtShareItem.setError(null);
        moEdtHashTagItem.setError(null);
        moEdtHowDeliverProduct.setError(null);


        // must go places
        if (TextUtils.isEmpty(lsMustGO)) {
            moEdtMustGO.setError(getString(R.string.required_field));
            cancel = true;
        } else if (lsMustGO.length() < 6) {
            moEdtMustGO.setError(getString(R.string.required_minimum_field));
            cancel = true;
        } else if (lsMustGO.length() > 250) {
            moEdtMustGO.setError(getString(R.string.required_maximum_field));
            cancel = true;
        }

        // must buy brands
        if (TextUtils.isEmpty(lsMustBUY)) {
            moEdtMustBUY.setError(getString(R.string.required_field));
            cancel = true;
        } else if (lsMustBUY.length() < 6) {
            moEdtMustBUY.setError(getString(R.string.required_minimum_field));
            cancel = true;
        } else if (lsMustBUY.length() > 250) {
            moEdtMustBUY.setError(getString(R.string.required_maximum_field));
            cancel = true;
        }

        // commodities
        if (TextUtils.isEmpty(lsCommoditiesBuy)) {
            moEdtCommoditiesBuy.setError(getString(R.string.required_field));
            cancel = true;
        } else if (lsCommoditiesBuy.length() < 6) {
            moEdtCommoditiesBuy.setError(getString(R.string.required_minimum_field));
            cancel = true;
        } else if (lsCommoditiesBuy.length() > 250) {
            moEdtCommoditiesBuy.setError(getString(R.string.required_maximum_field));
            cancel = true;
        }

        // itinerary
        if (TextUtils.isEmpty(lsShareHere)) {
            moEdtShareHere.setError(getString(R.string.required_field));
            cancel = true;
        } else if (lsShareHere.length() < 6) {
            moEdtShareHere.setError(getString(R.string.required_minimum_field));
            cancel = true;
        } else if (lsShareHere.length() > 250) {
            moEdtShareHere.setError(getString(R.string.required_maximum_field));
            cancel = true;
        }

        // items
        if (TextUtils.isEmpty(lsShareItem)) {
            moEdtShareItem.setError(getString(R.string.required_field));
            cancel = true;
        } else if (lsShareItem.length() < 6) {
            moEdtShareItem.setError(getString(R.string.required_minimum_field));
            cancel = true;
        } else if (lsShareItem.length() > 250) {
            moEdtShareItem.setError(getString(R.string.required_maximum_field));
            cancel = true;
        }

        // tags
        if (moTagArrayList.isEmpty()) {
            moEdtHashTagItem.setError(getString(R.string.required_field));
            cancel = true;
        }

        // delivery method
        if (TextUtils.isEmpty(lsHowDeliverProduct)) {
            moEdtHowDeliverProduct.setError(getString(R.string.required_field));
            cancel = true;
        } else if (lsHowDeliverProduct.length() < 6) {
            moEdtHowDeliverProduct.setError(getString(R.string.required_minimum_field));
            cancel = true;
        } else if (lsHowDeliverProduct.length() > 250) {
            moEdtHowDeliverProduct.setError(getString(R.string.required_maximum_field));
            cancel = true;
        }

        return !cancel;
    }

    /**
     * Called from editTravelerProfileTask.doInBackground. It combines the current form with the
     * values from the arguments. ORIGINRECEIPT and MAGICBOX both come from the receipt radio
     * button. Tags are joined with comma and space, so ["food","bags"] gives "food, bags", and an
     * empty list sends "". The start and end dates go through
     * Common.getDateTimeStringCreateTraveler first.
     */
    private Map<String, String> updateTravelerProfileMapParam() {

        String lsMustGO = moEdtMustGO.getText().toString();
        String lsMustBUY = moEdtMustBUY.getText().toString();
        String lsCommoditiesBuy = moEdtCommoditiesBuy.getText().toString();
        String lsShareHere = moEdtShareHere.getText().toString();
        String lsShareItem = moEdtShareItem.getText().toString();
        moEdtHashTagItem.getText().toString();
        String lsHowDeliverProduct = moEdtHowDeliverProduct.getText().toString();

        int inOriginReceipt = rbReceiptYes.isChecked() ? 1 : 0;
        int inGetRefund = rbRefundYes.isChecked() ? 1 : 0;

        String lsTagWithComma = "";

        if (moTagArrayList != null && moTagArrayList.size() > 0) {

            lsTagWithComma = TextUtils.join(", ", moTagArrayList);

            Log.i(TAG, "lsTagWithComma = " + lsTagWithComma);
        }


        Map<String, String> loParamMap = new HashMap<>();

        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.TRAVELER_PROFILE_ID.toString(), inTravelerID + "");
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.TRAVELERCAPTION.toString(), TravelerCaption);
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.SHOPPINGCAPTION.toString(), ShoppingCaption);
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.BANNER_IMAGES.toString(), bannerImage);
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.HOME.toString(), homeCode);
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.DESTINATION.toString(), destinationCode);
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.START_DATE.toString(), Common.getDateTimeStringCreateTraveler(startDate));
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.END_DATE.toString(), Common.getDateTimeStringCreateTraveler(endDate));
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.PREFERRED_LANGUAGE.toString(), language);
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.INTRO.toString(), intro);
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.MUST_GO.toString(), lsMustGO);
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.MUST_BUY.toString(), lsMustBUY);
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.COMMODITIESBUY.toString(), lsCommoditiesBuy);
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.SHAREHERE.toString(), lsShareHere);
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.SHAREITEM.toString(), lsShareItem);
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.HASHITEM.toString(), lsTagWithComma);
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.ORIGINRECEIPT.toString(), String.valueOf(inOriginReceipt));
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.HOWDELIVERPRODUCT.toString(), lsHowDeliverProduct);
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.GETREFUND.toString(), String.valueOf(inGetRefund));
        loParamMap.put(Constants.RequestParam.CreateTravelerProfileParam.MAGICBOX.toString(), String.valueOf(inOriginReceipt));

        return loParamMap;
    }

    /**
     * Empties the text fields after a successful update. The tag chips, moTagArrayList and the
     * radio choices stay as they are.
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
     * The first pair is the profile id. After it come stories[i], caption[j] and thumb[k] for each
     * entry of the three lists, each loop bounded by its own list, so two stories and one caption
     * send stories[0], stories[1] and caption[0]. All three lists must be non-null, but only
     * moTravelerStoryArray is checked before this task starts.
     */
    private List<NameValuePair> uploadStoryTravelerProfileMapParam(int profileId) {

        // Build the data to post to the server
        final List<NameValuePair> loParamList = new ArrayList<>(1);
        loParamList.add(new BasicNameValuePair(Constants.RequestParam.CreateTravelerProfileParam.PROFILE_ID.toString(), String.valueOf(profileId)));

        //set list of stories to upload
        for (int i = 0; i < moTravelerStoryArray.size(); i++) {
            loParamList.add(new BasicNameValuePair("stories[" + i + "]", moTravelerStoryArray.get(i)));
        }

        //set list of caption to upload
        for (int j = 0; j < travelerStoryTxtArray.size(); j++) {
            loParamList.add(new BasicNameValuePair("caption[" + j + "]", travelerStoryTxtArray.get(j)));
        }

        //set list of thumbs to upload
        for (int k = 0; k < travelerStoryThumbArray.size(); k++) {
            loParamList.add(new BasicNameValuePair("thumb[" + k + "]", travelerStoryThumbArray.get(k)));
        }

        return loParamList;
    }

    /**
     * Only styles the link text blue and underlined. Its onClick does nothing.
     */
    private class MyClickableSpan extends ClickableSpan {

        @Override
        public void onClick(View v) {
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ContextCompat.getColor(getActivity(), R.color.blue));
            ds.setUnderlineText(true);
        }

    }

    /**
     * Posts the story lists to the UPLOADSTORIES endpoint for the profile id given to the
     * constructor. onPostExecute only checks that the fragment is still attached and does nothing
     * with the reply.
     */
    private class uploadShoppingStoryTask extends AsyncTask<String, Integer, String> {

        int inProfileid;

        public uploadShoppingStoryTask(int profileid) {
            inProfileid = profileid;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(final String... args) {

            return Common.getResponse(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.UPLOADSTORIES.toString()), uploadStoryTravelerProfileMapParam(inProfileid));

        }

        @Override
        protected void onPostExecute(final String foResult) {
            if (!isAdded())
                return;

        }
    }

    /**
     * Shows the app-wide progress indicator, posts the update map built on the background thread,
     * then acts on the reply and the stored status code.
     */
    private class editTravelerProfileTask extends AsyncTask<String, Integer, String> {

        ProgressDialog loProgress;
        private ArrayList<String> laTravelerStoryImgArray = new ArrayList<>();
        private ArrayList<String> laShoppingStoryImgArray = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
        }

        @Override
        protected String doInBackground(final String... args) {

            return Common.Update_Traveler_Profile(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.UPDATETRAVELERPROFILE.toString()), updateTravelerProfileMapParam());

        }

        @Override
        protected void onPostExecute(final String foResult) {

            // The progress indicator is hidden before the isAdded check, so it is dismissed even
            // when the fragment was detached during the request.
            MainActivity.hideProgress();
            if (!isAdded())
                return;

            Log.i(TAG, "onPostExecute foResult : " + foResult);

            if (foResult != null && !TextUtils.isEmpty(foResult)) {

                SharedPreferenceManager loSharedPref = new SharedPreferenceManager(getActivity());

                CreateTravelerProfile loCreateTravelerProfile;
                try {
                    // The reply is parsed before the status check so that the 404 branch can show
                    // the server's message. An unparsable reply shows the generic error and stops.
                    loCreateTravelerProfile = new Gson().fromJson(foResult, CreateTravelerProfile.class);
                } catch (JsonSyntaxException e) {
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    return;
                }

                // The status code is read from SharedPreferenceManager. It is reset to 0 after a
                // 200 or 404, so a later read does not see this request's code. Any other code is
                // left as it is, and the generic error is shown.
                if (loSharedPref.getResponseCode() == 200) {

                    loSharedPref.setResponseCode(0);


                    if (loCreateTravelerProfile.isSuccess()) {

                        // The upload runs only when there is at least one story, using the id from
                        // the reply. It runs on its own, and the dialog below is shown without
                        // waiting for it.
                        if (moTravelerStoryArray != null && moTravelerStoryArray.size() > 0) {
                            new uploadShoppingStoryTask(loCreateTravelerProfile.getData().getId()).execute();
                        }


                        AlertDialog loAlertDialog = new AlertDialog.Builder(getActivity())
                                .setMessage(loCreateTravelerProfile.getMessage())
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        int inCount = ((MainActivity) getActivity()).getSupportFragmentManager().getBackStackEntryCount();

                                        Log.i(TAG, "inCount inCount " + inCount);

                                        // Pops back to the first back-stack entry inclusive, which
                                        // removes every entry; with a count of 3, all three are
                                        // popped. With a count of 0 nothing is popped.
                                        if (inCount > 0) {
                                            ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack(((MainActivity) getActivity()).getSupportFragmentManager().getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        }

                                    }
                                })
                                .show();

                        // The fields are cleared as soon as the dialog is shown, before OK is
                        // tapped.
                        clearEditText();


                    } else {

                        // The server answered 200 but reported failure, so its own message is
                        // shown.
                        Common.errorDialog(getActivity(), loCreateTravelerProfile.getMessage());
                    }


                } else if (loSharedPref.getResponseCode() == 404) {

                    loSharedPref.setResponseCode(0);

                    Common.errorDialog(getActivity(), loCreateTravelerProfile.getMessage());

                } else {
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));

                }

            } else {
                Common.errorDialog(getActivity(), getString(R.string.something_wrong));

            }
        }
    }
}
