/*
 * Shows a read-only preview of an activity listing built from the fragment's arguments: text
 * fields, a cover image, a round profile image and an auto-advancing image slider with page dots.
 * onCreateView inflates the layout and calls init, which reads the arguments, binds the views and
 * then calls setBundleValue to fill them. The order matters because setBundleValue writes into the
 * views and the slider list that init prepares. A Timer on a background thread posts a Runnable to
 * a main-thread Handler every three seconds to move the ViewPager, and onDestroy stops both.
 */
package com.lormeRel.app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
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
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.Log;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MyActivityPreviewFragment extends Fragment {
    View moView;

    String TAG = "MyActivityFragment";

    TextView moTxtCountryName, moTxtCategory, moTxtTitle,moTxtDescription, moTxtPrice,
            moTxtName, moTxtWebsite, moTxtEmail ,moTxtTelephone, moTxtLocation,
            moTxtStartDate, moTxtEndDate;

    ImageView moImgLogo, moImgCovor;

    String msTxtCountryName, msTxtCategory, msTxtTitle,msTxtDescription, msTxtPrice,
            msTxtName, msTxtWebsite, msTxtEmail ,msTxtTelephone, msTxtLocation,
            msTxtStartDate, msTxtEndDate, msCoverImage, msUserImage;
    int miItemID;

    boolean isCallAPI, isShowContactButton;

    //traveler_story slider
    Handler traveler_image_story_handler;
    /**
     * Moves the slider one page. setBundleValue creates a new one on each call, and both
     * setBundleValue and onDestroy remove it from the Handler.
     */
    private Runnable traveler_image_story_runnable;
    Timer moTimer_traveler_image_story;
    private ViewPager vp_travel_story_slider;
    /**
     * Rebuilt from scratch on every page change, one ImageView per image.
     */
    private ImageView[] dots_travel_story_;
    ImageTextSliderPagerTravelerAdapter sliderPagerAdapter;
    private LinearLayout ll_travel_story_dots;
    /**
     * The text list is created empty in init and only handed to the slider adapter.
     */
    ArrayList<String> slider_travel_story_image_list,slider_travel_story_Text_list;
    /**
     * Page the auto-advance last moved to. Manual swipes do not update it, so the next tick
     * continues from this value rather than from the page on screen.
     */
    int page_position_travel_story = 0;

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes the host is MainActivity. setupToolbar sets the title and returns the
        // Toolbar, so the back icon is attached again on every resume.
        Toolbar toolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.things_create_activity));

        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can arrive after the fragment is detached, when getActivity() returns
                // null. Popping the back stack returns to the screen that added this preview.
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        moView = inflater.inflate(R.layout.fragment_my_activity, container, false);
        // init must run after moView is assigned, because it looks up the slider views through the
        // field rather than its parameter.
        init(moView);
        return moView;
    }

    public void getBundleValue(){
        // A missing text key falls back to an empty string. When there are no arguments at all,
        // every field stays null.
        Bundle extra = getArguments();
        if (extra != null) {
            msTxtCountryName = extra.getString("Country", "");
            msTxtCategory = extra.getString("Category", "");
            msTxtTitle = extra.getString("Title", "");
            msTxtDescription = extra.getString("Description", "");
            msTxtPrice = extra.getString("Price", "");
            msTxtName = extra.getString("UserName", "");
            msTxtWebsite = extra.getString("Website", "");
            msTxtEmail = extra.getString("Email", "");
            msTxtTelephone = extra.getString("Telephone", "");
            msTxtLocation = extra.getString("Location", "");
            msTxtStartDate = extra.getString("Startdate", "");
            msTxtEndDate = extra.getString("Enddate", "");
            msCoverImage = extra.getString("BannerImage", "0");
            msUserImage = extra.getString("UserProfile", "0");
            // Null when the key is absent; init swaps null for an empty list before the slider is
            // built.
            slider_travel_story_image_list = extra.getStringArrayList("ActivityImage");
        }
    }

    public void setBundleValue(){
        // The cover is scaled to fill its view with center cropping. The launcher icon shows while
        // loading and on error.
        Picasso.with(getActivity())
                .load(msCoverImage)
                .placeholder(R.mipmap.ic_launcher)
                .fit()
                .centerCrop()
                .error(R.mipmap.ic_launcher)
                .into(moImgCovor);

        // The profile image goes through CircleTransform and, without fit(), is not resized to the
        // view.
        Picasso.with(getActivity())
                .load(msUserImage)
                .placeholder(R.mipmap.ic_launcher)
                .transform(new CircleTransform())
                .error(R.mipmap.ic_launcher)
                .into(moImgLogo);

        // Cancel any earlier timer and pending page posts before building new ones, so repeated
        // calls do not leave two timers driving the same ViewPager.
        if (moTimer_traveler_image_story != null) {
            moTimer_traveler_image_story.cancel();
        }
        if (traveler_image_story_handler != null) {
            traveler_image_story_handler.removeCallbacks(traveler_image_story_runnable);
        }
        // A Handler made here binds to the calling thread, which is the main thread during
        // onCreateView, so the posted Runnable may touch the ViewPager.
        traveler_image_story_handler = new Handler();
        // With no images, the static im_slider view stands in for the slider; otherwise it is
        // hidden.
        if (slider_travel_story_image_list.size() <= 0){
            moView.findViewById(R.id.im_slider).setVisibility(View.VISIBLE);
        }else {
            moView.findViewById(R.id.im_slider).setVisibility(View.GONE);
        }
        Log.i(TAG,"image_arraylist z : "+slider_travel_story_image_list.size());
        sliderPagerAdapter = new ImageTextSliderPagerTravelerAdapter(getActivity(),
                slider_travel_story_image_list,slider_travel_story_Text_list,true);
        vp_travel_story_slider.setAdapter(sliderPagerAdapter);
        vp_travel_story_slider.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageSelected(int position) {
                Log.i(TAG,"onPageSelected : "+position);
                // Only the dots follow a manual swipe; the auto-advance position is left as it
                // was.
                traveler_image_story_addBottomDots(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Draw the dots once for the first page, since onPageSelected does not fire for the
        // initial item.
        traveler_image_story_addBottomDots(0);

        traveler_image_story_runnable = new Runnable() {
            @Override
            public void run() {
                // Wraps after the last page. With three images the sequence is 0, 1, 2, 0. With an
                // empty list, size() - 1 is -1, so the position stays 0.
                if (page_position_travel_story >= slider_travel_story_image_list.size() - 1) {
                    page_position_travel_story = 0;
                } else {
                    page_position_travel_story = page_position_travel_story + 1;
                }
                vp_travel_story_slider.setCurrentItem(page_position_travel_story, true);
            }
        };
        // TimerTask runs on the Timer's own thread. That is why it only posts the Runnable to the
        // Handler instead of moving the ViewPager itself.
        moTimer_traveler_image_story = new Timer(); // This will create a new Thread
        // The first run comes after 100 ms, then one every 3000 ms. Since the position starts at
        // 0, the first tick moves to page 1 almost as soon as the screen opens.
        moTimer_traveler_image_story.schedule(new TimerTask() { // task to be scheduled
            @Override
            public void run() {
                traveler_image_story_handler.post(traveler_image_story_runnable);
            }
        }, 100, 3000);


        // All twelve TextViews must already have been found by init before this point.
        moTxtCountryName.setText(msTxtCountryName);
        moTxtCategory.setText(msTxtCategory);
        moTxtTitle.setText(msTxtTitle);
        moTxtDescription.setText(msTxtDescription);
        moTxtPrice.setText(msTxtPrice);
        moTxtName.setText(msTxtName);
        moTxtWebsite.setText(msTxtWebsite);
        moTxtEmail.setText(msTxtEmail);
        moTxtTelephone.setText(msTxtTelephone);
        moTxtLocation.setText(msTxtLocation);
        moTxtStartDate.setText(msTxtStartDate);
        moTxtEndDate.setText(msTxtEndDate);
    }
    private void init(View v) {
        // Read the arguments first, so the null check on the image list below sees what the Bundle
        // supplied.
        getBundleValue();
        moTxtCountryName = (TextView) v.findViewById(R.id.txtCountryName);
        moTxtCategory = (TextView) v.findViewById(R.id.txtCategory);
        moTxtTitle = (TextView) v.findViewById(R.id.txtTitle);
        moTxtDescription = (TextView) v.findViewById(R.id.txtDescription);
        moTxtPrice = (TextView) v.findViewById(R.id.txtPrice);
        moTxtName = (TextView) v.findViewById(R.id.txtName);
        moTxtWebsite = (TextView) v.findViewById(R.id.txtWebsite);
        moTxtEmail = (TextView) v.findViewById(R.id.txtEmail);
        moTxtTelephone = (TextView) v.findViewById(R.id.txtTelephone);
        moTxtLocation = (TextView) v.findViewById(R.id.txtLocation);
        moTxtStartDate = (TextView) v.findViewById(R.id.txtStartDate);
        moTxtEndDate = (TextView) v.findViewById(R.id.txtEndDate);
        moImgLogo = (ImageView) v.findViewById(R.id.imgLogo);
        moImgCovor = (ImageView) v.findViewById(R.id.imgCovor);

        //traveler story slider
        vp_travel_story_slider = (ViewPager) moView.findViewById(R.id.vp_traveler_story_slider);
        ll_travel_story_dots = (LinearLayout) moView.findViewById(R.id.ll_travel_story_dots);
        // keep the images passed in the arguments, if any
        if (slider_travel_story_image_list == null) {
            slider_travel_story_image_list = new ArrayList<>();
        }
        slider_travel_story_Text_list = new ArrayList<>();

        // Must follow every lookup above, because it writes into all of those views and the
        // slider.
        setBundleValue();
        // Declared final so the click listener below can capture it.
        final ScrollView scrl = (ScrollView) v.findViewById(R.id.scrl);
        v.findViewById(R.id.btnTopScroll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps to the top and hides the button until the next drag that moves the finger
                // upward shows it again.
                scrl.fullScroll(ScrollView.FOCUS_UP);
                moView.findViewById(R.id.btnTopScroll).setVisibility(View.GONE);
            }
        });
        scrl.setOnTouchListener(new View.OnTouchListener() {
            float y0 = 0, y1 = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    y0 = event.getY();
                    // y1 holds the previous move's y. For example, y1 = 500 and y0 = 480 give 20 >
                    // 0, so the button is shown. A move back down hides it, and equal values
                    // change nothing.
                    if (y1 - y0 > 0) {
                        Log.i("Y", "+");
                        //Down
                        moView.findViewById(R.id.btnTopScroll).setVisibility(View.VISIBLE);
                    } else if (y1 - y0 < 0) {
                        Log.i("Y", "-");
                        //Up
                        moView.findViewById(R.id.btnTopScroll).setVisibility(View.GONE);
                    }
                    y1 = event.getY();
                }
                // Returning false leaves the event to the ScrollView, so it still scrolls.
                return false;
            }
        });
    }

    /**
     * Replaces content_frame and adds the change to the back stack, so back returns here.
     */
    public void startFragment(Fragment fragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes pending posts and stops the timer thread, so no tick moves the ViewPager after
        // the fragment is destroyed.
        if (traveler_image_story_handler != null) {
            traveler_image_story_handler.removeCallbacks(traveler_image_story_runnable);
        }
        if (moTimer_traveler_image_story != null){
            moTimer_traveler_image_story.cancel();
        }
    }

    private void traveler_image_story_addBottomDots(int currentPage) {
        // The array is sized to the current image list on every call, replacing the previous dots.
        dots_travel_story_ = new ImageView[slider_travel_story_image_list.size()];

        if (getActivity() != null && dots_travel_story_ != null) {

            // Old dots are removed first, so each call leaves exactly one dot per image.
            ll_travel_story_dots.removeAllViews();
            for (int i = 0; i < dots_travel_story_.length; i++) {
                dots_travel_story_[i] = new ImageView(getActivity());
                dots_travel_story_[i].setBackgroundResource(R.drawable.round_dots_unfill);
                dots_travel_story_[i].setPadding(10, 10, 10, 10);
                //setmargin
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(5, 5, 5, 5);
                dots_travel_story_[i].setLayoutParams(params);

                ll_travel_story_dots.addView(dots_travel_story_[i]);
            }
            // Guards the empty list. currentPage is used as an index, so it must be below the
            // number of images.
            if (dots_travel_story_.length > 0) {
                dots_travel_story_[currentPage].setBackgroundResource(R.drawable.round_dots_fill);
            }
        }
    }
}
