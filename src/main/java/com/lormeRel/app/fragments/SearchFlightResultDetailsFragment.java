/*
 * Shows the travelers found by a flight search, with an auto-advancing image slider and its page
 * dots above them and a horizontal list of recently viewed profiles that loads page by page from
 * the server. The first page of results arrives as JSON in the fragment arguments.
 * initializeComponent wires everything each time the view is built: it parses that JSON, starts a
 * Timer whose ticks are posted to a main-thread Handler to move the slider, and fires the first
 * recent-views request. The fragment is its own item-click and chat listener, so the results
 * adapter calls back into onItemClickListener, onFavoriteClickListener, openChat and offerCard.
 * Most of these first pass the ErrorDialog login check and then push another fragment with
 * startFragment. Background work runs in AsyncTask subclasses whose onPostExecute reads a response
 * code from SharedPreferenceManager, resets it, and then updates a list or shows an error.
 */
package com.lormeRel.app.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lormeRel.app.LoginActivity;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.adapters.RecentViewSearchFlightAdapter;
import com.lormeRel.app.adapters.SearchFlightResultDetailsAdapter;
import com.lormeRel.app.adapters.SliderPagerAdapter;
import com.lormeRel.app.interfaces.OpenChat;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.GetSearchTravelerProfile;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Constants;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.RecyclerItemClickListener;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registered as both onItemClickListeners and OpenChat for the results adapter, so taps inside a
 * result card arrive in the overridden methods further down this class.
 */
public class SearchFlightResultDetailsFragment extends Fragment implements onItemClickListeners, OpenChat {
    View moView;
    private LinearLayout ll_dots;
    private ViewPager vp_slider;
    /**
     * One ImageView per slider image. addBottomDots rebuilds the whole array on every page change
     * rather than restyling the old views.
     */
    private ImageView[] dots;
    ArrayList<Integer> slider_image_list;
    /**
     * update moves the slider one page. The Timer runs on its own thread and cannot touch views,
     * so each tick posts update through handler, which is bound to the main thread it was created
     * on in onCreateView.
     */
    Runnable update;
    Timer moTimer;
    Handler handler;
    /**
     * Index of the page the auto-advance last selected. A manual swipe only redraws the dots and
     * does not change this value, so the next tick continues from here rather than from the swiped
     * page.
     */
    int page_position = 0;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter mAdapter;
    public static final String TAG = "SearchFlightResultDetailsFragment";
    private RecyclerView moRecyclerView, moRecyclerRecentView;
    String msFromDate = "", msToDate = "", msFromCity = "", msFromCityCode, msToCity, msToCityCode;
    /**
     * Paging state for the main results list. Reaching its end only bumps miPageNumber against the
     * fixed miTotalPages and reveals the view-all button; no further pages are requested for this
     * list.
     */
    int miPageNumber = 1;
    int miTotalPages = 3;
    private boolean mbIsLoading = true;
    int miPastVisibleItems, miVisibleItemCount, miTotalItemCount;
    /**
     * Paging state for the recently viewed list. miPageNumberRecentView is the page the next
     * request asks for. mbIsLoadingRecentView gates the scroll listener, so only one request
     * starts until the previous one has answered and set the flag again.
     */
    int miPageNumberRecentView = 1;
    /**
     * Starts at 3 but is overwritten with the total from each successful recent-views response.
     */
    int miTotalPagesRecentView = 3;
    private boolean mbIsLoadingRecentView = true;
    int miPastVisibleItemsRecentView, miVisibleItemCountRecentView, miTotalItemCountRecentView;
    /**
     * The first holds the parsed main search response, taken from the arguments and later replaced
     * by a filter search; the second holds the latest recent-views page.
     */
    GetSearchTravelerProfile moGetSearchTravelerProfile,moGetSearchTravelerProfileRecentView;
    /**
     * Backing lists. The results adapter is built once on the first list, which is then refilled
     * in place. The recent list only grows by appended pages until initializeComponent replaces it
     * with a new empty list.
     */
    ArrayList<GetSearchTravelerProfile.DataBeanX.DataBean> moGetSearchTravelerArrayList,moGetSearchTravelerRecentArrayList;
    /**
     * Both hold this fragment itself; they are set in initializeComponent and passed to the
     * results adapter.
     */
    onItemClickListeners onItemClickListeners;
    Button moBtnViewAllTraveler;
    BottomSheetDialog bottomSheetDialog;
    OpenChat moOpenChat;
    /**
     * Kept so that a second login prompt dismisses and replaces the first instead of stacking on
     * top of it.
     */
    AlertDialog errorDialog;
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((MainActivity)getActivity()).setupToolbar("");
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back pops the top back-stack entry, which returns to the screen that pushed this
                // fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @SuppressLint("ResourceAsColor")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.fragment_search_flight_result_details, container, false);
        // initializeComponent runs on every view creation, including when the user comes back from
        // a fragment pushed on top, so all wiring below must tolerate running again on the same
        // instance.
        initializeComponent(moView);

