/*
 * Hosts the app's main screen: a right-side navigation drawer, a toolbar and one content frame
 * whose fragment is swapped by drawer picks, notification taps or the toolbar's notification
 * button. onCreate picks the first fragment from the launch intent and wires the drawer and its
 * login-dependent header. When a stored FCM token exists and the network is up, onCreate also
 * hands that token to MyFirebaseMessagingService.UpdateDeviceToken on a background thread. Drawer
 * picks go through onClickMenuItem into startFragment, which asks ErrorDialog whether a logged-out
 * user may proceed. Logout asks for confirmation, calls the LOGOUT web method in UserLogOutTask,
 * then wipes stored data and returns to LoginActivity.
 */
package com.lormeRel.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.lormeRel.app.fragments.ActivityChatRoomFragment;
import com.lormeRel.app.fragments.ChangePasswordFragment;
import com.lormeRel.app.fragments.CreateMyActivityFragment;
import com.lormeRel.app.fragments.CreateOfferCardFragment;
import com.lormeRel.app.fragments.CreateRequestCardFragment;
import com.lormeRel.app.fragments.FavoritesFragment;
import com.lormeRel.app.fragments.LeaveFeedBackFragment;
import com.lormeRel.app.fragments.ManageAsBuyerOrderFragment;
import com.lormeRel.app.fragments.ManageOfferCardFragment;
import com.lormeRel.app.fragments.ManageOrderTravelerFragment;
import com.lormeRel.app.fragments.ManageRequestCardFragment;
import com.lormeRel.app.fragments.ManageTravelerProfileFragment;
import com.lormeRel.app.fragments.MustReadBuyerFragment;
import com.lormeRel.app.fragments.MustReadThingsFragment;
import com.lormeRel.app.fragments.MustReadTravelerFragment;
import com.lormeRel.app.fragments.MyActivityFragment;
import com.lormeRel.app.fragments.NotificationFragment;
import com.lormeRel.app.fragments.PrivacyPolicyFragment;
import com.lormeRel.app.fragments.SearchFlightForNewProfileFragment;
import com.lormeRel.app.fragments.SearchMyActivityFragment;
import com.lormeRel.app.fragments.SettingsFragment;
import com.lormeRel.app.fragments.TermsAndConditionFragment;
import com.lormeRel.app.fragments.TravelerChatRoomFragment;
import com.lormeRel.app.model.CommonModel;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Constants;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends AppCompatActivity {

    /**
     * Static so the static show/hide helpers below can reach them; each onCreate reassigns them,
     * so they point at the views of the most recently created MainActivity and are null until the
     * first onCreate has run.
     */
    public static RelativeLayout rlProgress, llCompressProgress;
    DrawerLayout drawer;
    private static final String TAG = "MainActivity";
    public static TextView txtNoRecordFound;
    /**
     * The fragment chosen by the latest drawer click; reset to null at the start of every
     * onClickMenuItem call so a non-fragment item never reuses an older pick.
     */
    Fragment loFragment = null;
    SharedPreferenceManager moSharedPreferenceManager;
    /**
     * Reassigned by every setupToolbar call and static, so it can be reached without an activity
     * instance.
     */
    static TextView moTxtUnreadCount;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the toolbar goes back to the home title, home icon and home
        // click handling even if another title was set earlier.
        setupToolbar(getString(R.string.home));
    }

    /**
     * These static helpers assume onCreate has already assigned the views they touch; called
     * before that, they would dereference null.
     */
    public static void showProgress() {
        rlProgress.setVisibility(View.VISIBLE);
    }

    public static void hideProgress() {
        rlProgress.setVisibility(View.GONE);
    }

    public static void showCompressProgress() {
        llCompressProgress.setVisibility(View.VISIBLE);
    }

    public static void hideCompressProgress() {
        llCompressProgress.setVisibility(View.GONE);
    }

    public static void showNoRecord() {
        txtNoRecordFound.setVisibility(View.VISIBLE);
    }

    public static void hideNoRecord() {
        txtNoRecordFound.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.i(TAG, "" + Common.getAllLanguages());
        moSharedPreferenceManager = new SharedPreferenceManager(MainActivity.this);

        rlProgress = (RelativeLayout) findViewById(R.id.llProgress);
        llCompressProgress = (RelativeLayout) findViewById(R.id.llCompressProgress);

        txtNoRecordFound = (TextView) findViewById(R.id.txtNoRecord);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle is built with a null Toolbar, so it only tracks drawer state; the drawer is
        // actually opened by imgbtnOpenMenu in setupToolbar.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Shifts the main content left by the open fraction times the drawer width, so the
                // content moves with the right-side drawer instead of being covered. For example,
                // slideOffset 0.5 on a 300px drawer gives a translation of -150px. The transparent
                // scrim removes the usual dimming.
                findViewById(R.id.drawer_layout_view).setTranslationX(-slideOffset * drawerView.getWidth());
                drawer.bringChildToFront(drawerView);
                drawer.requestLayout();
                drawer.setScrimColor(Color.TRANSPARENT);
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // Opened from a message notification. NotificationType 2 opens the activity chat; 1 or any
        // other value opens the traveler chat. A missing "id" extra reads as 0 and is passed on as
        // receiverId; the chat's traveller profile and the sender's name come with it.
        if (getIntent().getExtras() != null) {
            boolean isFromNewMessage = getIntent().getExtras().getBoolean("isFromNewMessage");
            if (isFromNewMessage) {
                int NotificationType = getIntent().getExtras().getInt("NotificationType");
                Fragment lnFragment = new TravelerChatRoomFragment();
                if (NotificationType == 1) {
                    lnFragment = new TravelerChatRoomFragment();
                } else if (NotificationType == 2) {
                    lnFragment = new ActivityChatRoomFragment();
                }
                Bundle lnBundle = new Bundle();
                Log.i(TAG, "getIntent " + getIntent().getExtras().getInt("id"));
                lnBundle.putInt("receiverId", getIntent().getExtras().getInt("id"));
                lnBundle.putInt("TravelerProfileId", getIntent().getExtras().getInt("TravelerProfileId"));
                lnBundle.putString("Name", getIntent().getExtras().getString("Name"));
                // Tells the chat fragment it was opened from a notification; the value is always
                // true in this branch.
                lnBundle.putBoolean("isFromMessage", isFromNewMessage);
                lnFragment.setArguments(lnBundle);

                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, lnFragment).commit();
            } else {
                // A launch whose extras lack the new-message flag, like a launch with no extras at
                // all, starts on HomeFragment with no back-stack entry.
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new HomeFragment()).commit();
            }
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new HomeFragment()).commit();
        }


        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        View header = navigationView.getHeaderView(0);
        // The header shows either the login/signup row or the logout link, depending on the stored
        // login state. These visibilities are set only here in onCreate.
        if (moSharedPreferenceManager.isLoggged()) {
            header.findViewById(R.id.llLoginSignup).setVisibility(View.GONE);
            header.findViewById(R.id.txtLogout).setVisibility(View.VISIBLE);
        } else {
            header.findViewById(R.id.txtLogout).setVisibility(View.INVISIBLE);
            header.findViewById(R.id.llLoginSignup).setVisibility(View.VISIBLE);
        }


        Log.i(TAG, "Token" + moSharedPreferenceManager.getFCMDeviceToken());

        // The upload needs both a non-empty stored token and a network; otherwise it is skipped
        // until the next onCreate or token refresh.
        if (!TextUtils.isEmpty(moSharedPreferenceManager.getFCMDeviceToken()) && Common.isInternetAvailable(MainActivity.this)) {
            // Runs off the UI thread; the thread only constructs UpdateDeviceToken with this
            // activity and the stored token.
            Thread lnThread = new Thread() {
                @Override
                public void run() {
                    MyFirebaseMessagingService lnService = new MyFirebaseMessagingService();
                    lnService.new UpdateDeviceToken(MainActivity.this, moSharedPreferenceManager.getFCMDeviceToken());
                }
            };
            lnThread.start();
        }
    }

    /**
     * Dispatches a drawer click by view id. isLoginRequire starts true and is cleared for the
     * public pages (must-read, terms, privacy, help), for items that start an activity or log out,
     * and for unknown ids. Arrow taps set isMenuToggle so the drawer stays open. For example, a
     * logged-out user taps txtFavorite: loFragment becomes FavoritesFragment and isLoginRequire
     * stays true, so the drawer closes and startFragment shows the sign-in prompt instead of the
     * fragment.
     */
    public void onClickMenuItem(View view) {
        boolean isLoginRequire = true;
        boolean isMenuToggle = false;
        loFragment = null;
        // This local shadows the drawer field; both refer to the same R.id.drawer_layout view.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (view.getId() == R.id.llLoginSignup) {
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            // NEW_TASK together with CLEAR_TASK removes the whole current task, so Back from the
            // login screen does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            isLoginRequire = false;
        } else if (view.getId() == R.id.txtHome) {

            // Home relaunches MainActivity with CLEAR_TOP rather than swapping the fragment in
            // place; FLAG_ACTIVITY_NO_ANIMATION suppresses the transition.
            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            isLoginRequire = false;
        } else if (view.getId() == R.id.txtManageOrder) {
            loFragment = new ManageAsBuyerOrderFragment();
        } else if (view.getId() == R.id.txtFavorite) {
            loFragment = new FavoritesFragment();
        } else if (view.getId() == R.id.txtCreateRequestCard) {
            loFragment = new CreateRequestCardFragment();
        } else if (view.getId() == R.id.txtManageRequestCard) {
            loFragment = new ManageRequestCardFragment();
        } else if (view.getId() == R.id.txtMustReadForBuyer) {
            loFragment = new MustReadBuyerFragment();
            isLoginRequire = false;
        } else if (view.getId() == R.id.txtManageTravelerOrder) {
            loFragment = new ManageOrderTravelerFragment();
        } else if (view.getId() == R.id.txtManageTravelerProfile) {
            loFragment = new ManageTravelerProfileFragment();
        } else if (view.getId() == R.id.txtCreateTravelerProfile) {
            loFragment = new SearchFlightForNewProfileFragment();
        } else if (view.getId() == R.id.txtCreateOfferCard) {
            loFragment = new CreateOfferCardFragment();
        } else if (view.getId() == R.id.txtManageOfferCard) {
            loFragment = new ManageOfferCardFragment();
        } else if (view.getId() == R.id.txtMustReadForTraveler) {
            loFragment = new MustReadTravelerFragment();
            isLoginRequire = false;
        } else if (view.getId() == R.id.txtSearch) {
            loFragment = new SearchMyActivityFragment();
        } else if (view.getId() == R.id.txtCreateActivity) {
            loFragment = new CreateMyActivityFragment();
        } else if (view.getId() == R.id.txtMyActivity) {
            loFragment = new MyActivityFragment();
        } else if (view.getId() == R.id.txtMustReadForThings) {
            loFragment = new MustReadThingsFragment();
            isLoginRequire = false;
        } else if (view.getId() == R.id.txtSetting) {
            loFragment = new SettingsFragment();
        } else if (view.getId() == R.id.txtChangePassword) {
            loFragment = new ChangePasswordFragment();
        } else if (view.getId() == R.id.txtLeaveFeedBack) {
            loFragment = new LeaveFeedBackFragment();
        } else if (view.getId() == R.id.txtTermsOfService) {
            loFragment = new TermsAndConditionFragment();
            isLoginRequire = false;
        } else if (view.getId() == R.id.txtPrivacyPolicy) {
            loFragment = new PrivacyPolicyFragment();
            isLoginRequire = false;
        } else if (view.getId() == R.id.txtHelpAndSupport) {
            loFragment = new HelpAndSupportFragment();
            isLoginRequire = false;
        } else if (view.getId() == R.id.txtLogout) {
            logOut();
            isLoginRequire = false;
        } else if (view.getId() == R.id.imgBuyerDownArrow) {
            // Each section arrow collapses or expands its own submenu, with a rotation of 270
            // degrees marking collapsed and 360 marking expanded. The three arrow branches below
            // repeat this for their submenus.
            if (findViewById(R.id.llBuyersMenu).getVisibility() == View.VISIBLE) {
                findViewById(R.id.llBuyersMenu).setVisibility(View.GONE);
                findViewById(R.id.imgBuyerDownArrow).setRotation(270);
            } else {
                findViewById(R.id.llBuyersMenu).setVisibility(View.VISIBLE);
                findViewById(R.id.imgBuyerDownArrow).setRotation(360);
            }
            isMenuToggle = true;
        } else if (view.getId() == R.id.imgTravelerDownarrow) {
            if (findViewById(R.id.llTravelersMenu).getVisibility() == View.VISIBLE) {
                findViewById(R.id.llTravelersMenu).setVisibility(View.GONE);
                findViewById(R.id.imgTravelerDownarrow).setRotation(270);
            } else {
                findViewById(R.id.llTravelersMenu).setVisibility(View.VISIBLE);
                findViewById(R.id.imgTravelerDownarrow).setRotation(360);
            }
            isMenuToggle = true;
        } else if (view.getId() == R.id.imgThingDownarrow) {
            if (findViewById(R.id.llThingsToDoMenu).getVisibility() == View.VISIBLE) {
                findViewById(R.id.llThingsToDoMenu).setVisibility(View.GONE);
                findViewById(R.id.imgThingDownarrow).setRotation(270);
            } else {
                findViewById(R.id.llThingsToDoMenu).setVisibility(View.VISIBLE);
                findViewById(R.id.imgThingDownarrow).setRotation(360);
            }
            isMenuToggle = true;
        } else if (view.getId() == R.id.imgGeneralrDownarrow) {
            if (findViewById(R.id.llGeneralMenu).getVisibility() == View.VISIBLE) {
                findViewById(R.id.llGeneralMenu).setVisibility(View.GONE);
                findViewById(R.id.imgGeneralrDownarrow).setRotation(270);
            } else {
                findViewById(R.id.llGeneralMenu).setVisibility(View.VISIBLE);
                findViewById(R.id.imgGeneralrDownarrow).setRotation(360);
            }
            isMenuToggle = true;
        } else {
            // Unknown ids set no fragment and need no login, so they only close the drawer.
            isLoginRequire = false;
        }
        // Arrow taps leave the drawer open; every other click closes it, and only clicks that
        // produced a fragment go on to startFragment.
        if (!isMenuToggle) {
            drawer.closeDrawer(GravityCompat.END);

            if (loFragment != null) {
                startFragment(loFragment, isLoginRequire);
            }
        }
    }


    /**
     * Holds the last login prompt shown by ErrorDialog, so a new prompt first dismisses one that
     * is still visible rather than stacking on top of it.
     */
    AlertDialog errorDialog;

    /**
     * Returns true when the caller may proceed, meaning the user is logged in or login is not
     * required. Otherwise it shows the sign-in prompt and returns false, so startFragment and the
     * notification button skip their transaction. Login state is read fresh from a new
     * SharedPreferenceManager on every call.
     */
    public boolean ErrorDialog(boolean isRequireLogin) {
        SharedPreferenceManager manager = new SharedPreferenceManager(MainActivity.this);
        if (!manager.isLoggged() && isRequireLogin) {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }

            errorDialog = new AlertDialog.Builder(MainActivity.this)
                    .setMessage(R.string.login_first)

                    .setPositiveButton("Sign In",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                    // Finishes this activity before opening LoginActivity, so
                                    // returning from the login screen does not land on this
                                    // instance.
                                    finish();
                                    startActivity(intent);
                                }
                            })

                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            })
                    .show();
            return false;

        }

        return true;
    }

    public void logOut() {

        // Without a network the user gets Common.networkError and no dialog. The logout itself
        // starts only from the confirmation's positive button, through UserLogOutTask.
        if (Common.isInternetAvailable(MainActivity.this)) {

            // Skips the dialog when the activity is finishing, so no dialog is attached to a
            // window that is going away.
            if (!MainActivity.this.isFinishing()) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("Are you sure you want Logout?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new UserLogOutTask().execute();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .show();
            }
        } else {
            Common.networkError(MainActivity.this);

        }


    }


    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }


    /**
     * Rebuilds the toolbar on every call: it sets the toolbar as the action bar, re-binds the menu
     * and notification buttons, and uses the argument both as the visible title and as the mode
     * switch. A title equal to R.string.home gives the home icon; any other title, including an
     * empty one (which also hides the title view), gives a back icon that pops the whole back
     * stack. The argument must be non-null because equals is called on it.
     */
    public Toolbar setupToolbar(String isChekcMenu) {

        Toolbar lnToolbar = (Toolbar) findViewById(R.id.my_toolbar);

        setSupportActionBar(lnToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        moTxtUnreadCount = (TextView) findViewById(R.id.txtUnreadCount);
        ImageButton lnImgbtnOpenMenu = (ImageButton) findViewById(R.id.imgbtnOpenMenu);
        lnImgbtnOpenMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(GravityCompat.END);
            }
        });

        ImageButton imgbtnNotification = (ImageButton) findViewById(R.id.imgbtnNotification);
        imgbtnNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notification screen requires login and is pushed with a back-stack entry, so
                // the back icon can pop it.
                if (ErrorDialog(true)) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new NotificationFragment()).addToBackStack(null).commit();
                }
            }
        });
        if (isChekcMenu.equals(getString(R.string.home))) {
            lnToolbar.setNavigationIcon(R.drawable.home);

            // For a logged-out user on home, the home icon opens LoginActivity and finishes this
            // activity; for a logged-in user this branch sets no navigation listener.
            if (!moSharedPreferenceManager.isLoggged()) {
                lnToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        } else {
            lnToolbar.setNavigationIcon(R.drawable.back);
            lnToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawer.isDrawerOpen(GravityCompat.END)) {
                        drawer.closeDrawer(GravityCompat.END);
                    }

                    int inCount = getSupportFragmentManager().getBackStackEntryCount();
                    Log.i(TAG, "inCount inCount " + inCount);
                    if (inCount > 0) {
                        // Pops from the first back-stack entry inclusively (flag 1 is
                        // POP_BACK_STACK_INCLUSIVE), so every added fragment goes at once and the
                        // frame returns to the fragment committed without a back-stack entry. For
                        // example, a count of 3 drops to 0 in one call; with a count of 0 nothing
                        // is popped.
                        getSupportFragmentManager().popBackStack(getSupportFragmentManager().getBackStackEntryAt(0).getId(), 1);
                    }
                }
            });
        }
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (!TextUtils.isEmpty(isChekcMenu)) {
            toolbarTitle.setText(isChekcMenu);
            toolbarTitle.setVisibility(View.VISIBLE);
        } else {
            toolbarTitle.setVisibility(View.GONE);
        }

        return lnToolbar;
    }


    /**
     * Replaces the content with no back-stack entry and no login check, and leaves any existing
     * back-stack entries as they are.
     */
    public void switchFragmentWithoutBackStack(Fragment foFragment) {
        drawer.closeDrawer(GravityCompat.END);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, foFragment).commit();
    }

    /**
     * A null fragment is ignored. When ErrorDialog allows the switch, this closes the drawer, pops
     * inclusively to the entry with id 0, then replaces the frame with the new fragment under a
     * new back-stack entry. When ErrorDialog refuses, nothing changes behind the prompt.
     */
    public void startFragment(Fragment foFragment, boolean isRequireLogin) {

        if (foFragment != null) {

            if (ErrorDialog(isRequireLogin)) {
                drawer.closeDrawer(GravityCompat.END);
                getSupportFragmentManager().popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, foFragment).addToBackStack(null).commit();
            }


        }
    }


    /**
     * Builds the single form parameter the LOGOUT call sends: the DEVICEID key paired with
     * Common.getDeviceUniqueId for this device.
     */
    private List<NameValuePair> logOutRequestParam() {
        List<NameValuePair> foNameValuePairs = new ArrayList<NameValuePair>(1);
        // Add parameters
        foNameValuePairs.add(new BasicNameValuePair(Constants.RequestParam.LogOutParam.DEVICEID.toString(), Common.getDeviceUniqueId(MainActivity.this)));
        return foNameValuePairs;
    }

    /**
     * onPreExecute shows the static progress overlay, doInBackground calls the LOGOUT web method
     * off the UI thread, and onPostExecute hides the overlay on the UI thread before acting on the
     * reply.
     */
    private class UserLogOutTask extends AsyncTask<String, Integer, String> {

        ProgressDialog loProgress;

        protected void onPreExecute() {
            showProgress();

        }


        protected String doInBackground(final String... args) {
            String foResult = null;
            foResult = Common.callWebservice(MainActivity.this, WebService.METHODS.LOGOUT.toString(), logOutRequestParam());
            return foResult;
        }


        protected void onPostExecute(String foResult) {

            hideProgress();
            // Only a non-empty reply triggers the local logout; a null or empty result leaves the
            // stored data and session as they were and shows no message.
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                new SharedPreferenceManager(MainActivity.this);
                Log.i(TAG, "onPostExecute foResult : " + foResult);

                Gson loGson = new Gson();
                CommonModel loResult = loGson.fromJson(foResult, CommonModel.class);

                // Clears the preferences held by the same manager that stores the login flag and
                // FCM token, then deletes the Firebase instance ID. An IOException there is only
                // printed, and the move to LoginActivity still happens.
                moSharedPreferenceManager.clearData();
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // NEW_TASK with CLEAR_TASK replaces the whole task with LoginActivity, so Back
                // cannot return to a logged-in screen.
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MainActivity.this.startActivity(intent);
            }
        }
    }
}
