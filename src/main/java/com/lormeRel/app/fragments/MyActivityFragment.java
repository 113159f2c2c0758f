/*
 * Fetches the signed-in user's activity from the web service in a background task and fills the
 * detail views from the first returned item. Its images and their descriptions go into two
 * parallel lists that drive a ViewPager slider with a row of position dots. A Timer posts a
 * Runnable through a main-thread Handler every three seconds to advance the slider, and onDestroy
 * stops both. The request outcome is read from a response code kept in SharedPreferenceManager,
 * which is reset to 0 after it is handled. A floating button scrolls back to the top and is shown
 * or hidden by the direction of finger movement.
 */
package com.lormeRel.app.fragments;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.adapters.ImageTextSliderPagerTravelerAdapter;
import com.lormeRel.app.model.MyActivity;
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/*
* This  Fragment view used to   to display own activity
*/

public class MyActivityFragment extends Fragment {
    String TAG = "MyActivityFragment";
    View moView;
    TextView moTxtCountryName, moTxtCategory, moTxtTitle, moTxtDescription, moTxtPrice, moTxtView,
            moTxtName, moTxtWebsite, moTxtEmail, moTxtTelephone, moTxtLocation, moTxtStartDate,
            moTxtEndDate;
    ImageView moImgLogo, moImgCovor;
    int miItemID;
    /**
     * Parsed server response. It is assigned only in onPostExecute and is null until the request
     * succeeds.
     */
    MyActivity loMyActivity;

    //Travel activity story change images
    Handler traveler_image_story_handler;
    /**
     * Advances the slider by one page and wraps to the start. It runs on the main thread because
     * it is posted through the Handler.
     */
    private Runnable traveler_image_story_runnable;
    private ViewPager vp_travel_story_slider;
    /**
     * Parallel to slider_travel_story_Text_list: index j holds the image URL whose description is
     * at index j in the other list. Both are filled together in one loop.
     */
    ArrayList<String> slider_travel_story_image_list;
    ArrayList<String> slider_travel_story_Text_list;

    //Travel activity story change images its show at here
    ImageTextSliderPagerTravelerAdapter sliderPagerAdapter;
    private LinearLayout ll_travel_story_dots;
    private ImageView[] dots_travel_story_;
    /**
     * TimerTask runs on the Timer's own thread, so it posts to the Handler instead of touching the
     * ViewPager directly.
     */
    Timer moTimer_traveler_image_story;
    /**
     * Tracks the page the auto-advance last moved to. Only the runnable updates it, so a manual
     * swipe does not change where the next automatic step goes.
     */
    int page_position_travel_story = 0;
    RelativeLayout moItem_wrapper_layout;
    boolean isCallAPI, isShowContactButton;