        return moView;
    }

    private void initializeComponent(View view) {
        onItemClickListeners = this;
        moOpenChat=this;
        moGetSearchTravelerArrayList = new ArrayList<>();
        moGetSearchTravelerRecentArrayList = new ArrayList<>();
        // These fields live on the fragment instance and outlive its view. Resetting them here
        // makes a rebuilt view load the recent list from page 1 into the fresh empty list.
        miPageNumberRecentView = 1;
        mbIsLoadingRecentView = true;
        Bundle bundle = getArguments();
        if (bundle != null) {
            msFromDate = bundle.getString("fromDate", "");
            msToDate = bundle.getString("toDate", "");
            msFromCity = bundle.getString("fromCity", "");
            msFromCityCode = bundle.getString("fromCityCode", "");
            msToCity = bundle.getString("toCity", "");
            msToCityCode = bundle.getString("toCityCode", "");
            String lsResponse = bundle.getString("Response", "");
            Log.i(TAG, "lsResponse : " + lsResponse);
            // Parses the first page of results handed over by the previous screen. The main list
            // below is filled from this object without a network call, and the log line needs it
            // to be non-null.
            moGetSearchTravelerProfile = new Gson().fromJson(
                    lsResponse, GetSearchTravelerProfile.class);
            Log.i(TAG, "lsResponse model : " + moGetSearchTravelerProfile.isSuccess());
        }
        Log.i(TAG, msFromDate);
        Log.i(TAG, msToDate);
        Log.i(TAG, msFromCity);
        Log.i(TAG, msToCity);
        vp_slider = (ViewPager) view.findViewById(R.id.vp_slider);
        ll_dots = (LinearLayout) view.findViewById(R.id.ll_dots);
        TextView txtHome = ((TextView) view.findViewById(R.id.txtHome));
        TextView txtDestination =((TextView) view.findViewById(R.id.txtDestination));
        TextView txtFromDate = ((TextView) view.findViewById(R.id.txtFromDate));
        TextView txtToDate = ((TextView) view.findViewById(R.id.txtToDate));
        moBtnViewAllTraveler =view.findViewById(R.id.btnViewAllSearchTraveler);
        txtHome.setText(msFromCity);
        txtDestination.setText(msToCity);
        txtFromDate.setText(msFromDate);
        txtToDate.setText(msToDate);
        // Hidden until the main list's scroll listener sees the user reach the end of the list.
        moBtnViewAllTraveler.setVisibility(View.GONE);
        moBtnViewAllTraveler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each action opened from this screen runs only for a logged-in user. Otherwise
                // ErrorDialog shows the login prompt and returns false.
                if(ErrorDialog())
                {
                    // Passes the same dates and both the city names and the city codes on,
                    // matching the argument keys this fragment itself reads.
                    Fragment fragment = new SearchFlightResultFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("fromDate", msFromDate);
                    bundle.putString("toDate", msToDate);
                    bundle.putString("fromCity", msFromCity);
                    bundle.putString("toCity", msToCity);
                    bundle.putString("fromCityCode", msFromCityCode);
                    bundle.putString("toCityCode", msToCityCode);
                    fragment.setArguments(bundle);
                    startFragment(fragment);
                }

            }
        });
        view.findViewById(R.id.rlFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG,"Clicked filter");
                // The filter sheet opens only for a logged-in user, unlike openFilter below.
                if (ErrorDialog()) openDialog();
            }
        });
        view.findViewById(R.id.rlInbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ErrorDialog()) {
                    startFragment(new InboxFragment());
                }
            }
        });
        // Four slider images. The list size sets both the number of dots and the index at which
        // the auto-advance wraps back to 0.
        slider_image_list = new ArrayList<>();
        slider_image_list.add(R.drawable.b1);
        slider_image_list.add(R.drawable.b2);
        slider_image_list.add(R.drawable.b3);
        slider_image_list.add(R.drawable.b4);
        sliderPagerAdapter = new SliderPagerAdapter(getActivity(), slider_image_list);
        vp_slider.setAdapter(sliderPagerAdapter);
        // Only onPageSelected does work. It redraws the dots whenever the page changes, whether by
        // a swipe or by a timer tick.
        vp_slider.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                addBottomDots(position);
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });
        // Draws the dots once with the first one filled, since onPageSelected does not fire for
        // the initial page.
        addBottomDots(0);
        handler = new Handler();
        update = new Runnable() {
            public void run() {
                // page_position counts 0, 1, ... up to the last index and then wraps to 0. With 4
                // images it steps 1, 2, 3, 0, 1...
                if (page_position >= slider_image_list.size() - 1) {
                    page_position = 0;

                } else {
                    page_position = page_position + 1;
                }
                vp_slider.setCurrentItem(page_position, true);
            }
        };
        moTimer = new Timer();
        // The first tick comes after 100 ms, then one every 3000 ms. With page_position starting
        // at 0, the first tick moves the slider to page 1, so it advances almost as soon as the
        // view appears.
        moTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // setCurrentItem must run on the main thread, which this timer thread is not, so
                // the step is posted to handler instead of run here.
                handler.post(update);
            }
        }, 100, 3000);
        moRecyclerView =  view.findViewById(R.id.rlvTravelerDetails);
        moRecyclerRecentView =view.findViewById(R.id.rlvRecentView);
        moRecyclerView.setHasFixedSize(true);
        moRecyclerRecentView.setHasFixedSize(true);
        // Each RecyclerView gets its own LinearLayoutManager because one manager cannot be
        // attached to two RecyclerViews. Both scroll horizontally, which is why the scroll
        // listeners test dx.
        layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        layoutManagerRecentView = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        moRecyclerView.setLayoutManager(layoutManager);
        moRecyclerRecentView.setLayoutManager(layoutManagerRecentView);
        // The main list starts from the argument response. The adapter is handed this same list
        // object, so later in-place changes plus notifyDataSetChanged are enough to refresh it.
        moGetSearchTravelerArrayList.addAll(moGetSearchTravelerProfile.getData().getData());
        mAdapter = new SearchFlightResultDetailsAdapter(getActivity(),moGetSearchTravelerArrayList,onItemClickListeners, moOpenChat);
        moRecyclerView.setAdapter(mAdapter);
        // Taps on recent items are caught with a touch listener because
        // RecentViewSearchFlightAdapter is given no click callback. Unlike onItemClickListener,
        // this path has no login check and passes only the item.
        moRecyclerRecentView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Fragment fragment = new TravelerProfileFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("Response", moGetSearchTravelerRecentArrayList.get(position));
                fragment.setArguments(bundle);
                startFragment(fragment);
            }
        }));
        // The listeners are fields initialised at construction, so they already exist here. They
        // read the layout managers only when a scroll happens.
        moRecyclerView.addOnScrollListener(moOnScrollListener);
        moRecyclerRecentView.addOnScrollListener(moOnScrollListenerRecent);
        // Requests recent page 1 as soon as the view is built. When offline nothing was
        // incremented, so no rollback is needed.
        if (Common.isInternetAvailable(getActivity()))
        {
            new getRecentViewTask().execute();
        } else {
            Common.networkError(getActivity());
        }
    }
    /**
     * Detects that the user has scrolled the main results to their end and then reveals the
     * view-all button.
     */
    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            Log.i(TAG, "Scrolledd ");
            Log.i(TAG, "Scrolledd dx " + dx);
            Log.i(TAG, "Scrolledd dy " + dy);
            // Only scrolls toward the end count; a dx of 0 or below, such as scrolling back, is
            // ignored.
            if (dx > 0) //check for horizontal scroll towards the end
            {
                miVisibleItemCount = layoutManager.getChildCount();
                miTotalItemCount = layoutManager.getItemCount();
                miPastVisibleItems = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                if (mbIsLoading) {
                    // The end is reached when the first visible position plus the number of
                    // visible children covers the whole list. For example, with 3 children shown
                    // from position 7 of 10 items, 3 + 7 = 10 ≥ 10 and the branch runs.
                    if ((miVisibleItemCount + miPastVisibleItems) >= miTotalItemCount) {
                        // mbIsLoading is never set back to true anywhere in this class, so this
                        // branch runs at most once per fragment instance.
                        mbIsLoading = false;
                        Log.i(TAG, "Last Item Wow !");
                        miPageNumber++;
                        // On that single pass miPageNumber goes from 1 to 2, and 2 ≤ 3 holds, so
                        // the button is shown.
                        if (miPageNumber <= miTotalPages) {
                            moBtnViewAllTraveler.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    };
    /**
     * Same end-of-list test as the main listener, but it fetches the next recent-views page
     * instead of showing a button.
     */
    RecyclerView.OnScrollListener moOnScrollListenerRecent = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            Log.i(TAG, "Scrolledd ");
            Log.i(TAG, "Scrolledd dx " + dx);
            Log.i(TAG, "Scrolledd dy " + dy);
            if (dx > 0) //check for horizontal scroll towards the end
            {
                miVisibleItemCountRecentView = layoutManagerRecentView.getChildCount();
                miTotalItemCountRecentView = layoutManagerRecentView.getItemCount();
                miPastVisibleItemsRecentView = ((LinearLayoutManager) layoutManagerRecentView).findFirstVisibleItemPosition();
                if (mbIsLoadingRecentView) {
                    if ((miVisibleItemCountRecentView + miPastVisibleItemsRecentView) >= miTotalItemCountRecentView) {
                        mbIsLoadingRecentView = false;
                        Log.i(TAG, "Last Item Wow !");
                        // Incremented before the task starts. getRecentViewTask reads the field in
                        // doInBackground, so it requests the new page number.
                        miPageNumberRecentView++;
                        // Stops requesting once the page number passes the total taken from the
                        // last response.
                        if (miPageNumberRecentView <= miTotalPagesRecentView) {
                            if (Common.isInternetAvailable(getActivity())) {
                                new getRecentViewTask().execute();
                            } else {
                                // Undoes the increment and reopens the gate so that the same page
                                // is tried again on a later scroll.
                                miPageNumberRecentView--;
                                mbIsLoadingRecentView = true;
                                Common.networkError(getActivity());
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Replaces whatever is in content_frame and records the change on the back stack, so Back
     * returns here and rebuilds this fragment's view through onCreateView.
     */
    public void startFragment(Fragment fragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null).commit();
    }
    /**
     * Returns true when the user is logged in. Otherwise it shows the login prompt and returns
     * false at once, without waiting for the user's choice, so callers simply skip their action.
     */
    public boolean ErrorDialog() {
        SharedPreferenceManager shareManager = new SharedPreferenceManager(getActivity());
        if (!shareManager.isLoggged()) {
            // Any earlier prompt still on screen is dismissed first, so repeated taps leave only
            // one dialog open.
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.login_first)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Ok pops this fragment off the back stack and then opens
                            // LoginActivity. Cancel only closes the dialog.
                            Intent loIntent = new Intent(getActivity(), LoginActivity.class);
                            ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack();
                            startActivity(loIntent);

                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Repeats the cleanup from onDestroyView. Timer.cancel on an already-cancelled timer has no
     * further effect, so calling it twice does nothing more.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(update);
        moTimer.cancel();
    }

    SliderPagerAdapter sliderPagerAdapter;

    /**
     * Rebuilds one dot per slider image and fills the dot at currentPage. currentPage comes from
     * ViewPager positions or 0, so it stays within the array.
     */
    private void addBottomDots(int currentPage) {
        dots = new ImageView[slider_image_list.size()];
        if (dots == null) return;
        // Removes the previous dots so the row never holds more than one dot per image.
        ll_dots.removeAllViews();
        // Skips drawing when the fragment is no longer attached, since new ImageViews need an
        // activity context.
        if (getActivity() != null) {
            for (int i = 0; i < dots.length; i++) {
                dots[i] = new ImageView(getActivity());
                dots[i].setBackgroundResource(R.drawable.round_dots_unfill);
                dots[i].setPadding(10, 10, 10, 10);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(5, 5, 5, 5);
                dots[i].setLayoutParams(params);
                ll_dots.addView(dots[i]);
            }

            if (dots.length > 0)
                dots[currentPage].setBackgroundResource(R.drawable.round_dots_fill);
        }
    }

    /**
     * Opens the same filter sheet as the filter tap but without the login check; the view argument
     * is not used.
     */
    public void openFilter(View v) {
        openDialog();
    }

    private void openDialog() {
        // Inflated with no parent because the BottomSheetDialog supplies the container through
        // setContentView.
        View view = getLayoutInflater().inflate(R.layout.traveler_filter, null);
        bottomSheetDialog = new BottomSheetDialog(getActivity());
        bottomSheetDialog.setContentView(view);
        ImageView imgClose = (ImageView) view.findViewById(R.id.imgClose);
        EditText loEdtNameOfCity = (EditText) view.findViewById(R.id.edtNameOfCity);
        EditText loEdtNameOfBrand = (EditText) view.findViewById(R.id.edtNameOfBrand);
        EditText loEdtTypeofCommodity = (EditText) view.findViewById(R.id.edtTypeofCommodity);
        Button loBtnApply = (Button) view.findViewById(R.id.btnApplyFilter);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });
        loBtnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String lsNameOfCity = loEdtNameOfCity.getText().toString();
                String lsNameOfBrand = loEdtNameOfBrand.getText().toString();
                String lsTypeofCommodity = loEdtTypeofCommodity.getText().toString();
                Log.i(TAG, "lsNameOfCity : " + lsNameOfCity);
                if (Common.isInternetAvailable(getActivity())) {
                    // Builds a comma-joined tag from the fields. The city always comes first, and
                    // brand and commodity are added only when non-empty, so a city "Paris", an
                    // empty brand and a commodity "books" give "Paris,books".
                    StringBuilder loArray = new StringBuilder();
                    loArray.append(lsNameOfCity);
                    if(!TextUtils.isEmpty(lsNameOfBrand))
                    {
                        loArray.append(",");
                        loArray.append(lsNameOfBrand);
                    }
                    if(!TextUtils.isEmpty(lsTypeofCommodity))
                    {
                        loArray.append(",");
                        loArray.append(lsTypeofCommodity);
                    }
                    // The search is sent only when at least one field has text; with all three
                    // empty nothing is requested.
                    if (!TextUtils.isEmpty(lsTypeofCommodity) || !TextUtils.isEmpty(lsNameOfCity) ||!TextUtils.isEmpty(lsNameOfBrand)) {

                        new searchForFlightTask(loArray.toString()).execute();

                    }

                } else {
                    Common.networkError(getActivity());
                }
                // The sheet closes in every case, including offline and when nothing was sent.
                bottomSheetDialog.dismiss();
            }
        });
        bottomSheetDialog.show();
    }
    /**
     * Opens the full profile of the tapped result for a logged-in user.
     */
    @Override
    public void onItemClickListener(int position) {
        if (ErrorDialog()) {
            Fragment fragment = new TravelerProfileFragment();
            Bundle bundle = new Bundle();
            // Indexes the list the adapter holds, so adapter positions and this lookup stay
            // aligned even when a filter search returns nothing.
            bundle.putSerializable("Response", moGetSearchTravelerArrayList.get(position));
            // isCallAPI and ItemID go along with the item, unlike the recent-list tap, which sends
            // the item alone.
            bundle.putBoolean("isCallAPI", true);
            bundle.putInt("ItemID", moGetSearchTravelerArrayList.get(position).getId());
            fragment.setArguments(bundle);
            startFragment(fragment);

        }
    }

    /**
     * Sends the favorite request only when the user is logged in and online. The result is not
     * shown to the user.
     */
    @Override
    public void onFavoriteClickListener(int position, int travelerid) {
        if (ErrorDialog()) {
            if (Common.isInternetAvailable(getActivity())) {
                new AddToFavoriteTask(position, travelerid).execute();
            } else {
                Common.networkError(getActivity());
            }
        }

    }

    /**
     * Uses the list passed in by the adapter, which shadows the field of the same name, so the
     * lookup follows the adapter's own data.
     */
    @Override
    public void openChat(int position, ArrayList<GetSearchTravelerProfile.DataBeanX.DataBean> moGetSearchTravelerArrayList) {
        if(ErrorDialog())
        {
            TravelerChatRoomFragment fragment = new TravelerChatRoomFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isFromProfiles", true);
            bundle.putInt("receiverId", moGetSearchTravelerArrayList.get(position).getUser_id());
            bundle.putString("Name", moGetSearchTravelerArrayList.get(position).getUser().getName());
            // An empty or null image is sent as "0" instead of an empty string.
            bundle.putString("profilePic", TextUtils.isEmpty(moGetSearchTravelerArrayList.get(position).getUser().getImage()) ? "0" : moGetSearchTravelerArrayList.get(position).getUser().getImage());
            bundle.putInt("TravelerProfileId", moGetSearchTravelerArrayList.get(position).getId());
            bundle.putBoolean("isFromInbox", false);
            fragment.setArguments(bundle);
            startFragment(fragment);
        }
    }

    /**
     * Opens the offer-card screen, checking only the connection and not the login. The traveler id
     * goes under the key "FromSearchDetailsPosition".
     */
    @Override
    public void offerCard(int mTravellerId) {
        if (Common.isInternetAvailable(getActivity())) {
            Fragment fragment = new ManageOfferCardFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isFromSearchDetails", true);
            bundle.putInt("FromSearchDetailsPosition", mTravellerId);

            fragment.setArguments(bundle);
            startFragment(fragment);
        } else {
            Common.networkError(getActivity());
        }
    }

    /**
     * Runs a filter search with the tag string built in openDialog and, on success, replaces the
     * main results in place.
     */
    private class searchForFlightTask extends AsyncTask<String, Integer, String> {
        String loArray;
        public searchForFlightTask(String loArray) {
            this.loArray=loArray;
        }

        @Override
        protected void onPreExecute() {
            // The progress indicator is hidden first thing in onPostExecute, before the isAdded
            // check, so it is cleared even when the user has already left this screen.
            MainActivity.showProgress();
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Runs on a worker thread; the returned string is handed to onPostExecute on the main
            // thread.
            return Common.getResponse(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.SEARCHFLIGHT.toString())+"1", searchFlightParam(loArray));
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            // The task can finish after the fragment is detached, when getActivity and getString
            // would fail, so nothing is updated then.
            if (!isAdded())
                return;
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager shareManager = new SharedPreferenceManager(getActivity());
                // Only a stored code of 200 counts as success. It is then reset to 1, so the next
                // check does not see this 200 again.
                if (shareManager.getResponseCode() == 200) {
                    shareManager.setResponseCode(1);
                    Gson gson = new Gson();
                    moGetSearchTravelerProfile = gson.fromJson(foResult, GetSearchTravelerProfile.class);
                    if (moGetSearchTravelerProfile.isSuccess()) {
                        // A non-empty result replaces the list. An empty one keeps the current
                        // results and shows the server message, or a fixed text when the message
                        // is empty.
                        if (moGetSearchTravelerProfile.getData().getData().size() > 0) {
                            // refill the list the adapter already holds
                            moGetSearchTravelerArrayList.clear();
                            moGetSearchTravelerArrayList.addAll(moGetSearchTravelerProfile.getData().getData());
                                    mAdapter.notifyDataSetChanged();
                        } else {
                            Common.errorDialog(getActivity(),(!TextUtils.isEmpty(moGetSearchTravelerProfile.getMessage())?moGetSearchTravelerProfile.getMessage():"No result found for selected criteria."));
                        }
                    } else {
                        // The server reported failure; its message is shown and the list stays as
                        // it was.
                        Common.errorDialog(getActivity(), moGetSearchTravelerProfile.getMessage());
                    }

                } else {
                    // An empty or null result string shows nothing at all, while a non-200 code
                    // shows the generic error.
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                }
            }
        }
    }

    /**
     * Fetches one page of recently viewed profiles and appends it to the recent list. Unlike the
     * filter search, it shows no progress indicator.
     */
    private class getRecentViewTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected String doInBackground(String... arg0) {
            // The page number is read when the worker runs, so it reflects the increment made by
            // the scroll listener.
            return Common.GET(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.RECENTVIEWS.toString() + "?page=" + String.valueOf(miPageNumberRecentView)));
        }

        @Override
        protected void onPostExecute(String foResult) {
            if (!isAdded())
                return;
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager shareManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "get onPostExecute foResult : " + foResult);
                Gson gson = new Gson();
                // A null parse result falls through without rolling the page number back.
                moGetSearchTravelerProfileRecentView = gson.fromJson(foResult, GetSearchTravelerProfile.class);
                if (moGetSearchTravelerProfileRecentView != null) {
                    if (shareManager.getResponseCode() == 200) {
                        shareManager.setResponseCode(1);
                    if (moGetSearchTravelerProfileRecentView.isSuccess()) {
                        miTotalPagesRecentView = moGetSearchTravelerProfileRecentView.getData().getTotal();
                        // The gate reopens only while the server reports a next page, so scrolling
                        // past the last page starts no more requests.
                        mbIsLoadingRecentView = moGetSearchTravelerProfileRecentView.getData().getNext_page_url() != null;
                        if(moGetSearchTravelerProfileRecentView.getData().getData().size()>0) {
                            // New items are appended after the earlier pages rather than replacing
                            // them.
                            moGetSearchTravelerRecentArrayList.addAll(moGetSearchTravelerProfileRecentView.getData().getData());
                            Log.i(TAG, "get  foResult : " + moGetSearchTravelerProfileRecentView.getData().getData().size());
                            if (miPageNumber <= miTotalPages) {
                                // A new adapter is set over the whole list on each page, which
                                // resets the scroll position, hence the scroll below.
                                mAdapterRecentview = new RecentViewSearchFlightAdapter(moGetSearchTravelerRecentArrayList, getActivity());
                                moRecyclerRecentView.setAdapter(mAdapterRecentview);
                                mAdapterRecentview.notifyDataSetChanged();
                                moRecyclerRecentView.setLayoutManager(layoutManagerRecentView);
                                moRecyclerRecentView.setHasFixedSize(true);
                                // Scrolls to the item count seen at the last end-of-list scroll,
                                // which is the index of the first newly appended item. With 10
                                // items before, the view lands on item 10. On the first load the
                                // count is still 0, so the list starts at its beginning.
                                moRecyclerRecentView.scrollToPosition(miTotalItemCountRecentView);
                            }
                        }
                    } else {
                        // The page is asked for again on the next scroll, as when offline.
                        miPageNumberRecentView--;
                        mbIsLoadingRecentView = true;
                        Common.errorDialog(getActivity(), moGetSearchTravelerProfileRecentView.getMessage());
                    }
                }
                    else {
                        // A non-200 code rolls back the same way so that the page is requested
                        // again, and it shows the generic error.
                        miPageNumberRecentView--;
                        mbIsLoadingRecentView = true;
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                }

            } else {
                // An empty or null result rolls back silently, without any dialog.
                miPageNumberRecentView--;
                mbIsLoadingRecentView = true;
            }
        }
    }

    RecentViewSearchFlightAdapter mAdapterRecentview;
    private RecyclerView.LayoutManager layoutManagerRecentView;
    /**
     * Builds the filter search request: the tag string, both dates converted by
     * Common.getDateTimeStringCreateTraveler, and the city codes rather than the city names.
     */
    private List<NameValuePair> searchFlightParam(String loArray) {
        String lsFromCityCode = msFromCityCode;
        String lsToCityCode = msToCityCode;
        List<NameValuePair> loValues = new ArrayList<NameValuePair>(1);
        loValues.add(new BasicNameValuePair(Constants.RequestParam.SearchFlightParam.TAG.toString(), loArray));
        loValues.add(new BasicNameValuePair(Constants.RequestParam.SearchFlightParam.FROM_DATE.toString(), Common.getDateTimeStringCreateTraveler(msFromDate)));
        loValues.add(new BasicNameValuePair(Constants.RequestParam.SearchFlightParam.TO_DATE.toString(), Common.getDateTimeStringCreateTraveler(msToDate)));
        loValues.add(new BasicNameValuePair(Constants.RequestParam.SearchFlightParam.FROM_CITY.toString(), msFromCityCode));
        loValues.add(new BasicNameValuePair(Constants.RequestParam.SearchFlightParam.TO_CITY.toString(), msToCityCode));
        return loValues;
    }
    /**
     * Stops the slider when the view goes away, so that no queued or future update touches a
     * destroyed ViewPager. A rebuilt view starts a new Timer in initializeComponent.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(update);
        moTimer.cancel();
    }
    /**
     * Sends a favorite change and only resets the stored response code to 0 afterwards; the UI is
     * not updated from the result.
     */
    private class AddToFavoriteTask extends AsyncTask<String, Integer, String> {
        int liPosition;
        int liTravelerID;

        public AddToFavoriteTask(int position, int mtravelerId) {
            this.liPosition = position;
            this.liTravelerID = mtravelerId;
        }

        @Override
        protected void onPreExecute() {
            // Cancelling here means onCancelled runs instead of onPostExecute, so an offline
            // attempt ends without any result handling.
            if (!Common.isInternetAvailable(getActivity())) {
                this.cancel(true);
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            return Common.callWebservice(getActivity(), WebService.METHODS.ADDTOFAVORITE.toString(), addToFavoriteParam(liPosition, liTravelerID));
        }

        @Override
        protected void onPostExecute(String foResult) {
            if (!isAdded())
                return;
            Log.i(TAG, "AddToFavoriteTask onPostExecute foResult : " + foResult);
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager shareManager = new SharedPreferenceManager(getActivity());
                if (shareManager.getResponseCode() == 200) {
                    shareManager.setResponseCode(0);
                }
            }
        }
    }

    /**
     * Sends the traveler id and the position argument under the IS_FAVORITE key, both as strings.
     */
    private List<NameValuePair> addToFavoriteParam(int position, int travellerID) {
        List<NameValuePair> loValues = new ArrayList<NameValuePair>();
        SharedPreferenceManager loShareManager = new SharedPreferenceManager(getActivity());
        loValues.add(new BasicNameValuePair(Constants.RequestParam.AddFavoriteParam.TRAVELLER_ID.toString(), String.valueOf(travellerID)));
        loValues.add(new BasicNameValuePair(Constants.RequestParam.AddFavoriteParam.IS_FAVORITE.toString(), String.valueOf(position)));
        return loValues;
    }
    private class TravellerOfferTask extends AsyncTask<String, Integer, String> {
        int liTravelerID;

        public TravellerOfferTask(int mTravellerId) {
            this.liTravelerID = mTravellerId;
        }

        @Override
        protected void onPreExecute() {
            if (!Common.isInternetAvailable(getActivity())) {
                this.cancel(true);
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            return Common.GET(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.USERCARDS.toString() + "/" + liTravelerID + "/request?page=1"));
        }

        @Override
        protected void onPostExecute(String foResult) {
            if (!isAdded())
                return;
            Log.i(TAG, "AddToFavoriteTask onPostExecute foResult : " + foResult);
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager shareManager = new SharedPreferenceManager(getActivity());
                if (shareManager.getResponseCode() == 200) {
                    shareManager.setResponseCode(0);
                    Fragment fragment = new ManageOfferCardFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isFromSearchDetails", true);
                    bundle.putString("Response", foResult);
                    fragment.setArguments(bundle);
                    startFragment(fragment);
                }
            }
        }
    }
}
