/*
 * Shows one traveler's profile, taken either from a search result passed in the fragment arguments
 * or fetched from the server by item ID when the "isCallAPI" argument is set. init wires the
 * buttons and picks the source. commonData (search result) or apiData (server response, reached
 * through getTravelerProfileDetailsTask) then splits the traveler stories into an image list and a
 * video list by file extension. Those lists feed two ViewPagers, each with a row of dot
 * indicators, and fill the header text. Each pager advances every 3 seconds: a Timer thread posts
 * a runnable to a main-thread Handler. cancelSliders stops both when the view or the fragment is
 * destroyed.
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
import com.lormeRel.app.adapters.ImageTextSliderPagerTravelerAdapter;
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

public class TravelerProfileFragment extends Fragment {
    String TAG = "TravelerProfileFragment";
    View moView;
    /**
     * Index the image auto-advance runnable last moved the pager to. Only that runnable changes
     * it, so a manual swipe does not update it.
     */
    int page_position_travel_story = 0;
    /**
     * Same counter as above, for the video pager.
     */
    int page_position_travel_video_story = 0;
    /**
     * Image story URLs. Kept index-aligned with slider_travel_story_Text_list, because each
     * image's caption is added at the same time.
     */
    ArrayList<String> slider_travel_story_image_list;
    ArrayList<String> slider_travel_story_video_list;
    /**
     * Captions for slider_travel_story_video_list, index-aligned with it. The video adapter is
     * built from the URL list alone.
     */
    ArrayList<String> slider_travel_story_video_text_list;
    ArrayList<String> slider_travel_story_Text_list;
    ImageView loImgLogo;
    private LinearLayout ll_travel_story_dots, ll_travel_story_video_dots;
    private ViewPager vp_travel_story_slider, vp_travel_story_video_slider;
    ImageTextSliderPagerTravelerAdapter sliderPagerAdapter;
    VideoSliderPagerTravelerAdapter sliderPagerAdapterVideo;
    /**
     * Dot views for each pager. Rebuilt in full on every page selection, so they only live as long
     * as the current dot row.
     */
    private ImageView[] dots_travel_story, dots_travel_video_story;
    /**
     * Handlers created on the main thread, so the runnables they receive from the Timer threads
     * can touch the ViewPagers.
     */
    Handler traveler_image_story_handler, traveler_video_story_handler;
    Runnable traveler_image_story_runnable, traveler_video_story_runnable;
    /**
     * Each Timer owns a background thread that keeps ticking until cancelSliders cancels it.
     */
    Timer moTimer_traveler_image_story, moTimer_traveler_video_story;
    /**
     * True means the profile is loaded from the server using miItemID; false means the serialized
     * search result in loGetSearchTravelerProfile is used.
     */
    boolean isCallAPI;
    /**
     * Appended to the profile-details request path. It is 0 when the argument is absent, because
     * Bundle.getInt defaults to 0.
     */
    int miItemID;
    /**
     * Set only by the background task's onPostExecute from the parsed JSON; null until the request
     * succeeds.
     */
    GetTravelerProfile loGetTravelerProfile;
    GetSearchTravelerProfile.DataBeanX.DataBean loGetSearchTravelerProfile;
    boolean isShowContactButton;

    /**
     * Runs on every resume, so the toolbar title and back arrow are reset each time this fragment
     * returns to the front. The cast means the host activity must be MainActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.traveler_profile));
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry, returning to whatever fragment opened this
                // profile.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * inputs arrive through setArguments instead.
     */
    public TravelerProfileFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // moView is assigned before init runs, because init looks up most views through moView
        // rather than through its parameter.
        moView = inflater.inflate(R.layout.fragment_traveler_profile, container, false);
        init(moView);
        return moView;
    }

    private void init(final View view) {
        Log.i(TAG, "image_arraylist yz : ");

        if (getArguments() != null) {
            // Arguments read here: "Response" (serialized search result), "isCallAPI",
            // "isShowContactButton" and "ItemID". Missing booleans come back false.
            loGetSearchTravelerProfile = (GetSearchTravelerProfile.DataBeanX.DataBean) getArguments().getSerializable("Response");
            isCallAPI = getArguments().getBoolean("isCallAPI");
            isShowContactButton = getArguments().getBoolean("isShowContactButton");
            miItemID = getArguments().getInt("ItemID");
        }

        vp_travel_story_slider = (ViewPager) moView.findViewById(R.id.vp_traveler_story_slider);
        ll_travel_story_dots = (LinearLayout) moView.findViewById(R.id.ll_travel_story_dots);

        // The lists are created anew each time the view is built, so a recreated view does not add
        // stories to lists left over from the previous one.
        slider_travel_story_image_list = new ArrayList<>();
        slider_travel_story_Text_list = new ArrayList<>();
        slider_travel_story_video_list = new ArrayList<>();
        slider_travel_story_video_text_list = new ArrayList<>();

        // Opens the continuation screen with whichever profile object matches the data source,
        // under the key "isApiCall". This differs from the "isCallAPI" key this fragment reads.
        view.findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TravelerProfileContFragment loFrag = new TravelerProfileContFragment();
                Bundle loBundle = new Bundle();
                if (isCallAPI)
                    loBundle.putSerializable("Response", loGetTravelerProfile);
                else
                    loBundle.putSerializable("Response", loGetSearchTravelerProfile);
                loBundle.putBoolean("isApiCall", isCallAPI);
                loFrag.setArguments(loBundle);
                startFragment(loFrag);
            }
        });
        // The scroll-to-top button scrolls the ScrollView to its top and then hides itself.
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrl);
        view.findViewById(R.id.btnTopScroll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                moView.findViewById(R.id.btnTopScroll).setVisibility(View.GONE);
            }
        });
        // Compares each MOVE event's y with the previous one kept in y1. For example, a previous y
        // of 500 and a current y of 480 give 20 > 0, so the button is shown. Going from 480 to 520
        // gives -40, so it is hidden. y1 is never reset, so the first MOVE of a new gesture
        // compares against the last MOVE of the previous one.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            float y0 = 0;
            float y1 = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    y0 = event.getY();
                    if (y1-y0>0) {
                        Log.i("Y", "+");
                        moView.findViewById(R.id.btnTopScroll).setVisibility(View.VISIBLE);
                    }else if (y1-y0<0){
                        Log.i("Y", "-");
                        moView.findViewById(R.id.btnTopScroll).setVisibility(View.GONE);
                    }
                    y1=event.getY();
                }

                // Returning false leaves the event unconsumed, so the ScrollView still performs
                // the actual scroll.
                return false;
            }
        });
        vp_travel_story_video_slider = (ViewPager) moView.findViewById(R.id.vp_traveler_story_video_slider);
        ll_travel_story_video_dots = (LinearLayout) moView.findViewById(R.id.ll_travel_story_video_dots);

        loImgLogo = (ImageView) view.findViewById(R.id.imgLogo);
        // The contact text opens a chat with this traveler. The ids and the name come from the
        // same source the profile was shown from.
        TextView loMsgContact = (TextView) view.findViewById(R.id.txtContactTraveler);
        loMsgContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the server path, a tap before the response has been parsed is ignored, since
                // there is no user to address yet.
                if (isCallAPI && (loGetTravelerProfile == null || loGetTravelerProfile.getData() == null))
                    return;
                TravelerChatRoomFragment loFrag = new TravelerChatRoomFragment();
                Bundle loBundle = new Bundle();
                loBundle.putBoolean("isFromProfiles", true);
                if (isCallAPI) {
                    loBundle.putInt("receiverId", loGetTravelerProfile.getData().getUser_id());
                    loBundle.putString("Name", loGetTravelerProfile.getData().getUser().getName());
                    loBundle.putInt("TravelerProfileId", loGetTravelerProfile.getData().getId());
                    // An empty avatar URL is sent as the string "0" rather than an empty string.
                    loBundle.putString("profilePic", TextUtils.isEmpty(loGetTravelerProfile.getData().getUser().getImage()) ? "0" : loGetTravelerProfile.getData().getUser().getImage());

                } else {
                    loBundle.putInt("receiverId", loGetSearchTravelerProfile.getUser_id());
                    loBundle.putString("Name", loGetSearchTravelerProfile.getUser().getName());
                    loBundle.putInt("TravelerProfileId", loGetSearchTravelerProfile.getId());
                    // Only the search-result path sets "isFromInbox" explicitly. The server path
                    // leaves it out of the bundle.
                    loBundle.putBoolean("isFromInbox", false);
                    loBundle.putString("profilePic", TextUtils.isEmpty(loGetSearchTravelerProfile.getUser().getImage()) ? "0" : loGetSearchTravelerProfile.getUser().getImage());
                }

                loFrag.setArguments(loBundle);
                startFragment(loFrag);
            }
        });


        // Either start the request, which later calls apiData, or show the passed-in data right
        // away. With no network, only an error is shown and the views stay unfilled.
        if (isCallAPI) {
            if (Common.isInternetAvailable(getActivity())) {
                new getTravelerProfileDetailsTask().execute();
            } else
                Common.networkError(getActivity());
        } else {
            commonData(view);
        }
    }

    /**
     * Fills the sliders and the header from the search-result object passed in the arguments. It
     * is the counterpart of apiData, which reads the server response instead.
     */
    private void commonData(View view) {
        if (loGetSearchTravelerProfile.getTraveller_stories() != null) {

            for (int i = 0; i < loGetSearchTravelerProfile.getTraveller_stories().size(); i++) {
                String story = loGetSearchTravelerProfile.getTraveller_stories().get(i).getStory().toLowerCase(Locale.ROOT);
                // Substring test on the lower-cased name: any story containing ".png", ".jpg" or
                // ".jpeg" anywhere counts as an image, so ".JPG" does too. Everything else goes to
                // the video list.
                if (story.contains(".png") || story.contains(".jpg") || story.contains(".jpeg")) {
                    slider_travel_story_image_list.add(loGetSearchTravelerProfile.getTraveller_stories().get(i).getStory());
                    slider_travel_story_Text_list.add(loGetSearchTravelerProfile.getTraveller_stories().get(i).getCaption());
                } else {
                    slider_travel_story_video_list.add(loGetSearchTravelerProfile.getTraveller_stories().get(i).getStory());
                    slider_travel_story_video_text_list.add(loGetSearchTravelerProfile.getTraveller_stories().get(i).getCaption());
                    Log.i(TAG, "video_arraylist zsasasas : " + loGetSearchTravelerProfile.getTraveller_stories().get(i).getStory());
                }

            }
        }
        // With no stories of a kind, that slider's placeholder view is made visible. Once any
        // story of that kind exists, the placeholder is hidden.
        if (slider_travel_story_image_list.size() <= 0) {
            view.findViewById(R.id.im_slider).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.im_slider).setVisibility(View.GONE);
        }
        if (slider_travel_story_video_list.size() <= 0)
            view.findViewById(R.id.rlTravelerVideoMaskView).setVisibility(View.VISIBLE); else
            view.findViewById(R.id.rlTravelerVideoMaskView).setVisibility(View.GONE);

        Log.i(TAG, "image_arraylist z : " + slider_travel_story_image_list.size());
        // The image adapter gets both URL and caption lists and relies on them being the same
        // length and order.
        sliderPagerAdapter = new ImageTextSliderPagerTravelerAdapter(getActivity(), slider_travel_story_image_list, slider_travel_story_Text_list, true);
        vp_travel_story_slider.setAdapter(sliderPagerAdapter);
        // Redraws the dot row whenever a page becomes selected, whether by swipe or by the
        // auto-advance.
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

        sliderPagerAdapterVideo = new VideoSliderPagerTravelerAdapter(getActivity(), slider_travel_story_video_list);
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
        // Draws the initial dot rows with the first page filled. An empty list produces no dots.
        traveler_image_story_addBottomDots(0);
        traveler_video_story_addBottomDots(0);


        // These run on the UI thread inside onCreateView, so both Handlers are bound to the main
        // looper.
        traveler_image_story_handler = new Handler();
        traveler_video_story_handler = new Handler();


        // Cycles the counter through 0..size-1. With 3 images the ticks give 1, 2, 0, 1...
        traveler_image_story_runnable = new Runnable() {
            @Override
            public void run() {
                // With an empty list, size-1 is -1, so the test 0 >= -1 always resets to 0 and
                // setCurrentItem(0) is a no-op. With one image, the counter stays at 0.
                if (page_position_travel_story >= slider_travel_story_image_list.size() - 1) {
                    page_position_travel_story = 0;
                } else {
                    page_position_travel_story = page_position_travel_story + 1;
                }
                vp_travel_story_slider.setCurrentItem(page_position_travel_story, true);
            }
        };
        moTimer_traveler_image_story = new Timer();
        // The first tick comes 100 ms after scheduling, then one every 3000 ms. The Timer thread
        // only posts; the page change happens on the main thread.
        moTimer_traveler_image_story.schedule(new TimerTask() {
            public void run() {
                traveler_image_story_handler.post(traveler_image_story_runnable);
            }
        }, 100, 3000);

        moTimer_traveler_video_story = new Timer();
        // Same 100 ms / 3000 ms schedule for the video pager, posting
        // traveler_video_story_runnable.
        moTimer_traveler_video_story.schedule(new TimerTask() {
            public void run() {
                traveler_video_story_handler.post(traveler_video_story_runnable);
            }
        }, 100, 3000);


        if (loGetSearchTravelerProfile != null) {


            // Loads the avatar through Picasso with a circular crop. The launcher icon is shown
            // while loading and on failure; an empty URL is replaced by "0" before loading.
            Picasso.with(getActivity()).load(TextUtils.isEmpty(loGetSearchTravelerProfile.getUser().getImage()) ? "0" : loGetSearchTravelerProfile.getUser().getImage()).placeholder(R.mipmap.ic_launcher).transform(new CircleTransform()).error(R.mipmap.ic_launcher).into(loImgLogo);
            TextView loTxtUserName = (TextView) view.findViewById(R.id.txtUserName);
            TextView loTxtHome = (TextView) view.findViewById(R.id.txtHome);
            TextView loTxtDestination = (TextView) view.findViewById(R.id.txtDestination);
            TextView loTxtTravelDate = (TextView) view.findViewById(R.id.txtTravelDate);
            TextView loTxtTravelLanguage = (TextView) view.findViewById(R.id.txtTravelLanguage);
            TextView loTxtTripInfo = (TextView) view.findViewById(R.id.txtTripInfo);
            TextView loTxtMustGo = (TextView) view.findViewById(R.id.txtMustGo);
            // An empty formatted date becomes "N/A", so a missing start date shows as "N/A to <end
            // date>".
            String from = TextUtils.isEmpty(Common.getDateTimeStringServer(loGetSearchTravelerProfile.getStart_date())) ? "N/A" : Common.getDateTimeStringServer(loGetSearchTravelerProfile.getStart_date());
            String to = TextUtils.isEmpty(Common.getDateTimeStringServer(loGetSearchTravelerProfile.getEnd_date())) ? "N/A" : Common.getDateTimeStringServer(loGetSearchTravelerProfile.getEnd_date());
            loTxtUserName.setText(loGetSearchTravelerProfile.getUser().getName());
            loTxtHome.setText(loGetSearchTravelerProfile.getHome().getCountry_name());
            loTxtDestination.setText(loGetSearchTravelerProfile.getDestination().getCountry_name());
            loTxtTravelDate.setText(from + " to " + to);
            loTxtTravelLanguage.setText(loGetSearchTravelerProfile.getPreferred_language());
            loTxtTripInfo.setText(loGetSearchTravelerProfile.getAbout_me());
            loTxtMustGo.setText(loGetSearchTravelerProfile.getMust_go_places());
        }


    }

    /**
     * Same rendering as commonData, but reads every value through loGetTravelerProfile.getData().
     * It is called only from onPostExecute after a parsed 200 response, so it runs on the main
     * thread.
     */
    private void apiData(final View view) {

        if (loGetTravelerProfile.getData().getTraveller_stories() != null) {

            for (int i = 0; i < loGetTravelerProfile.getData().getTraveller_stories().size(); i++) {
                String story = loGetTravelerProfile.getData().getTraveller_stories().get(i).getStory().toLowerCase(Locale.ROOT);
                // Same extension test as in commonData: anything not containing .png, .jpg or
                // .jpeg goes to the video list.
                if (story.contains(".png") || story.contains(".jpg") || story.contains(".jpeg")) {
                    slider_travel_story_image_list.add(loGetTravelerProfile.getData().getTraveller_stories().get(i).getStory());
                    slider_travel_story_Text_list.add(loGetTravelerProfile.getData().getTraveller_stories().get(i).getCaption());
                } else {
                    slider_travel_story_video_list.add(loGetTravelerProfile.getData().getTraveller_stories().get(i).getStory());
                    slider_travel_story_video_text_list.add(loGetTravelerProfile.getData().getTraveller_stories().get(i).getCaption());
                    Log.i(TAG, "video_arraylist zsasasas : " + loGetTravelerProfile.getData().getTraveller_stories().get(i).getStory());
                }

            }
        }
        // Toggles each slider's empty-state placeholder in the same way as commonData does.
        if (slider_travel_story_image_list.size() <= 0) {
            view.findViewById(R.id.im_slider).setVisibility(View.VISIBLE);
        } else view.findViewById(R.id.im_slider).setVisibility(View.GONE);
        if (slider_travel_story_video_list.size() <= 0)
            view.findViewById(R.id.rlTravelerVideoMaskView).setVisibility(View.VISIBLE); else
            view.findViewById(R.id.rlTravelerVideoMaskView).setVisibility(View.GONE);

        Log.i(TAG, "image_arraylist z : " + slider_travel_story_image_list.size());
        // New adapters replace any set earlier on this view. Each call also adds one more
        // page-change listener.
        sliderPagerAdapter = new ImageTextSliderPagerTravelerAdapter(getActivity(), slider_travel_story_image_list, slider_travel_story_Text_list, true);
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

        sliderPagerAdapterVideo = new VideoSliderPagerTravelerAdapter(getActivity(), slider_travel_story_video_list);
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

        // Initial dot rows with page 0 filled. The video and image rows are independent, so their
        // order does not matter.
        traveler_video_story_addBottomDots(0);
        traveler_image_story_addBottomDots(0);
        // The Handlers are created here on the main thread, because onPostExecute runs there.
        traveler_image_story_handler = new Handler();
        traveler_video_story_handler = new Handler();
        traveler_image_story_runnable = new Runnable() {
            @Override
            public void run() {
                if (page_position_travel_story >= slider_travel_story_image_list.size() - 1) {
                    page_position_travel_story = 0;
                } else {
                    page_position_travel_story = page_position_travel_story + 1;
                }
                vp_travel_story_slider.setCurrentItem(page_position_travel_story, true);
            }
        };
        // Image auto-advance: first tick after 100 ms, then every 3000 ms.
        moTimer_traveler_image_story = new Timer();
        moTimer_traveler_image_story.schedule(new TimerTask() {
            public void run() {
                traveler_image_story_handler.post(traveler_image_story_runnable);
            }
        }, 100, 3000);


        // Same 0..size-1 cycle as the image slider, over the video list.
        traveler_video_story_runnable = new Runnable() {
            @Override
            public void run() {
                if (page_position_travel_video_story >= slider_travel_story_video_list.size() - 1) {
                    page_position_travel_video_story = 0;
                } else {
                    page_position_travel_video_story = page_position_travel_video_story + 1;
                }
                vp_travel_story_video_slider.setCurrentItem(page_position_travel_video_story, true);
            }
        };
        // The video runnable is assigned before its Timer starts, so the first tick 100 ms later
        // has a runnable to post.
        moTimer_traveler_video_story = new Timer();
        moTimer_traveler_video_story.schedule(new TimerTask() {
            public void run() {
                traveler_video_story_handler.post(traveler_video_story_runnable);
            }
        }, 100, 3000);

        // The header fields are filled only when the response carried a data object.
        if (loGetTravelerProfile.getData() != null) {


            Picasso.with(getActivity()).load(TextUtils.isEmpty(loGetTravelerProfile.getData().getUser().getImage()) ? "0" : loGetTravelerProfile.getData().getUser().getImage()).placeholder(R.mipmap.ic_launcher).transform(new CircleTransform()).error(R.mipmap.ic_launcher).into(loImgLogo);
            TextView loTxtUserName = (TextView) view.findViewById(R.id.txtUserName);
            TextView loTxtHome = (TextView) view.findViewById(R.id.txtHome);
            TextView loTxtDestination = (TextView) view.findViewById(R.id.txtDestination);
            TextView loTxtTravelDate = (TextView) view.findViewById(R.id.txtTravelDate);
            TextView loTxtTravelLanguage = (TextView) view.findViewById(R.id.txtTravelLanguage);
            TextView loTxtTripInfo = (TextView) view.findViewById(R.id.txtTripInfo);
            TextView loTxtMustGo = (TextView) view.findViewById(R.id.txtMustGo);
            TextView loMsgContact = (TextView) view.findViewById(R.id.txtContactTraveler);
            // Start and end dates are formatted by Common.getDateTimeStringServer; an empty result
            // is replaced by "N/A".
            String from = TextUtils.isEmpty(Common.getDateTimeStringServer(loGetTravelerProfile.getData().getStart_date())) ? "N/A" : Common.getDateTimeStringServer(loGetTravelerProfile.getData().getStart_date());
            String to = TextUtils.isEmpty(Common.getDateTimeStringServer(loGetTravelerProfile.getData().getEnd_date())) ? "N/A" : Common.getDateTimeStringServer(loGetTravelerProfile.getData().getEnd_date());
            loTxtUserName.setText(loGetTravelerProfile.getData().getUser().getName());
            loTxtHome.setText(loGetTravelerProfile.getData().getHome().getCountry_name());
            loTxtDestination.setText(loGetTravelerProfile.getData().getDestination().getCountry_name());
            loTxtTravelDate.setText(from + " to " + to);
            loTxtTravelLanguage.setText(loGetTravelerProfile.getData().getPreferred_language());
            loTxtTripInfo.setText(loGetTravelerProfile.getData().getAbout_me());
            loTxtMustGo.setText(loGetTravelerProfile.getData().getMust_go_places());
        }


    }

    /**
     * Replaces the content_frame container and records the transaction on the back stack, so the
     * toolbar back arrow returns to this profile.
     */
    public void startFragment(Fragment fragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    /**
     * The Timer threads keep firing after the view is gone unless cancelled. cancel stops
     * future ticks, and removeCallbacks drops a tick already queued on the handler.
     */
    @Override
    public void onDestroyView() {
        // onDestroyView and onDestroy both cancel the sliders. Calling this twice is harmless,
        // because a repeated Timer.cancel has no effect and removeCallbacks on an empty queue does
        // nothing.
        super.onDestroyView();
        // onCreateView sets the sliders up again for the next view
        cancelSliders();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers the case where the fragment is destroyed without its view being torn down first.
        cancelSliders();
    }

    private void cancelSliders() {
        // Sliders are only set up once the profile data is shown
        if (traveler_image_story_handler != null)
            traveler_image_story_handler.removeCallbacks(traveler_image_story_runnable);
        // Each member is null-checked on its own, since the handlers and timers are created only
        // after data is shown.
        if (moTimer_traveler_image_story != null)
            moTimer_traveler_image_story.cancel();
        if (traveler_video_story_handler != null)
            traveler_video_story_handler.removeCallbacks(traveler_video_story_runnable);
        if (moTimer_traveler_video_story != null)
            moTimer_traveler_video_story.cancel();
    }

    /**
     * Rebuilds the whole image dot row: one unfilled dot per image, then fills the dot at
     * currentPage. For example, 3 images with currentPage 1 give unfilled, filled, unfilled.
     * currentPage must be below the image count.
     */
    private void traveler_image_story_addBottomDots(int currentPage) {
        dots_travel_story = new ImageView[slider_travel_story_image_list.size()];
        // After the fragment detaches, getActivity() is null and no ImageView can be created, so
        // nothing is drawn.
        if (getActivity() == null || dots_travel_story == null)
            return;
        // Clears the old dots first, so repeated page selections do not keep adding rows.
        ll_travel_story_dots.removeAllViews();
        for (int i = 0; i < dots_travel_story.length; i++) {
            dots_travel_story[i] = new ImageView(getActivity());
            dots_travel_story[i].setBackgroundResource(R.drawable.round_dots_unfill);
            // setPadding and setMargins take raw pixels, so the dot spacing is not scaled by
            // screen density.
            dots_travel_story[i].setPadding(10, 10, 10, 10);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 5, 5, 5);
            dots_travel_story[i].setLayoutParams(params);
            ll_travel_story_dots.addView(dots_travel_story[i]);
        }

        if (dots_travel_story.length > 0) {
            dots_travel_story[currentPage].setBackgroundResource(R.drawable.round_dots_fill);
        }
    }

    /**
     * Same rebuild as the image dots, sized by the video list and drawn into the video dot row.
     */
    private void traveler_video_story_addBottomDots(int currentPage) {
        dots_travel_video_story = new ImageView[slider_travel_story_video_list.size()];
        if (getActivity() == null || dots_travel_video_story == null)
            return;
        ll_travel_story_video_dots.removeAllViews();

        for (int i = 0; i < dots_travel_video_story.length; i++) {
            dots_travel_video_story[i] = new ImageView(getActivity());
            dots_travel_video_story[i].setBackgroundResource(R.drawable.round_dots_unfill);
            dots_travel_video_story[i].setPadding(10, 10, 10, 10);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 5, 5, 5);
            dots_travel_video_story[i].setLayoutParams(params);
            ll_travel_story_video_dots.addView(dots_travel_video_story[i]);
        }

        if (dots_travel_video_story.length > 0) {
            dots_travel_video_story[currentPage].setBackgroundResource(R.drawable.round_dots_fill);
        }
    }

    /*******************************************************
     * Get Traveler Profiles
     *******************************************************/
    private class getTravelerProfileDetailsTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
            // Uses MainActivity's static progress indicator, which onPostExecute hides.
            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected String doInBackground(String... arg0) {
            // The request path is the TRAVELERPROFILEDETAILS method name followed by "/" and the
            // item id; for item 42 it ends in "/42".
            return Common.GET(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.TRAVELERPROFILEDETAILS.toString() + "/" + String.valueOf(miItemID)));
        }

        @Override
        protected void onPostExecute(String foResult) {
            // The progress indicator is hidden before the detach check, so it is closed even when
            // the fragment is already gone.
            MainActivity.hideProgress();
            // Stops here once the activity or the view is gone, because apiData works on views.
            if (getActivity() == null || getView() == null)
                return;

            // A null or empty body ends the task silently, leaving the profile views empty.
            if (foResult == null || TextUtils.isEmpty(foResult)) {
            } else {
                // The HTTP status is read from the shared-preference session, not from the body.
                SharedPreferenceManager loSession = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "get onPostExecute foResult : " + foResult);

                Gson loGson = new Gson();
                // Gson maps the JSON onto GetTravelerProfile. Malformed JSON makes fromJson throw
                // JsonSyntaxException.
                loGetTravelerProfile = loGson.fromJson(foResult, GetTravelerProfile.class);
                if (loGetTravelerProfile != null) {
                    if (loSession.getResponseCode() == 200) {
                        // The stored code is reset to 0 after a 200, so the same 200 is not read
                        // again on a later check.
                        loSession.setResponseCode(0);
                        apiData(moView);
                    } else {
                        // A parsed body with any status other than 200 only shows the generic
                        // error dialog; no data is rendered.
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                }
            }
        }
    }
}