    @Override
    public void onResume() {
        super.onResume();
        // The back arrow pops this fragment off the back stack, returning to whatever screen added
        // it.
        Toolbar toolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.things_my_activity));
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    public MyActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        moView = inflater.inflate(R.layout.fragment_my_activity, container, false);
        // moView must be assigned before init runs, because init looks up the slider and scroll
        // button through moView rather than its parameter.
        init(moView);
        return moView;
    }

    private void init(View view) {
        moTxtCountryName = view.findViewById(R.id.txtCountryName);
        moTxtCategory = view.findViewById(R.id.txtCategory);
        moTxtTitle = view.findViewById(R.id.txtTitle);
        moTxtDescription = view.findViewById(R.id.txtDescription);
        moTxtPrice = view.findViewById(R.id.txtPrice);
        moTxtView = view.findViewById(R.id.txtView);
        moTxtName = view.findViewById(R.id.txtName);
        moTxtWebsite = view.findViewById(R.id.txtWebsite);
        moTxtEmail = view.findViewById(R.id.txtEmail);
        moTxtTelephone = view.findViewById(R.id.txtTelephone);
        moTxtLocation = view.findViewById(R.id.txtLocation);
        moTxtStartDate = view.findViewById(R.id.txtStartDate);
        moTxtEndDate = view.findViewById(R.id.txtEndDate);

        moImgLogo = view.findViewById(R.id.imgLogo);
        moImgCovor = view.findViewById(R.id.imgCovor);
        moItem_wrapper_layout = view.findViewById(R.id.item_wrapper_layout);

        //Call MyActivity api For show activity
        if (Common.isInternetAvailable(getActivity())) {
            // The task starts before the slider lists below are created. onPostExecute is queued
            // on the main thread and cannot run until init returns, so the lists exist by the time
            // it fills them.
            new getMyActivityTask().execute();
        } else {
            // With no connection nothing is requested, and the detail views and slider stay empty.
            Common.networkError(getActivity());
        }

        vp_travel_story_slider = moView.findViewById(R.id.vp_traveler_story_slider);
        ll_travel_story_dots = moView.findViewById(R.id.ll_travel_story_dots);

        //Create image and description list
        slider_travel_story_image_list = new ArrayList<>();
        slider_travel_story_Text_list = new ArrayList<>();

        //When scroll down arrow will be display and on click on arrow comes at the top
        final ScrollView scrollView = view.findViewById(R.id.scrl);
        view.findViewById(R.id.btnTopScroll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                moView.findViewById(R.id.btnTopScroll).setVisibility(View.GONE);
            }
        });
        // Shows the scroll-to-top button while the finger moves upward, which scrolls content
        // down, and hides it while the finger moves downward.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            float y0 = 0f; //Current Y coordinate
            float y1 = 0f; //Previous Y coordinate

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    y0 = event.getY();
                    // Example: previous y1 = 500 and current y0 = 480 gives 20 > 0, so the button
                    // appears. On the first move y1 is still 0, so the difference is negative and
                    // the button is hidden.
                    if (y1 - y0 > 0) {
                        Log.i("Y", "+");
                        moView.findViewById(R.id.btnTopScroll).setVisibility(View.VISIBLE);
                    } else if (y1 - y0 < 0) {
                        Log.i("Y", "-");
                        moView.findViewById(R.id.btnTopScroll).setVisibility(View.GONE);
                    }
                    y1 = event.getY();
                }
                // Returning false leaves the event unconsumed, so the ScrollView still performs
                // its normal scrolling. Returning true would block scrolling.
                return false; // return is important...
            }
        });
    }

    /**
     * Replaces the main content container and adds the transaction to the back stack, so Back
     * returns to this screen.
     */
    public void startFragment(Fragment fragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    //getMyActivityTask data
    private class getMyActivityTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");
        }

        protected String doInBackground(String... args) {
            String foResult;

            // Runs on the worker thread. Any arguments passed to execute are ignored.
            foResult = Common.GET(getActivity(), WebService.getReqestURL(getActivity(),
                    WebService.METHODS.MYACTIVITY.toString()));

            return foResult;
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            // The fragment may have been detached while the request ran. The progress indicator is
            // hidden first so it never stays on screen, and then all UI work is skipped.
            if (getActivity() == null) return;
            // A null or empty body shows no error dialog and leaves the screen empty.
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "get onPostExecute foResult : " + foResult);
                Gson gson = new Gson();
                loMyActivity = gson.fromJson(foResult, MyActivity.class);
                if (loMyActivity != null) {
                    // The status of the last request is read from shared preferences, not from the
                    // body. It is reset to 0 so a stale code is not mistaken for the next
                    // request's result.
                    if (sharedPreferenceManager.getResponseCode() == 200) {
                        sharedPreferenceManager.setResponseCode(0);
                        // Only the first item in the data list is displayed, even if several are
                        // returned.
                        if (loMyActivity.getData().size() > 0) {
                            moItem_wrapper_layout.setVisibility(View.VISIBLE);
                            // An empty URL is replaced with "0" because Picasso rejects an empty
                            // path with an exception. A non-empty invalid path instead fails to
                            // load and shows the error drawable.
                            String imgURL = TextUtils.isEmpty(loMyActivity.getData().get(0).getCover_image()) ? "0" :
                                    loMyActivity.getData().get(0).getCover_image();
                            Picasso.with(getActivity()).load(imgURL).placeholder(R.mipmap.ic_launcher).fit().centerCrop().error(R.mipmap.ic_launcher).into(moImgCovor);
                            String imgLogoURL = TextUtils.isEmpty(loMyActivity.getData().get(0).getUser().getImage()) ? "0" :
                                    loMyActivity.getData().get(0).getUser().getImage();
                            Picasso.with(getActivity()).load(imgLogoURL).placeholder(R.mipmap.ic_launcher).transform(new CircleTransform()).error(R.mipmap.ic_launcher).into(moImgLogo);
                            moTxtCountryName.setText(Common.getSpecificCountry(getActivity(), loMyActivity.getData().get(0).getCountry_id() + ""));
                            moTxtCategory.setText(loMyActivity.getData().get(0).getCategory());
                            moTxtTitle.setText(loMyActivity.getData().get(0).getTitle());
                            moTxtDescription.setText(loMyActivity.getData().get(0).getDescription());
                            // Concatenating with "" turns the number into a String. An int passed
                            // to setText would be looked up as a string resource ID.
                            moTxtPrice.setText(loMyActivity.getData().get(0).getPrice() + "");
                            moTxtView.setText(loMyActivity.getData().get(0).getViews_count() + "");
                            moTxtName.setText(loMyActivity.getData().get(0).getUser().getName());
                            moTxtWebsite.setText(loMyActivity.getData().get(0).getWebsite());
                            moTxtEmail.setText(loMyActivity.getData().get(0).getUser().getEmail());
                            moTxtTelephone.setText(loMyActivity.getData().get(0).getUser().getContact_number());
                            moTxtLocation.setText(loMyActivity.getData().get(0).getLocation());
                            moTxtStartDate.setText(loMyActivity.getData().get(0).getStart_date());
                            moTxtEndDate.setText(loMyActivity.getData().get(0).getEnd_date());

                            //get All Travel story Images from api
                            if (loMyActivity.getData().get(0).getImages().size() > 0) {
                                // Copies each image URL and its description in the same order,
                                // keeping the two lists index-aligned for the adapter.
                                for (int j = 0; j < loMyActivity.getData().get(0).getImages().size(); j++) {
                                    Log.i(TAG, "loMyActivity  : " + loMyActivity.getData().get(0).getImages().get(j).getImage());
                                    slider_travel_story_image_list.add(loMyActivity.getData().get(0).getImages().get(j).getImage());
                                    slider_travel_story_Text_list.add(loMyActivity.getData().get(0).getImages().get(j).getDescription());

                                }
                            }
                            // Created here on the main thread, so everything posted to it runs
                            // where views may be changed.
                            traveler_image_story_handler = new Handler();
                            // A static placeholder image is shown when there are no slider images,
                            // and hidden otherwise.
                            if (slider_travel_story_image_list.size() <= 0) {
                                moView.findViewById(R.id.im_slider).setVisibility(View.VISIBLE);
                            } else {
                                moView.findViewById(R.id.im_slider).setVisibility(View.GONE);
                            }
                            Log.i(TAG, "image_arraylist z : " + slider_travel_story_image_list.size());
                            sliderPagerAdapter = new ImageTextSliderPagerTravelerAdapter(getActivity(), slider_travel_story_image_list, slider_travel_story_Text_list, true);
                            vp_travel_story_slider.setAdapter(sliderPagerAdapter);
                            // ViewPager on swipe listener
                            vp_travel_story_slider.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                                @Override
                                public void onPageScrolled(int i, float v, int i1) {

                                }

                                @Override
                                public void onPageSelected(int i) {
                                    Log.i(TAG, "onPageSelected : " + i);
                                    // Redraws the dots on every page change, whether from a swipe
                                    // or from the timer.
                                    traveler_image_story_addBottomDots(i);
                                }

                                @Override
                                public void onPageScrollStateChanged(int i) {

                                }
                            });

                            // Call traveler_image_story_addBottomDots method for add all image position number
                            traveler_image_story_addBottomDots(0);

                            //run runnable when every 3 second it image will be change
                            traveler_image_story_runnable = new Runnable() {
                                @Override
                                public void run() {

                                    // Wraps at the last page. With 3 images the pages go 0, 1, 2,
                                    // 0. With none, size - 1 is -1, so the position stays 0.
                                    if (page_position_travel_story >= slider_travel_story_image_list.size() - 1) {
                                        page_position_travel_story = 0;
                                    } else {
                                        page_position_travel_story = page_position_travel_story + 1;
                                    }
                                    vp_travel_story_slider.setCurrentItem(page_position_travel_story, true);
                                }
                            };
                            // Cancels any earlier timer so a repeated response cannot leave two
                            // timers advancing the slider at once.
                            if (moTimer_traveler_image_story != null)
                                moTimer_traveler_image_story.cancel();
                            moTimer_traveler_image_story = new Timer();
                            // The first run is after 100 ms, then every 3000 ms. Each run only
                            // posts the runnable to the main-thread Handler.
                            moTimer_traveler_image_story.schedule(new TimerTask() {
                                                                      @Override
                                                                      public void run() {
                                                                          traveler_image_story_handler.post(traveler_image_story_runnable);
                                                                      }
                                                                  },
                                    100, // Delay before task is to be executed.
                                    3000 // The task is executed every 3 seconds.
                            );
                        } else {

                            // No activities exist. The dialog cannot be dismissed by tapping
                            // outside, and Ok pops this fragment off the back stack.
                            new android.support.v7.app.AlertDialog.Builder(getActivity())
                                    .setMessage("No activity found! Please go to Create activity.")
                                    .setCancelable(false)
                                    .setPositiveButton("Ok",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    getActivity().getSupportFragmentManager().popBackStack();

                                                }
                                            }
                                    )
                                    .show();
                        }
                    } else if (sharedPreferenceManager.getResponseCode() == 400) {
                        // For 400 and 401, the message from the parsed body is shown. Any other
                        // code falls through to a generic message.
                        sharedPreferenceManager.setResponseCode(0);
                        Common.errorDialog(getActivity(), loMyActivity.getMessage());
                    } else if (sharedPreferenceManager.getResponseCode() == 401) {
                        sharedPreferenceManager.setResponseCode(0);
                        Common.errorDialog(getActivity(), loMyActivity.getMessage());
                    } else
                        Common.errorDialog(getActivity(),
                                getString(R.string.something_wrong));
                }
            }
        }
    }

    /**
     * Both steps are needed. Cancelling the timer stops future posts, and removeCallbacks drops a
     * post already queued, which would otherwise touch views after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (traveler_image_story_handler != null)
            traveler_image_story_handler.removeCallbacks(traveler_image_story_runnable);
        if (moTimer_traveler_image_story != null)
            moTimer_traveler_image_story.cancel();
    }

    /**
     * Rebuilds every dot on each call and fills only the current one. currentPage must be below
     * the image count when the list is not empty.
     */
    private void traveler_image_story_addBottomDots(int currentPage) {
        dots_travel_story_ = new ImageView[slider_travel_story_image_list.size()];

        if (MyActivityFragment.this.getActivity() == null || dots_travel_story_ == null) return;
        ll_travel_story_dots.removeAllViews();
        for (int i = 0; i < dots_travel_story_.length; i++) {
            dots_travel_story_[i] = new ImageView(MyActivityFragment.this.getActivity());
            dots_travel_story_[i].setBackgroundResource(R.drawable.round_dots_unfill);
            dots_travel_story_[i].setPadding(10, 10, 10, 10);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 5, 5, 5);
            dots_travel_story_[i].setLayoutParams(params);
            ll_travel_story_dots.addView(dots_travel_story_[i]);
        }

        // The length check keeps an empty image list from indexing element 0 and throwing
        // ArrayIndexOutOfBoundsException.
        if (dots_travel_story_.length > 0)
            dots_travel_story_[currentPage].setBackgroundResource(R.drawable.round_dots_fill);
    }
}
