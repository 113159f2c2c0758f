/*
 * Shows one traveler's profile: a round cover image, header text, and four auto-advancing sliders
 * for trip-story images, trip-story videos, shopping images and shopping videos. The profile comes
 * from one of two places: a serialized object in the fragment arguments, or, when isCallAPI is
 * set, a GET request for ItemID run by getTravelerProfileDetailsTask. init reads the arguments,
 * wires the buttons and the scroll touch listener, then calls commonData or apiData. Both split
 * stories into image and video lists by file extension, build a ViewPager and dot row per list,
 * and start one Timer per slider that posts a page step to a main-thread Handler every three
 * seconds. cancelSliders stops the sliders when the view or the fragment goes away.
 */
package com.lormeRel.app.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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

import com.google.gson.Gson;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.adapters.ImageSliderPagerTravelerAdapter;
import com.lormeRel.app.adapters.VideoSliderPagerTravelerAdapter;
import com.lormeRel.app.model.GetSearchTravelerProfile;
import com.lormeRel.app.model.GetTravelerProfile;
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TravelerProfileFragmentOriginal extends Fragment {

    /**
     * Tag used by every Log call in this fragment.
     */
    String TAG = "TravelerProfileFragment";
    /**
     * Root view inflated in onCreateView. The touch listener, the Top button and apiData reach
     * views through it; apiData needs it because the task calls it after init has returned.
     */
    View moView;
    /**
     * Filled only in API mode, by onPostExecute. It stays null until that request returns, which
     * is why the Contact handler checks it before use.
     */
    GetTravelerProfile loGetTravelerProfile;
    /**
     * Profile passed in the Response argument. It is shown when isCallAPI is false and forwarded
     * unchanged to the Continue and Contact screens.
     */
    GetSearchTravelerProfile.DataBeanX.DataBean loGetSearchTravelerProfile;
    /**
     * ItemID argument, appended after a slash to the profile-details request path.
     */
    int miItemID;
    /**
     * One pager per slider: traveler images, traveler videos, shopping videos and shopping images.
     * Each is moved both by swipes and by its own Timer.
     */
    private ViewPager vp_travel_story_slider, vp_travel_story_video_slider, vp_shopping_video_slider, vp_shopping_image_slider;
    /**
     * Dot rows under the sliders, cleared and rebuilt on each page change by the matching
     * addBottomDots method.
     */
    private LinearLayout ll_travel_story_dots, ll_travel_story_video_dots, ll_dots, ll_dots_video_shopping;
    /**
     * Dot views for the shopping images, traveler images, shopping videos and traveler videos, in
     * that order. Each array is reallocated to its list's size on every redraw.
     */
    private ImageView[] dots, dots_travel_story_, dots_video_shopping, dots_travel_video_story;
    /**
     * Holds the image adapter created last. In each setup pass the shopping image adapter replaces
     * the traveler one here, while each pager keeps its own.
     */
    ImageSliderPagerTravelerAdapter sliderPagerAdapter;
    /**
     * Like sliderPagerAdapter, this ends up holding the shopping video adapter after each setup
     * pass.
     */
    VideoSliderPagerTravelerAdapter sliderPagerAdapterVideo;

    /**
     * Story paths split by extension. The traveler lists are created in init and the shopping
     * lists in commonData or apiData, in both cases before any dots are drawn from their sizes.
     */
    ArrayList<String> slider_image_shopping_list, slider_travel_story_image_list,
            slider_travel_story_video_list, slider_video_shopping_list;

    /**
     * Created in commonData or apiData on the main thread, so each runnable posted to them runs
     * where a ViewPager may be changed.
     */
    Handler traveler_image_story_handler, traveler_video_story_handler, shopping_image_story_handler, shopping_video_story_handler;
    /**
     * Each one steps one pager forward by a page and wraps to 0 after its last index.
     */
    Runnable traveler_image_story_runnable, traveler_video_story_runnable, shopping_image_story_runnable, shopping_video_story_runnable;
    /**
     * One Timer per slider, each with its own background thread. cancelSliders cancels all four.
     */
    Timer moTimer_traveler_image_story, moTimer_traveler_video_story, moTimer_shopping_image_story, moTimer_shopping_video_story;
    /**
     * Next-page counters for the auto-advance, one per slider; page_position belongs to the
     * shopping image slider. Swipes do not update them, so after a manual swipe the next tick
     * continues from the counter rather than from the page on screen.
     */
    int page_position_travel_story = 0;
    int page_position_travel_video_story = 0;
    int page_position = 0;
    int page_position_shopping_video_story = 0;
    /**
     * Cover image, drawn round by CircleTransform.
     */
    ImageView loImgLogo;
    /**
     * Both flags come from the arguments. isCallAPI chooses between the argument profile and the
     * network request.
     */
    boolean isShowContactButton, isCallAPI;
    @Override
    public void onResume() {
        super.onResume();
        // The host must be MainActivity. setupToolbar is given the profile title and returns the
        // Toolbar that gets the back icon and its handler.
        Toolbar toolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.traveler_profile));
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry. startFragment adds each screen it opens to that
                // stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        moView = inflater.inflate(R.layout.fragment_traveler_profile, container, false);
        // moView is assigned first because init reads views both through it and through its
        // parameter.
        init(moView);
        return moView;
    }

    /**
     * Reads the arguments, looks up the views, wires the Continue, Top and Contact buttons and the
     * scroll listener, then fills the screen or starts the request. The view fields must be set
     * before commonData runs, since it uses them at once.
     */
    private void init(View view) {
        Log.i(TAG, "image_arraylist yz : ");

        // With no arguments both flags stay false and ItemID stays 0, so the non-API branch at the
        // end is taken.
        if (getArguments() != null) {
            loGetSearchTravelerProfile = (GetSearchTravelerProfile.DataBeanX.DataBean) getArguments().getSerializable("Response");
            isCallAPI = getArguments().getBoolean("isCallAPI");
            isShowContactButton = getArguments().getBoolean("isShowContactButton");
            miItemID = getArguments().getInt("ItemID");
        }

        vp_travel_story_slider = moView.findViewById(R.id.vp_traveler_story_slider);
        ll_travel_story_dots = (LinearLayout) moView.findViewById(R.id.ll_travel_story_dots);
        // These lists are new for each created view, so stories from an earlier view are not shown
        // twice.
        slider_travel_story_image_list = new ArrayList<>();
        slider_travel_story_video_list = new ArrayList<>();
        view.findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hands the profile to the next screen: the fetched GetTravelerProfile in API
                // mode, otherwise the search result. The mode goes under the key isApiCall. If the
                // request has not returned yet, the API-mode value is null.
                TravelerProfileContFragment fragment = new TravelerProfileContFragment();
                Bundle bundle = new Bundle();
                if (isCallAPI) {
                    bundle.putSerializable("Response", loGetTravelerProfile);
                } else {
                    bundle.putSerializable("Response", loGetSearchTravelerProfile);
                }
                bundle.putBoolean("isApiCall", isCallAPI);
                fragment.setArguments(bundle);
                startFragment(fragment);
            }
        });

        final ScrollView scrollView = view.findViewById(R.id.scrl);
        view.findViewById(R.id.btnTopScroll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls to the top and hides the button; the touch listener shows it again on
                // the next upward drag.
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                moView.findViewById(R.id.btnTopScroll).setVisibility(View.GONE);
            }
        });

        // Shows the scroll-to-top button while dragging upward and hides it while dragging downward
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            // Y of the move event being handled.
            float y0 = 0;
            // Y of the previous move event. It is not reset on ACTION_DOWN, so the first move of a
            // gesture is compared with where the last gesture ended. It starts at 0, so the first
            // move ever seen hides the button unless its Y is 0.
            float y1 = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:

                        y0 = event.getY();
                        // Moving the finger up lowers Y. For example, 400 then 380 gives 20 and
                        // shows the button, 380 then 400 gives -20 and hides it, and equal values
                        // change nothing.
                        if (y1 - y0 > 0) {
                            Log.i("Y", "+");
                            moView.findViewById(R.id.btnTopScroll).setVisibility(View.VISIBLE);
                        } else if (y1 - y0 < 0) {
                            Log.i("Y", "-");
                            moView.findViewById(R.id.btnTopScroll).setVisibility(View.GONE);
                        }
                        y1 = event.getY();

                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                }
                // Returning false leaves the event to the ScrollView, so scrolling itself still
                // happens.
                return false;
            }
        });

        // Pager and dot row for shopping images.
        vp_shopping_image_slider = (ViewPager) moView.findViewById(R.id.vp_slider);
        ll_dots = (LinearLayout) moView.findViewById(R.id.ll_dots);


        vp_travel_story_video_slider = moView.findViewById(R.id.vp_traveler_story_video_slider);
        ll_travel_story_video_dots = (LinearLayout) moView.findViewById(R.id.ll_travel_story_video_dots);
        vp_shopping_video_slider = (ViewPager) moView.findViewById(R.id.vp_slider_video);
        ll_dots_video_shopping = (LinearLayout) moView.findViewById(R.id.ll_dots_video_shopping);
        loImgLogo = (ImageView) view.findViewById(R.id.imgLogo);
        // Kept local, since only its click listener needs it.
        TextView loTxtContactUser = (TextView) view.findViewById(R.id.txtContactTraveler);

        loTxtContactUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In API mode a tap does nothing until the request has returned a profile with
                // data.
                if (isCallAPI && (loGetTravelerProfile == null || loGetTravelerProfile.getData() == null))
                    return;
                // Opens a chat with the profile's owner. receiverId is the owner's user id and
                // TravelerProfileId is the profile's id, both taken from whichever source is in
                // use.
                TravelerChatRoomFragment fragment = new TravelerChatRoomFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isFromProfiles", true);
                if (isCallAPI) {
                    bundle.putInt("receiverId", loGetTravelerProfile.getData().getUser_id());
                    bundle.putString("Name", loGetTravelerProfile.getData().getUser().getName());
                    bundle.putInt("TravelerProfileId", loGetTravelerProfile.getData().getId());
                } else {
                    bundle.putInt("receiverId", loGetSearchTravelerProfile.getUser_id());
                    bundle.putString("Name", loGetSearchTravelerProfile.getUser().getName());
                    bundle.putInt("TravelerProfileId", loGetSearchTravelerProfile.getId());
                    // Only the search branch puts isFromInbox; the API branch leaves it out of the
                    // bundle.
                    bundle.putBoolean("isFromInbox", false);
                }
                fragment.setArguments(bundle);
                startFragment(fragment);
            }
        });

        // In API mode the screen stays unfilled until getTravelerProfileDetailsTask returns. With
        // no connection, the network error is shown and no request is made.
        if (isCallAPI) {
            if (Common.isInternetAvailable(getActivity())) {
                new getTravelerProfileDetailsTask().execute();
            } else {
                Common.networkError(getActivity());
            }
        } else {
            // The argument profile is shown at once, with no request.
            commonData(view);
        }
    }

    /**
     * Fills the screen from loGetSearchTravelerProfile: it sorts both story kinds into image and
     * video lists, sets up the four pagers and dot rows, starts the four timers and sets the
     * header. apiData repeats these steps for the fetched profile, so a change here usually needs
     * the same change there.
     */
    private void commonData(View view) {
        // A null story list leaves both traveler lists empty, which makes both placeholders below
        // visible.
        if (loGetSearchTravelerProfile.getTraveller_stories() != null) {
            for (int i = 0; i < loGetSearchTravelerProfile.getTraveller_stories().size(); i++) {
                // The lower-cased copy is used only for the test; the list receives the path as
                // sent.
                String story = loGetSearchTravelerProfile.getTraveller_stories().get(i).getStory().toLowerCase(Locale.ROOT);
                // The test is a substring match on the lower-cased name, so a name ending in
                // ".JPG" is an image too. Anything else goes to the video list.
                if (story.contains(".png") || story.contains(".jpg") || story.contains(".jpeg")) {
                    slider_travel_story_image_list.add(loGetSearchTravelerProfile.getTraveller_stories().get(i).getStory());
                } else {
                    slider_travel_story_video_list.add(loGetSearchTravelerProfile.getTraveller_stories().get(i).getStory());
                    Log.i(TAG, "video_arraylist zsasasas : " + loGetSearchTravelerProfile.getTraveller_stories().get(i).getStory());
                }
            }
        }
        // im_slider is visible only when there are no images to page through. For example, 0
        // images makes it VISIBLE and 2 images make it GONE.
        if (slider_travel_story_image_list.size() > 0) {
            view.findViewById(R.id.im_slider).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.im_slider).setVisibility(View.VISIBLE);
        }
        // The traveler video mask follows the same rule for the video list.
        if (slider_travel_story_video_list.size() > 0) {

            view.findViewById(R.id.rlTravelerVideoMaskView).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.rlTravelerVideoMaskView).setVisibility(View.VISIBLE);
        }
        /// For Traveler Story
        Log.i(TAG, "image_arraylist z : " + slider_travel_story_image_list.size());
        // The adapter is built on the list itself. Every image adapter in this class receives true
        // as its last argument.
        sliderPagerAdapter = new ImageSliderPagerTravelerAdapter(getActivity(), slider_travel_story_image_list, true);
        vp_travel_story_slider.setAdapter(sliderPagerAdapter);
        // Redraws the dots whenever a page is selected, whether by swipe or by the timer's
        // setCurrentItem.
        vp_travel_story_slider.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected : " + position);
                traveler_image_story_addBottomDots(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        /// For Traveler Video
        sliderPagerAdapterVideo = new VideoSliderPagerTravelerAdapter(getActivity(), slider_travel_story_video_list);
        // Traveler videos get the video adapter and a listener that redraws their own dot row.
        vp_travel_story_video_slider.setAdapter(sliderPagerAdapterVideo);
        vp_travel_story_video_slider.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected : " + position);
                traveler_video_story_addBottomDots(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        /// For Shopping Video And Image
        slider_image_shopping_list = new ArrayList<>();
        // The shopping lists are created here, so they exist before the dot calls below read their
        // sizes.
        slider_video_shopping_list = new ArrayList<>();
        // As with traveler stories, a null shopping list leaves both shopping lists empty.
        if (loGetSearchTravelerProfile.getShopping_stories() != null) {
            for (int i = 0; i < loGetSearchTravelerProfile.getShopping_stories().size(); i++) {
                String story = loGetSearchTravelerProfile.getShopping_stories().get(i).getStory().toLowerCase(Locale.ROOT);
                if (story.contains(".png") || story.contains(".jpg") || story.contains(".jpeg")) {
                    slider_image_shopping_list.add(loGetSearchTravelerProfile.getShopping_stories().get(i).getStory());
                } else {
                    slider_video_shopping_list.add(loGetSearchTravelerProfile.getShopping_stories().get(i).getStory());
                    Log.i(TAG, "video_arraylist shopping : " + loGetSearchTravelerProfile.getShopping_stories().get(i).getStory());
                }
            }
        }
        // im_shopping_slider covers the shopping image pager only when there are no shopping
        // images.
        if (slider_image_shopping_list.size() > 0) {
            view.findViewById(R.id.im_shopping_slider).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.im_shopping_slider).setVisibility(View.VISIBLE);
        }
        // The shopping video mask shows only when there are no shopping videos.
        if (slider_video_shopping_list.size() > 0) {

            view.findViewById(R.id.rlShoppingVideoMaskView).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.rlShoppingVideoMaskView).setVisibility(View.VISIBLE);
        }

        // This overwrites the sliderPagerAdapter field; the traveler pager keeps the adapter it
        // was given.
        sliderPagerAdapter = new ImageSliderPagerTravelerAdapter(getActivity(), slider_image_shopping_list, true);
        vp_shopping_image_slider.setAdapter(sliderPagerAdapter);
        vp_shopping_image_slider.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                shopping_image_story_addBottomDots(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        /// For Shopping Video
        sliderPagerAdapterVideo = new VideoSliderPagerTravelerAdapter(getActivity(), slider_video_shopping_list);
        // The shopping video pager gets its own adapter and dot listener, separate from the
        // traveler video pager.
        vp_shopping_video_slider.setAdapter(sliderPagerAdapterVideo);
        vp_shopping_video_slider.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                shopping_video_story_addBottomDots(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        /// Call Bottom Method
        shopping_image_story_addBottomDots(0);
        traveler_image_story_addBottomDots(0);
        traveler_video_story_addBottomDots(0);
        shopping_video_story_addBottomDots(0);


        // A Handler built with no arguments binds to the calling thread's looper, here the main
        // thread, so posts from the Timer threads run on the UI thread.
        shopping_image_story_handler = new Handler();
        traveler_image_story_handler = new Handler();
        traveler_video_story_handler = new Handler();
        shopping_video_story_handler = new Handler();

        /// Traveler Image Story
        traveler_image_story_runnable = new Runnable() {
            public void run() {

                // The counter counts up to the last index before wrapping. With 3 images it goes
                // 1, 2, 0, 1 and so on. With an empty list it stays at 0.
                if (page_position_travel_story >= slider_travel_story_image_list.size() - 1) {
                    // With a single image, size - 1 is 0, so the counter stays at 0 and the pager
                    // never moves.
                    page_position_travel_story = 0;
                } else {
                    page_position_travel_story = page_position_travel_story + 1;
                }
                vp_travel_story_slider.setCurrentItem(page_position_travel_story, true);
            }
        };

        // The first tick comes after 100 ms and then one every 3000 ms. With 3 images the pager
        // moves to page 1 at 0.1 s, page 2 at 3.1 s and page 0 at 6.1 s.
        moTimer_traveler_image_story = new Timer();
        moTimer_traveler_image_story.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread and a ViewPager must be changed on the
                // UI thread, so the step is posted to the handler instead of run here.
                traveler_image_story_handler.post(traveler_image_story_runnable);
            }
        }, 100, 3000);

        /// Traveler Video Story
        traveler_video_story_runnable = new Runnable() {
            public void run() {

                // Same cycle as the traveler images, counting up to the last video index before
                // wrapping to 0.
                if (page_position_travel_video_story >= slider_travel_story_video_list.size() - 1) {
                    page_position_travel_video_story = 0;
                } else {
                    page_position_travel_video_story = page_position_travel_video_story + 1;
                }
                vp_travel_story_video_slider.setCurrentItem(page_position_travel_video_story, true);
            }
        };

        // The traveler video slider uses the same 100 ms delay and 3000 ms period as the image
        // slider.
        moTimer_traveler_video_story = new Timer();
        moTimer_traveler_video_story.schedule(new TimerTask() {
            @Override
            public void run() {
                traveler_video_story_handler.post(traveler_video_story_runnable);
            }
        }, 100, 3000);


        /// Shopping Image Story
        shopping_image_story_runnable = new Runnable() {
            public void run() {

                // Same cycle, counting up to the last shopping image index before wrapping to 0.
                if (page_position >= slider_image_shopping_list.size() - 1) {
                    page_position = 0;
                } else {
                    page_position = page_position + 1;
                }
                vp_shopping_image_slider.setCurrentItem(page_position, true);
            }
        };

        // The shopping image slider uses the same timing; its counter is page_position.
        moTimer_shopping_image_story = new Timer();
        moTimer_shopping_image_story.schedule(new TimerTask() {
            @Override
            public void run() {
                shopping_image_story_handler.post(shopping_image_story_runnable);
            }
        }, 100, 3000);


        /// Shopping Video Story
        shopping_video_story_runnable = new Runnable() {
            public void run() {

                // Same cycle, counting up to the last shopping video index before wrapping to 0.
                if (page_position_shopping_video_story >= slider_video_shopping_list.size() - 1) {
                    page_position_shopping_video_story = 0;
                } else {
                    page_position_shopping_video_story = page_position_shopping_video_story + 1;
                }
                vp_shopping_video_slider.setCurrentItem(page_position_shopping_video_story, true);
            }
        };

        // The shopping video slider uses the same timing. All four timers start within the same
        // pass, so their ticks fall at nearly the same moments.
        moTimer_shopping_video_story = new Timer();
        moTimer_shopping_video_story.schedule(new TimerTask() {
            @Override
            public void run() {
                shopping_video_story_handler.post(shopping_video_story_runnable);
            }
        }, 100, 3000);

        // Header block. The cover, name, home, destination, dates, language, about-me and must-go
        // text all come from this one profile.
        if (loGetSearchTravelerProfile != null) {
            // Picasso rejects an empty path, so an empty cover path is replaced with a non-empty
            // string. The placeholder shows while loading and the error drawable shows if loading
            // fails.
            Picasso.with(getActivity())
                    .load(TextUtils.isEmpty(loGetSearchTravelerProfile.getCover_image()) ? "0" : loGetSearchTravelerProfile.getCover_image())
                    .placeholder(R.mipmap.ic_launcher)
                    .transform(new CircleTransform())
                    .error(R.mipmap.ic_launcher)
                    .into(loImgLogo);
            TextView loTxtUserName, loTxtHome, loTxtDestination, loTxtTravelDate, loTxtTravelLanguage, loTxtMustGo, loTxtTripInfo;
            loTxtUserName = (TextView) view.findViewById(R.id.txtUserName);
            loTxtHome = (TextView) view.findViewById(R.id.txtHome);
            loTxtDestination = (TextView) view.findViewById(R.id.txtDestination);
            loTxtTravelDate = (TextView) view.findViewById(R.id.txtTravelDate);
            loTxtTravelLanguage = (TextView) view.findViewById(R.id.txtTravelLanguage);
            loTxtTripInfo = (TextView) view.findViewById(R.id.txtTripInfo);
            loTxtMustGo = (TextView) view.findViewById(R.id.txtMustGo);
            // Each date is formatted by getDateTimeStringServer, and an empty result becomes N/A.
            // For example, an empty formatted start with a formatted end shows "N/A to" followed
            // by the end date.
            String fs = TextUtils.isEmpty(com.lormeRel.app.util.Common.getDateTimeStringServer(loGetSearchTravelerProfile.getStart_date())) ? "N/A" : com.lormeRel.app.util.Common.getDateTimeStringServer(loGetSearchTravelerProfile.getStart_date());
            String ts = TextUtils.isEmpty(com.lormeRel.app.util.Common.getDateTimeStringServer(loGetSearchTravelerProfile.getEnd_date())) ? "N/A" : com.lormeRel.app.util.Common.getDateTimeStringServer(loGetSearchTravelerProfile.getEnd_date());
            loTxtUserName.setText(loGetSearchTravelerProfile.getUser().getName());
            loTxtHome.setText(loGetSearchTravelerProfile.getHome().getCountry_name());
            loTxtDestination.setText(loGetSearchTravelerProfile.getDestination().getCountry_name());
            // The two dates are joined with " to " into one line.
            loTxtTravelDate.setText(fs + " to " + ts);
            loTxtTravelLanguage.setText(loGetSearchTravelerProfile.getPreferred_language());
            loTxtTripInfo.setText(loGetSearchTravelerProfile.getAbout_me());
            loTxtMustGo.setText(loGetSearchTravelerProfile.getMust_go_places());
        }
    }

    /**
     * Fetches the profile for miItemID off the main thread, parses it and passes it to apiData. As
     * an inner class it reads and writes the fragment's fields directly, and it is executed once
     * per created view in API mode.
     */
    private class getTravelerProfileDetailsTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;

        public getTravelerProfileDetailsTask() {

        }

        @Override
        protected void onPreExecute() {
            // Shows MainActivity's progress indicator; onPostExecute hides it first thing, on
            // every path.
            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");
        }


        @Override
        protected String doInBackground(String... aoObjects) {
            String lsResult = null;
            // The path is the method name, a slash and the item id; item 42, for example, gives
            // the name followed by "/42". getReqestURL turns that path into the request URL, and
            // the raw result is returned as is, null included.
            lsResult = Common.GET(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.TRAVELERPROFILEDETAILS.toString() + "/" + String.valueOf(miItemID)));
            return lsResult;
        }

        @Override
        protected void onPostExecute(String foResult) {
            // Hidden before the detach check, so the indicator is not left showing when the
            // fragment is gone.
            MainActivity.hideProgress();
            // If the fragment was detached or its view destroyed while the request ran, nothing is
            // drawn.
            if (getActivity() == null || getView() == null)
                return;
            // A null or empty body ends here with nothing shown.
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager moPrefManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "get onPostExecute foResult : " + foResult);
                Gson gson = new Gson();
                // Gson maps the whole body onto GetTravelerProfile and stores it in the field that
                // Continue and Contact read.
                loGetTravelerProfile = gson.fromJson(foResult, GetTravelerProfile.class);
                if (loGetTravelerProfile != null) {
                    // Success is decided by the response code stored in shared preferences, not by
                    // the body. Resetting it to 0 stops a later check from seeing this 200.
                    if (moPrefManager.getResponseCode() == 200) {
                        moPrefManager.setResponseCode(0);
                        // Passes moView because the task has no view of its own, and the detach
                        // check above has confirmed the view is still alive.
                        apiData(moView);
                    } else {
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                }
            }
        }
    }

    /**
     * Does the same setup as commonData, but reads loGetTravelerProfile.getData(). It runs on the
     * main thread from onPostExecute, only after a 200 response.
     */
    private void apiData(View view) {
        // Stories are appended to the traveler lists created in init for this view.
        if (loGetTravelerProfile.getData().getTraveller_stories() != null) {
            for (int i = 0; i < loGetTravelerProfile.getData().getTraveller_stories().size(); i++) {
                // Uses the same lower-cased substring test as commonData, so a name ending in
                // ".JPEG" counts as an image too.
                String story = loGetTravelerProfile.getData().getTraveller_stories().get(i).getStory().toLowerCase(Locale.ROOT);
                if (story.contains(".png") || story.contains(".jpg") || story.contains(".jpeg")) {
                    slider_travel_story_image_list.add(loGetTravelerProfile.getData().getTraveller_stories().get(i).getStory());
                } else {
                    slider_travel_story_video_list.add(loGetTravelerProfile.getData().getTraveller_stories().get(i).getStory());
                    Log.i(TAG, "video_arraylist zsasasas : " + loGetTravelerProfile.getData().getTraveller_stories().get(i).getStory());
                }
            }
        }
        // The placeholder rules match commonData: each mask shows only when its list is empty.
        if (slider_travel_story_image_list.size() > 0) {
            view.findViewById(R.id.im_slider).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.im_slider).setVisibility(View.VISIBLE);
        }
        if (slider_travel_story_video_list.size() > 0) {

            view.findViewById(R.id.rlTravelerVideoMaskView).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.rlTravelerVideoMaskView).setVisibility(View.VISIBLE);
        }
        /// For Traveler Story
        Log.i(TAG, "image_arraylist z : " + slider_travel_story_image_list.size());
        // The traveler image pager gets its adapter only now, after the request, so it has no
        // adapter before the response arrives.
        sliderPagerAdapter = new ImageSliderPagerTravelerAdapter(getActivity(), slider_travel_story_image_list, true);
        vp_travel_story_slider.setAdapter(sliderPagerAdapter);
        vp_travel_story_slider.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected : " + position);
                traveler_image_story_addBottomDots(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        /// For Traveler Video
        sliderPagerAdapterVideo = new VideoSliderPagerTravelerAdapter(getActivity(), slider_travel_story_video_list);
        // The traveler video pager is wired the same way as in commonData.
        vp_travel_story_video_slider.setAdapter(sliderPagerAdapterVideo);
        vp_travel_story_video_slider.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected : " + position);
                traveler_video_story_addBottomDots(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        /// For Shopping Video And Image
        slider_image_shopping_list = new ArrayList<>();
        slider_video_shopping_list = new ArrayList<>();
        if (loGetTravelerProfile.getData().getShopping_stories() != null) {
            for (int i = 0; i < loGetTravelerProfile.getData().getShopping_stories().size(); i++) {
                String story = loGetTravelerProfile.getData().getShopping_stories().get(i).getStory().toLowerCase(Locale.ROOT);
                if (story.contains(".png") || story.contains(".jpg") || story.contains(".jpeg")) {
                    slider_image_shopping_list.add(loGetTravelerProfile.getData().getShopping_stories().get(i).getStory());
                } else {
                    slider_video_shopping_list.add(loGetTravelerProfile.getData().getShopping_stories().get(i).getStory());
                    Log.i(TAG, "video_arraylist shopping : " + loGetTravelerProfile.getData().getShopping_stories().get(i).getStory());
                }
            }
        }
        if (slider_image_shopping_list.size() > 0) {
            view.findViewById(R.id.im_shopping_slider).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.im_shopping_slider).setVisibility(View.VISIBLE);
        }
        if (slider_video_shopping_list.size() > 0) {

            view.findViewById(R.id.rlShoppingVideoMaskView).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.rlShoppingVideoMaskView).setVisibility(View.VISIBLE);
        }

        // This overwrites the sliderPagerAdapter field, as in commonData.
        sliderPagerAdapter = new ImageSliderPagerTravelerAdapter(getActivity(), slider_image_shopping_list, true);
        vp_shopping_image_slider.setAdapter(sliderPagerAdapter);
        vp_shopping_image_slider.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                shopping_image_story_addBottomDots(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        /// For Shopping Video
        sliderPagerAdapterVideo = new VideoSliderPagerTravelerAdapter(getActivity(), slider_video_shopping_list);
        // The shopping video pager gets its own adapter and dot listener.
        vp_shopping_video_slider.setAdapter(sliderPagerAdapterVideo);
        vp_shopping_video_slider.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                shopping_video_story_addBottomDots(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        /// Call Bottom Method
        traveler_video_story_addBottomDots(0);
        shopping_video_story_addBottomDots(0);
        shopping_image_story_addBottomDots(0);
        traveler_image_story_addBottomDots(0);


        // These handlers are also created on the main thread, since onPostExecute runs there.
        shopping_image_story_handler = new Handler();
        traveler_image_story_handler = new Handler();
        traveler_video_story_handler = new Handler();
        shopping_video_story_handler = new Handler();

        /// Traveler Image Story
        traveler_image_story_runnable = new Runnable() {
            public void run() {

                if (page_position_travel_story >= slider_travel_story_image_list.size() - 1) {
                    page_position_travel_story = 0;
                } else {
                    page_position_travel_story = page_position_travel_story + 1;
                }
                vp_travel_story_slider.setCurrentItem(page_position_travel_story, true);
            }
        };

        // The timers are created only after a successful response. Until then cancelSliders finds
        // no timer and does nothing.
        moTimer_traveler_image_story = new Timer();
        moTimer_traveler_image_story.schedule(new TimerTask() {
            @Override
            public void run() {
                traveler_image_story_handler.post(traveler_image_story_runnable);
            }
        }, 100, 3000);

        /// Traveler Video Story
        traveler_video_story_runnable = new Runnable() {
            public void run() {

                if (page_position_travel_video_story >= slider_travel_story_video_list.size() - 1) {
                    page_position_travel_video_story = 0;
                } else {
                    page_position_travel_video_story = page_position_travel_video_story + 1;
                }
                vp_travel_story_video_slider.setCurrentItem(page_position_travel_video_story, true);
            }
        };

        moTimer_traveler_video_story = new Timer();
        moTimer_traveler_video_story.schedule(new TimerTask() {
            @Override
            public void run() {
                traveler_video_story_handler.post(traveler_video_story_runnable);
            }
        }, 100, 3000);


        /// Shopping Image Story
        shopping_image_story_runnable = new Runnable() {
            public void run() {

                if (page_position >= slider_image_shopping_list.size() - 1) {
                    page_position = 0;
                } else {
                    page_position = page_position + 1;
                }
                vp_shopping_image_slider.setCurrentItem(page_position, true);
            }
        };

        moTimer_shopping_image_story = new Timer();
        moTimer_shopping_image_story.schedule(new TimerTask() {
            @Override
            public void run() {
                shopping_image_story_handler.post(shopping_image_story_runnable);
            }
        }, 100, 3000);


        /// Shopping Video Story
        shopping_video_story_runnable = new Runnable() {
            public void run() {

                if (page_position_shopping_video_story >= slider_video_shopping_list.size() - 1) {
                    page_position_shopping_video_story = 0;
                } else {
                    page_position_shopping_video_story = page_position_shopping_video_story + 1;
                }
                vp_shopping_video_slider.setCurrentItem(page_position_shopping_video_story, true);
            }
        };

        moTimer_shopping_video_story = new Timer();
        moTimer_shopping_video_story.schedule(new TimerTask() {
            @Override
            public void run() {
                shopping_video_story_handler.post(shopping_video_story_runnable);
            }
        }, 100, 3000);

        // The header is filled only when the response carries data.
        if (loGetTravelerProfile.getData() != null) {
            // Uses the same empty-path swap, placeholder and error drawable as commonData.
            Picasso.with(getActivity())
                    .load(TextUtils.isEmpty(loGetTravelerProfile.getData().getCover_image()) ? "0" : loGetTravelerProfile.getData().getCover_image())
                    .placeholder(R.mipmap.ic_launcher)
                    .transform(new CircleTransform())
                    .error(R.mipmap.ic_launcher)
                    .into(loImgLogo);
            TextView loTxtUserName, loTxtHome, loTxtDestination, loTxtTravelDate, loTxtTravelLanguage, loTxtMustGo, loTxtTripInfo, fstxtContactTraveler;
            loTxtUserName = (TextView) view.findViewById(R.id.txtUserName);
            loTxtHome = (TextView) view.findViewById(R.id.txtHome);
            loTxtDestination = (TextView) view.findViewById(R.id.txtDestination);
            loTxtTravelDate = (TextView) view.findViewById(R.id.txtTravelDate);
            loTxtTravelLanguage = (TextView) view.findViewById(R.id.txtTravelLanguage);
            loTxtTripInfo = (TextView) view.findViewById(R.id.txtTripInfo);
            loTxtMustGo = (TextView) view.findViewById(R.id.txtMustGo);
            // Looked up here, though its click listener was already set in init.
            fstxtContactTraveler = (TextView) view.findViewById(R.id.txtContactTraveler);
            // Empty formatted dates become N/A, as in commonData.
            String fs = TextUtils.isEmpty(com.lormeRel.app.util.Common.getDateTimeStringServer(loGetTravelerProfile.getData().getStart_date())) ? "N/A" : com.lormeRel.app.util.Common.getDateTimeStringServer(loGetTravelerProfile.getData().getStart_date());
            String ts = TextUtils.isEmpty(com.lormeRel.app.util.Common.getDateTimeStringServer(loGetTravelerProfile.getData().getEnd_date())) ? "N/A" : com.lormeRel.app.util.Common.getDateTimeStringServer(loGetTravelerProfile.getData().getEnd_date());
            loTxtUserName.setText(loGetTravelerProfile.getData().getUser().getName());
            loTxtHome.setText(loGetTravelerProfile.getData().getHome().getCountry_name());
            loTxtDestination.setText(loGetTravelerProfile.getData().getDestination().getCountry_name());
            loTxtTravelDate.setText(fs + " to " + ts);
            loTxtTravelLanguage.setText(loGetTravelerProfile.getData().getPreferred_language());
            loTxtTripInfo.setText(loGetTravelerProfile.getData().getAbout_me());
            loTxtMustGo.setText(loGetTravelerProfile.getData().getMust_go_places());
        }
    }

    /**
     * Replaces whatever fills content_frame and adds the change to the back stack with no name.
     * Going back therefore returns here, and this fragment's view is rebuilt through onCreateView.
     */
    public void startFragment(Fragment fragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * Stops the sliders together with the view, since their runnables move pagers that belong to
     * it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView sets the sliders up again for the next view
        cancelSliders();
    }

    @Override
    public void onDestroy() {
        // Cancels again here. Timer.cancel and removeCallbacks have no further effect when
        // repeated, so the call after onDestroyView changes nothing.
        super.onDestroy();
        cancelSliders();
    }

    /**
     * Removes any step already posted to each handler and cancels each timer, so no further ticks
     * are scheduled. One null check covers all eight calls because commonData or apiData sets all
     * four handlers, runnables and timers in a single run on the main thread.
     */
    private void cancelSliders() {
        // Sliders are only set up once the profile data has been shown
        if (moTimer_shopping_image_story != null) {
            shopping_image_story_handler.removeCallbacks(shopping_image_story_runnable);
            traveler_image_story_handler.removeCallbacks(traveler_image_story_runnable);
            traveler_video_story_handler.removeCallbacks(traveler_video_story_runnable);
            shopping_video_story_handler.removeCallbacks(shopping_video_story_runnable);
            moTimer_shopping_image_story.cancel();
            moTimer_traveler_image_story.cancel();
            moTimer_traveler_video_story.cancel();
            moTimer_shopping_video_story.cancel();
        }
    }

    /**
     * Rebuilds the shopping image dot row: one unfilled dot per image, then the dot at currentPage
     * is filled. currentPage must be below the list size. For example, 3 images and page 1 give
     * unfilled, filled, unfilled.
     */
    private void shopping_image_story_addBottomDots(int currentPage) {
        dots = new ImageView[slider_image_shopping_list.size()];

        if (dots != null) {
            // The old dots are cleared before the detach check, so a call while detached leaves
            // this row empty.
            ll_dots.removeAllViews();
            if (getActivity() != null) {

                for (int i = 0; i < dots.length; i++) {
                    dots[i] = new ImageView(getActivity());
                    dots[i].setBackgroundResource(R.drawable.round_dots_unfill);
                    // Padding and margins here are raw pixels, not dp.
                    dots[i].setPadding(10, 10, 10, 10);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(5, 5, 5, 5);
                    dots[i].setLayoutParams(params);
                    ll_dots.addView(dots[i]);
                }

                // With an empty list there is no dot at index 0, so none is filled.
                if (dots.length > 0)
                    dots[currentPage].setBackgroundResource(R.drawable.round_dots_fill);
            }
        }
    }

    /**
     * Rebuilds the traveler image dot row, with the same layout and fill rule as the shopping
     * image row. Here the detach check comes first, so a call while detached leaves the old dots
     * in place.
     */
    private void traveler_image_story_addBottomDots(int currentPage) {
        dots_travel_story_ = new ImageView[slider_travel_story_image_list.size()];
        if (getActivity() != null) {
            if (dots_travel_story_ != null) {
                ll_travel_story_dots.removeAllViews();
                for (int i = 0; i < dots_travel_story_.length; i++) {
                    dots_travel_story_[i] = new ImageView(getActivity());
                    dots_travel_story_[i].setBackgroundResource(R.drawable.round_dots_unfill);
                    dots_travel_story_[i].setPadding(10, 10, 10, 10);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(5, 5, 5, 5);
                    dots_travel_story_[i].setLayoutParams(params);
                    ll_travel_story_dots.addView(dots_travel_story_[i]);
                }
                // An empty traveler image list draws no dots and fills none.
                if (dots_travel_story_.length > 0)
                    dots_travel_story_[currentPage].setBackgroundResource(R.drawable.round_dots_fill);
            }
        }
    }

    /**
     * Rebuilds the traveler video dot row from the size of slider_travel_story_video_list, filling
     * the dot at currentPage.
     */
    private void traveler_video_story_addBottomDots(int currentPage) {
        dots_travel_video_story = new ImageView[slider_travel_story_video_list.size()];
        if (getActivity() != null) {
            if (dots_travel_video_story != null) {
                ll_travel_story_video_dots.removeAllViews();
                for (int i = 0; i < dots_travel_video_story.length; i++) {
                    dots_travel_video_story[i] = new ImageView(getActivity());
                    dots_travel_video_story[i].setBackgroundResource(R.drawable.round_dots_unfill);
                    dots_travel_video_story[i].setPadding(10, 10, 10, 10);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(5, 5, 5, 5);
                    dots_travel_video_story[i].setLayoutParams(params);
                    ll_travel_story_video_dots.addView(dots_travel_video_story[i]);
                }
                // An empty video list leaves the row empty and fills no dot.
                if (dots_travel_video_story.length > 0)
                    dots_travel_video_story[currentPage].setBackgroundResource(R.drawable.round_dots_fill);
            }
        }
    }

    /**
     * Rebuilds the shopping video dot row. Its length follows slider_video_shopping_list, which
     * must already exist when this is called.
     */
    private void shopping_video_story_addBottomDots(int currentPage) {
        dots_video_shopping = new ImageView[slider_video_shopping_list.size()];
        if (getActivity() != null) {
            if (dots_video_shopping != null) {
                ll_dots_video_shopping.removeAllViews();
                for (int i = 0; i < dots_video_shopping.length; i++) {
                    dots_video_shopping[i] = new ImageView(getActivity());
                    dots_video_shopping[i].setBackgroundResource(R.drawable.round_dots_unfill);
                    dots_video_shopping[i].setPadding(10, 10, 10, 10);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(5, 5, 5, 5);
                    dots_video_shopping[i].setLayoutParams(params);
                    ll_dots_video_shopping.addView(dots_video_shopping[i]);
                }
                // The fill is skipped for an empty list, where no dot exists to fill.
                if (dots_video_shopping.length > 0)
                    dots_video_shopping[currentPage].setBackgroundResource(R.drawable.round_dots_fill);
            }

        }
    }
}
