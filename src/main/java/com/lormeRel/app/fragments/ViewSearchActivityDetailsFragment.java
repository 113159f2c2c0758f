/*
 * Shows one searched activity passed in under the "Response" argument: its text fields, a cover
 * image, the owner's round avatar, and an image slider with dot indicators that advances on its
 * own. onCreateView inflates the layout and hands it to init. init reads the arguments, starts a
 * background GET for the same activity id, fills the views and starts a Timer that posts a page
 * step to a main-thread Handler every 3 seconds. Page changes, whether swiped or timer-driven,
 * reach traveler_image_story_addBottomDots through the page listener, which rebuilds the dots.
 * onDestroy stops the timer and any queued step, and onResume resets the toolbar each time the
 * fragment is shown.
 */
package com.lormeRel.app.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.adapters.ImageTextSliderPagerTravelerAdapter;
import com.lormeRel.app.model.SearchMyActivity;
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ViewSearchActivityDetailsFragment extends Fragment {
    View moView;
    ImageTextSliderPagerTravelerAdapter sliderPagerAdapter;
    private ViewPager vp_travel_story_slider;
    private LinearLayout ll_travel_story_dots;
    /**
     * Parallel lists filled in the same order, so index i of each holds the URL and the
     * description of the activity's i-th image, and the adapter can pair them by position.
     */
    ArrayList<String> slider_travel_story_image_list, slider_travel_story_text_list;
    /**
     * Rebuilt on every page change, so its length always equals the current image count.
     */
    private ImageView dots_travel_story_[];
    Timer moTimer_traveler_image_story;
    Handler traveler_image_story_handler;
    String TAG = "ViewSearchActivityDetailsFragment";
    private Runnable traveler_image_story_runnable;
    /**
     * Page the auto-advance last moved to. Only the timer runnable updates it, so a manual swipe
     * does not change where the next automatic step lands.
     */
    int page_position_travel_story = 0;
    /**
     * Stays null when no arguments were given, and every view-filling step in init is guarded on
     * it.
     */
    SearchMyActivity.DataBeanX.DataBean loSearchMyActivity;
    boolean isFromFavorite;
    ImageView loImgLogo;
    boolean isShowContactButton;

    @Override
    public void onResume() {
        super.onResume();
        // The title depends on isFromFavorite, which init has already set, since onCreateView runs
        // before onResume. The cast requires the host to be MainActivity.
        Toolbar mToolbar = ((MainActivity) getActivity()).setupToolbar(getString(isFromFavorite ? R.string.title_favorite_act : R.string.things_search_activity));

        mToolbar.setNavigationIcon(R.drawable.back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moView = inflater.inflate(R.layout.fragment_view_search_activity, container, false);
        // moView must be assigned before init, because init looks up the slider views and the
        // scroll button through moView rather than its parameter.
        init(moView);
        return moView;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init(View view) {
        if (getArguments() != null) {
            // Whenever arguments exist they must carry this bean under "Response", since its title
            // is read on the next line.
            loSearchMyActivity = (SearchMyActivity.DataBeanX.DataBean) getArguments().getSerializable("Response");
            Log.i(TAG, "getSerializable  " + loSearchMyActivity.getTitle());

            isShowContactButton = getArguments().getBoolean("isShowContactButton");
            isFromFavorite = getArguments().getBoolean("isFromFavorite");
        }
        if (loSearchMyActivity != null && Common.isInternetAvailable(getActivity())) {
            // The task reads loSearchMyActivity in doInBackground, so it must start only after the
            // arguments above are read. With no activity or no connection nothing is fetched, and
            // the screen shows only the passed-in data.
            new getActivityDetailsTask().execute();
        }
        Log.i(TAG, "image_arraylist yz : " + (loSearchMyActivity != null ? loSearchMyActivity.getTitle() : null));
        final TextView LoTxtCountryName = (TextView) view.findViewById(R.id.txtCountryName);
        final TextView LoTxtCategory = (TextView) view.findViewById(R.id.txtCategory);
        final TextView LoTxtTitle = (TextView) view.findViewById(R.id.txtTitle);
        final TextView LoTxtDescription = (TextView) view.findViewById(R.id.txtDescription);
        final TextView LoTxtPrice = (TextView) view.findViewById(R.id.txtPrice);
        final TextView LoTxtName = (TextView) view.findViewById(R.id.txtName);
        final TextView LoTxtWebsiteValue = (TextView) view.findViewById(R.id.txtWebsite);
        final TextView LoTxtEmail = (TextView) view.findViewById(R.id.txtEmail);
        final TextView LoTxtTelephone = (TextView) view.findViewById(R.id.txtTelephone);
        final TextView LoTxtLocation = (TextView) view.findViewById(R.id.txtLocation);
        final TextView LoTxtViewCount = (TextView) view.findViewById(R.id.txtView);
        final TextView LoTxtStartDate = (TextView) view.findViewById(R.id.txtStartDate);
        final TextView LoTxtEndDate = (TextView) view.findViewById(R.id.txtEndDate);
        final ImageView LoImgCovor = (ImageView) view.findViewById(R.id.imgCovor);
        vp_travel_story_slider = (ViewPager) moView.findViewById(R.id.vp_traveler_story_slider);
        ll_travel_story_dots = (LinearLayout) moView.findViewById(R.id.ll_travel_story_dots);
        slider_travel_story_image_list = new ArrayList<>();
        slider_travel_story_text_list = new ArrayList<>();
        final ScrollView LoScrl = (ScrollView) view.findViewById(R.id.scrl);
        view.findViewById(R.id.btnTopScroll).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoScrl.fullScroll(ScrollView.FOCUS_UP);
                        // After jumping to the top, the button hides itself until the next
                        // downward scroll shows it again.
                        moView.findViewById(R.id.btnTopScroll).setVisibility(View.GONE);
                    }
                });
        // Show the scroll-to-top button while scrolling down, hide it while scrolling up
        LoScrl.setOnTouchListener(new View.OnTouchListener() {
            // y1 holds the Y of the previous move event and y0 the current one. y1 is never reset,
            // so the first move of a new gesture is compared against the last move of the previous
            // gesture, or against 0 at the start.
            float y0 = 0, y1 = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Action code 2 is Android's ACTION_MOVE. A finger moving up gives a positive
                // difference, for example 400 - 380 = 20, so the content scrolls down and the
                // button appears.
                if (motionEvent.getAction() == 2) {
                    y0 = motionEvent.getY();
                    if (y1 - y0 > 0) {
                        Log.i("Y", "+");
                        moView.findViewById(R.id.btnTopScroll).setVisibility(View.VISIBLE);
                    } else if (y1 - y0 < 0) {
                        Log.i("Y", "-");
                        moView.findViewById(R.id.btnTopScroll).setVisibility(View.GONE);
                    }

                    y1 = motionEvent.getY();
                }
                // Returning false leaves the event unconsumed, so the ScrollView still scrolls
                // normally.
                return false;
            }
        });

        loImgLogo = (ImageView) view.findViewById(R.id.imgLogo);

        TextView txtContactTraveler = (TextView) view.findViewById(R.id.txtContactTraveler);
        txtContactTraveler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat opens with the activity owner as the receiver, and this activity's id
                // is passed as TravelerProfileId.
                ActivityChatRoomFragment loActivityChatRoomFragment = new ActivityChatRoomFragment();
                Bundle loBundle = new Bundle();
                loBundle.putBoolean("isFromProfiles", true);
                loBundle.putInt("receiverId", loSearchMyActivity.getUser().getId());
                loBundle.putString("Name", loSearchMyActivity.getUser().getName());
                loBundle.putInt("TravelerProfileId", loSearchMyActivity.getId());
                loActivityChatRoomFragment.setArguments(loBundle);
                startFragment(loActivityChatRoomFragment);
            }
        });

        if (loSearchMyActivity != null) {
            // An empty cover URL is replaced with "0" so Picasso always gets a non-empty path. If
            // it fails to load, the error drawable is shown instead.
            String lsCoverImage = TextUtils.isEmpty(loSearchMyActivity.getCover_image()) ? "0" : loSearchMyActivity.getCover_image();
            Picasso.with(getActivity()).
                    load(lsCoverImage).
                    placeholder(R.drawable.profile_image_place).
                    error(R.drawable.profile_image_place).
                    into(LoImgCovor);

            SharedPreferenceManager loPreferenceManager = new SharedPreferenceManager(getActivity());
            // The contact button is hidden when the activity belongs to the signed-in user, so
            // nobody is offered a chat with themselves.
            if (loSearchMyActivity.getUser().getId() == loPreferenceManager.getUserId())
                txtContactTraveler.setVisibility(View.GONE);
            else txtContactTraveler.setVisibility(View.VISIBLE);

            LoTxtCountryName.setText(loSearchMyActivity.getCountry().getCountry_name());
            LoTxtCategory.setText(loSearchMyActivity.getCategory());
            LoTxtTitle.setText(loSearchMyActivity.getTitle());
            LoTxtDescription.setText(loSearchMyActivity.getDescription());
            LoTxtPrice.setText(loSearchMyActivity.getPrice());
            LoTxtName.setText(loSearchMyActivity.getUser().getName());
            LoTxtWebsiteValue.setText(loSearchMyActivity.getWebsite());
            LoTxtEmail.setText(loSearchMyActivity.getUser().getEmail());
            LoTxtTelephone.setText(loSearchMyActivity.getUser().getContact_number());
            LoTxtLocation.setText(loSearchMyActivity.getLocation());
            // Concatenating with "" turns the count into a CharSequence before it reaches setText.
            LoTxtViewCount.setText("" + loSearchMyActivity.getViews_count());
            LoTxtStartDate.setText(Common.getDateTimeStringServer(loSearchMyActivity.getStart_date()));
            LoTxtEndDate.setText(Common.getDateTimeStringServer(loSearchMyActivity.getEnd_date()));

            String lsUserImage = TextUtils.isEmpty(loSearchMyActivity.getUser().getImage()) ? "0" : loSearchMyActivity.getUser().getImage();
            // The avatar uses the same empty-URL fallback as the cover, cropped to a circle, with
            // a red avatar drawable as both placeholder and error image.
            Picasso.with(getActivity()).load(lsUserImage).
                    transform(new CircleTransform()).
                    error(R.drawable.avtar_red).
                    transform(new CircleTransform()).
                    placeholder(R.drawable.avtar_red).
                    into(loImgLogo);

            // A null image list leaves both slider lists empty, which the check below turns into
            // the fallback image.
            if (loSearchMyActivity.getImages() != null) {
                for (int liIndex = 0; liIndex < loSearchMyActivity.getImages().size(); liIndex++)
                    slider_travel_story_image_list.add(loSearchMyActivity.getImages().get(liIndex).getImage());

                for (int liIndex = 0; liIndex < loSearchMyActivity.getImages().size(); liIndex++)
                    slider_travel_story_text_list.add(loSearchMyActivity.getImages().get(liIndex).getDescription());
            }

            // With no images the static im_slider view stands in for the empty pager.
            if (slider_travel_story_image_list.size() <= 0) {
                view.findViewById(R.id.im_slider).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.im_slider).setVisibility(View.GONE);
            }
            Log.i(TAG, "image_arraylist z : " + slider_travel_story_image_list.size());
            sliderPagerAdapter = new ImageTextSliderPagerTravelerAdapter(getActivity(), slider_travel_story_image_list, slider_travel_story_text_list, true);
            vp_travel_story_slider.setAdapter(sliderPagerAdapter);
            vp_travel_story_slider.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int Position) {
                    Log.i(TAG, "onPageSelected : " + Position);
                    traveler_image_story_addBottomDots(Position);
                }

                @Override
                public void onPageScrollStateChanged(int Position) {
                }
            });
            // Draws the dots once for page 0. After this, only page changes redraw them.
            traveler_image_story_addBottomDots(0);
            // Created here on the main thread, so the posted runnable can safely change the
            // ViewPager.
            traveler_image_story_handler = new Handler();
            traveler_image_story_runnable = new Runnable() {
                @Override
                public void run() {
                    // Wraps to 0 after the last page. With 3 images the pages go 0, 1, 2, 0. With
                    // one image or none, 0 >= size - 1 holds, so the position stays 0.
                    if (page_position_travel_story >= slider_travel_story_image_list.size() - 1) {
                        page_position_travel_story = 0;
                    } else {
                        page_position_travel_story = page_position_travel_story + 1;
                    }
                    vp_travel_story_slider.setCurrentItem(page_position_travel_story, true);
                }
            };

            // Auto-advance the slider every 3 seconds on the main thread
            if (moTimer_traveler_image_story != null)
                moTimer_traveler_image_story.cancel();
            moTimer_traveler_image_story = new Timer();
            moTimer_traveler_image_story.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so it posts to the Handler instead
                    // of touching views directly.
                    traveler_image_story_handler.post(traveler_image_story_runnable);
                }
            }, 100, 3000);
        }
    }

    public void startFragment(Fragment fragment) {
        // The new fragment replaces this one in content_frame and is added to the back stack, so
        // Back returns here and onCreateView runs again.
        FragmentManager loFragmentManager = ((MainActivity) getActivity()).getSupportFragmentManager();
        FragmentTransaction loFragmentTransaction = loFragmentManager.beginTransaction();
        loFragmentTransaction.replace(R.id.content_frame, fragment);
        loFragmentTransaction.addToBackStack(null);
        loFragmentTransaction.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops new posts, and removeCallbacks drops a page change already
        // queued on the Handler. Both are needed to stop the slider touching views after destroy.
        // Both are only set up when an activity was passed in.
        if (moTimer_traveler_image_story != null) {
            traveler_image_story_handler.removeCallbacks(traveler_image_story_runnable);
            moTimer_traveler_image_story.cancel();
        }
    }

    private void traveler_image_story_addBottomDots(int currentPage) {
        // A fresh array is sized to the current image count. Returning when the activity is null
        // avoids building views after the fragment has detached.
        dots_travel_story_ = new ImageView[slider_travel_story_image_list.size()];
        if (getActivity() == null || dots_travel_story_ == null)
            return;
        // Old dots are removed first, so each call leaves exactly one dot per image.
        ll_travel_story_dots.removeAllViews();
        for (int i = 0; i < dots_travel_story_.length; i++) {
            dots_travel_story_[i] = new ImageView(getActivity());
            dots_travel_story_[i].setBackgroundResource(R.drawable.round_dots_unfill);
            dots_travel_story_[i].setPadding(10, 10, 10, 10);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(5, 5, 5, 5);
            dots_travel_story_[i].setLayoutParams(params);
            ll_travel_story_dots.addView(dots_travel_story_[i]);
        }
        // With zero images no dots exist, so no index is touched. Otherwise currentPage must be
        // below the image count, which pager positions always are.
        if (dots_travel_story_.length > 0)
            dots_travel_story_[currentPage].setBackgroundResource(R.drawable.round_dots_fill);
    }

    /**
     * Fetches this activity again from the server by id, showing the global progress indicator for
     * the length of the request.
     */
    private class getActivityDetailsTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread. The URL path is the ACTIVITY method name, then "/" and the
            // activity id, so id 42 ends in "/42".
            return Common.GET(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.ACTIVITY.toString() + "/" + loSearchMyActivity.getId()));
        }

        @Override
        protected void onPostExecute(String foResult) {
            // The progress indicator is hidden before the isAdded check, so it is dismissed even
            // when the fragment has already left.
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            // The response is only logged. The fields on screen still come from the bean passed in
            // the arguments.
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                Log.i(TAG, "onPostExecute foResult : " + foResult);
            }
        }
    }
}
