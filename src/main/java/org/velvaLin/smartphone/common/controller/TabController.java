/*
 * Runs the app's main screen: a five-tab navigation bar bound to a ViewPager whose pages come from
 * TabAdapter, plus a receiver for VoIP registration, incoming-call and web-service-success
 * broadcasts. onCreate sets the layout and calls init, which picks the start tab, registers the
 * receiver and, on Android 6.0 and later, requests any missing permissions before the update check
 * runs. Launch and later intents go through onNewIntent, which routes notification extras to a tab
 * or another screen. Each resume retries push registration, refreshes emergency data and checks
 * whether the server-side password changed.
 */
package org.velvaLin.smartphone.common.controller;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.alvalix.velvalin.messaging.mqsdk.model.RecordItem;

import devlight.io.library.ntb.NavigationTabBar;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.adapter.TabAdapter;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.model.AlertItem;
import org.velvaLin.smartphone.common.model.PageItem;
import org.velvaLin.smartphone.common.model.Settings;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.ContactService;
import org.velvaLin.smartphone.common.service.PushService;
import org.velvaLin.smartphone.common.service.PushServiceDelegate;
import org.velvaLin.smartphone.common.service.UpdateService;
import org.velvaLin.smartphone.common.service.UpdateServiceDelegate;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.common.ws.WSRest;
import org.velvaLin.smartphone.common.ws.WSRestDelegate;
import org.velvaLin.smartphone.emergency.service.EmergencyService;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.messaging.controller.ChatController;
import org.velvaLin.smartphone.voip.controller.CallController;
import org.velvaLin.smartphone.voip.controller.VoicemailController;

/**
 * Main tab controller, also used to track changes in the voip registration status
 */
public class TabController extends BaseController implements UpdateServiceDelegate, PushServiceDelegate {

    //region Constants

    private static final int DEFAULT_ELEVATION = 6;

    /**
     * Extra key with the index of the tab to select
     */
    public static final String kTagSelectTabIndex = "kTagSelectTabIndex";

    /**
     * Permission request code
     */
    private static final int PERMISSION_REQUEST = 100;

    //endregion

    //region Fields

    /**
     * Navigation bar instance
     */
    private NavigationTabBar mNavigationTabBar;

    /**
     * Base instance for the pager, used to keep all fragments together
     */
    private TabAdapter mAdapter;

    /**
     * Tab separator
     */
    private View mTabSeparator;

    /**
     * Pager
     */
    private ViewPager mViewPager;

    /**
     * Service used to check for app updates
     */
    private UpdateService mUpdateService;

    /**
     * Monitor for push service registrations
     */
    private boolean mRegistrationInProgress;

    /**
     * Message broadcast receiver
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Handles the three actions added to the filter in init; any other action matches no
        // branch and is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals("kTagBroadcastAction_voipregistrationstatuschange")){


                // Bundle.getBoolean returns false for a missing key, so a status change without
                // the extra also shows the connection error.
                if(!intent.getExtras().getBoolean("kTagBroadcastExtra_voipregistrationstatus")){

                    //Notify the user that there was an issue...
                    TalkApplication.getInstance().getAlertItem().showInfo(
                            TabController.this,
                            getResources().getString(R.string.string_oops),
                            getResources().getString(R.string.string_error_unable_to_connect_sip));
                }



            } else if(intent.getAction().equals("kTagBroadcastAction_voipincomingcall")){

                // The call screen is launched over the tabs as soon as the broadcast arrives,
                // whichever tab is showing.
                Logger.log("Incoming call, will display the call controller now...");

                //Start the call controller
                Intent callIntent = new Intent(TabController.this, CallController.class);
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);


            } else if( intent.getAction().equals("kTagNotificationWSSuccessRequestExecuted")){

                // Any broadcast reporting a successful web-service request triggers a hardware
                // activation request.
                EZConfigureService.getInstance().requestHardwareActivation();

                
            }
        }
    };

    //endregion

    //region Private API

    @Override
    protected void init() {

        //Define the defaults
        mRegistrationInProgress = false;

        //Listen for push service
        PushService.getInstance().setDelegate(this);

        //Use this controller elevation
        getSupportActionBar().setElevation(DEFAULT_ELEVATION);

        // set viewPager
        mAdapter = new TabAdapter(getSupportFragmentManager());
        mTabSeparator = findViewById(R.id.tab_controller_separator);
        // The controller is passed twice and implements UpdateServiceDelegate, so the check's
        // outcome comes back to onUpdateServiceFinished below.
        mUpdateService = new UpdateService(this, this);

        mViewPager = findViewById(R.id.vp_horizontal_ntb);
        mViewPager.setAdapter(mAdapter);
        // Keeps up to three pages on each side of the current one alive. With five tabs, on the
        // middle tab (2) all pages stay built. On tab 0, pages 1 to 3 are kept and page 4 may be
        // destroyed.
        mViewPager.setOffscreenPageLimit(3);

        getResources().getStringArray(R.array.default_preview);

        mNavigationTabBar = findViewById(R.id.ntb_horizontal);

        // List order is the order of the tab buttons. onPageSelected indexes this list by pager
        // position, so it needs one entry per adapter page. Each model uses a fully transparent
        // ARGB colour and the same drawable for normal and selected states.
        final ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.nt_tab_extension_icon),
                        Color.parseColor("#00000000"))
                        .selectedIcon(getResources().getDrawable(R.drawable.nt_tab_extension_icon))
                        .title(getResources().getString(R.string.string_tab_teams))
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.nt_tab_messaging_icon),
                        Color.parseColor("#00000000"))
                        .selectedIcon(getResources().getDrawable(R.drawable.nt_tab_messaging_icon))
                        .title(getResources().getString(R.string.string_tab_messaging))
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.nt_tab_dialer_icon),
                        Color.parseColor("#00000000"))
                        .selectedIcon(getResources().getDrawable(R.drawable.nt_tab_dialer_icon))
                        .title(getResources().getString(R.string.string_tab_dialer))
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.nt_tab_history_icon),
                        Color.parseColor("#00000000"))
                        .selectedIcon(getResources().getDrawable(R.drawable.nt_tab_history_icon))
                        .title(getResources().getString(R.string.string_tab_history))
                        .badgeTitle(null)
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.nt_tab_more_icon),
                        Color.parseColor("#00000000"))
                        .selectedIcon(getResources().getDrawable(R.drawable.nt_tab_more_icon))
                        .title(getResources().getString(R.string.string_tab_more))
                        .badgeTitle(null)
                        .build()
        );

        mNavigationTabBar.setModels(models);
        mNavigationTabBar.setIsBadged(false);

        //Init the main tab
        int index = SettingsController.currentTab();

        //Check for hints
        if(getIntent().getExtras() != null &&
            getIntent().getExtras().containsKey(kTagSelectTabIndex)){

            Logger.log("Default Tab overwritten, new index was sent in bundle");
            // A tab index passed in the launch extras overrides the tab saved by onPageScrolled.
            index = getIntent().getExtras().getInt(kTagSelectTabIndex);
        }
        // Binds the bar to the pager and selects the start tab. onNewIntent calls this again later
        // to switch tabs.
        mNavigationTabBar.setViewPager(mViewPager, index);

        mNavigationTabBar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                // Clears the badge that the delayed runnable below showed on this tab.
                mNavigationTabBar.getModels().get(position).hideBadge();

                //Change the title
                PageItem page = mAdapter.getItemAtPosition(position);
                // The action bar title follows the page, using the name of the adapter's PageItem
                // at that position.
                getSupportActionBar().setTitle(page.getName());

               //Change the elevation
                if(position == TabAdapter.TAB_DIALER){
                    // The dialer tab hides the separator and drops the bar shadow to 0. Every
                    // other tab restores the separator and elevation 6.
                    mTabSeparator.setVisibility(View.GONE);
                    getSupportActionBar().setElevation(0);
                } else {
                    mTabSeparator.setVisibility(View.VISIBLE);
                    getSupportActionBar().setElevation(DEFAULT_ELEVATION);
                }

                if(position == TabAdapter.TAB_HISTORY){
                    // Opening the history tab cancels the notification with id 1000.
                    TalkApplication.getInstance().getNotificationService().cancelNotification(1000);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fires repeatedly while a page scrolls and settles. ViewPager passes the first
                // visible page here, and that index is saved so the next init can reopen the same
                // tab.
                getSupportActionBar().setElevation(0);
                SettingsController.setCurrentTab(position);


            }
        });

        // After 500 ms, each tab's badge is shown with a 100 ms stagger: tab 0 at 500 ms, tab 1 at
        // 600 ms, up to tab 4 at 900 ms after this call.
        mNavigationTabBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mNavigationTabBar.getModels().size(); i++) {
                    final NavigationTabBar.Model model = mNavigationTabBar.getModels().get(i);
                    mNavigationTabBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            model.showBadge();
                        }
                    }, i * 100);
                }
            }
        }, 500);

        //Register for broadcast messages
        final IntentFilter filter = new IntentFilter();
        filter.addAction("kTagBroadcastAction_voipregistrationstatuschange");
        filter.addAction("kTagBroadcastAction_voipincomingcall");
        filter.addAction("kTagNotificationWSSuccessRequestExecuted");
        // Registered once here and unregistered in onDestroy. The two calls must stay paired.
        this.registerReceiver(mBroadcastReceiver, filter);

        // Runtime permissions exist only from API 23. Below that, init falls straight through to
        // the update check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            //Get for contacts and messaging services
            List<String> permissionsList = new ArrayList<>();
            // Each permission is checked on its own, so only missing ones are requested. For
            // example, with only microphone and camera missing, the request holds RECORD_AUDIO and
            // CAMERA.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) !=
                    PackageManager.PERMISSION_GRANTED) {


                Logger.log("Will request contact permissions now....");
                permissionsList.add(Manifest.permission.READ_CONTACTS);

            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {


                Logger.log("Will request External Storage permissions now....");
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {


                Logger.log("Will request Microphone permissions now....");
                permissionsList.add(Manifest.permission.RECORD_AUDIO);

            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {


                Logger.log("Will request Camara permissions now....");
                permissionsList.add(Manifest.permission.CAMERA);

            }

            // The early return defers the update check and intro hook until
            // onRequestPermissionsResult with code 100. When nothing is missing, both run right
            // away below.
            if(permissionsList.size() > 0){

                //Oops... we need to ask for permissions
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[0]), PERMISSION_REQUEST);

                //We will load the contacts and check for updates after the permission request is returned
                return;
            }
        }

        //Check if we should ask for a refresh...
        mUpdateService.checkIfUpdateNeeded();

        //Check for version specific
        handleIntroForVersion();

    }

    //endregion

    //region Public API

    /**
     * Getter
     * @return THe navigation bar
     */
    public NavigationTabBar getNavigationBar(){

        return mNavigationTabBar;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Make sure that we are not trying to execute over and over the register
        if(!PushService.getInstance().isTokenRegistered() && !mRegistrationInProgress){

            // The flag stops each resume from starting another registration while one is pending.
            // onPushServiceRequestFinished clears it.
            mRegistrationInProgress = true;

            Logger.log("Device is not registered for push, will try to register now");

            //Try to register
            PushService.getInstance().registerToken();
        }

        //Try to fetch the emergencies...
        EmergencyService.getInstance().fetchEmergencyCallees();
        // Both emergency fetches start on every resume, with no check for earlier results.
        EmergencyService.getInstance().fetchEmergencyContacts();


        //Finally make sure that the password has not been reset.
        checkIfPasswordChanged();
    }

    /**
     * This method will check the user password and the user logged hash, if the value is different,
     * it will force the user to login again....
     */
    private void checkIfPasswordChanged(){

        // Fills the provisioning endpoint template with the stored user id.
        String url = String.format(Settings.API_PROVISIONING_GET_USER, AccountDAO.getInstance().getUserId());

        // Sent with default headers and bearer authentication, tagged "password-changed". The
        // delegate checks that tag before using the result.
        new WSRest().withURL(url).withDefaultHeaders().
                withDelegate(new WSRestDelegate() {
                    @Override
                    public void WSRESTRequestDidStart(String tag) {

                    }

                    @Override
                    public void WSRESTRequestDidFinish(final int code, final Object data, final String tag) {

                        // The result is handled on the UI thread because it may show a dialog.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Any failure, such as malformed JSON or data that is not a
                                // String, is only logged, and the user stays signed in.
                                try {

                                    //Check if we should return...
                                    if(!tag.equalsIgnoreCase("password-changed") ||
                                        code != HttpURLConnection.HTTP_OK){
                                        // Only a 200 response with the expected tag goes on. Any
                                        // other status is ignored silently, so a failed request
                                        // never signs the user out.
                                        return;
                                    }

                                    //Convert it to object
                                    JSONObject object = new JSONObject((String) data);

                                    // optString yields an empty string when the key is absent, so
                                    // passwordHash is never null.
                                    String passwordHash = object.optString("password");

                                    //Check the password
                                    if(StrUtils.isNullOrEmpty(AccountDAO.getInstance().getUserHash())){

                                        Logger.log("This is the first time we get the hash token. Will save now....");
                                        // With no stored hash, the first response becomes the
                                        // baseline and no comparison is made. If the server sends
                                        // no password field, an empty hash is stored, and the next
                                        // response is treated as a first time again.
                                        AccountDAO.getInstance().setUserHash(passwordHash);

                                    } else if(!AccountDAO.getInstance().getUserHash().equalsIgnoreCase(passwordHash)) {

                                        //Notify the user
                                        Logger.log("Oops... seems like the user password has changed.. will logout now....");

                                        // The stored and fetched hashes are compared
                                        // case-insensitively. On a mismatch the alert's only
                                        // button calls SettingsController.logout, and the null
                                        // arguments leave out a second button.
                                        new AlertController(TabController.this).show(false,
                                                "Password Update",
                                                "This account's password has been updated, Please sign in again.",
                                                "OK", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        //Will logout
                                                        SettingsController.logout(TabController.this);
                                                    }
                                                }, null, null);

                                    } else {

                                        Logger.log("User password has not changed...");
                                    }


                                } catch (Exception ex){

                                    Logger.log("Unable to get user: %s", ex.getMessage());
                                }



                            }
                        });

                    }
                }).withBearerAuthentication().execute("password-changed");
    }

    //endregion

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before init, because init looks up the pager, bar and separator
        // views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_controller);

        //Init
        init();

        // onCreate passes the launch intent through onNewIntent so notification extras are handled
        // both on a cold start and when the activity is already running; a recreated activity
        // (savedInstanceState set) has handled them already.
        if (savedInstanceState == null) {
            // Routes the launch intent's extras as if it had arrived through onNewIntent.
            onNewIntent(getIntent());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

        // Keys are tested in a fixed order and only the first match acts. An intent with both
        // message-address and kTagSelectTabIndex opens the chat and never applies the index.
        Bundle bundle = intent.getExtras();

        if(bundle != null){

            if(bundle.containsKey("message-address")){

                final String address = bundle.getString("message-address");

                //Sleep for 3 seconds...
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Waits 3 seconds on a background thread so the UI thread is not
                            // blocked. If the sleep is interrupted, the failure is logged and the
                            // chat still opens.
                            Thread.sleep(3000);
                        } catch (Exception ex){
                            Logger.log("Unable to wait before the notification");
                        }

                        // Starting the activity and switching tabs both touch UI, so they are
                        // posted back to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //Open the chat window
                                ChatController.startActivity(TabController.this, new RecordItem(address));
                                // The tab switch happens after the chat starts, so the messaging
                                // tab is showing when the chat is closed.
                                mNavigationTabBar.setViewPager(mViewPager, TabAdapter.TAB_MESSAGING);
                            }
                        });
                    }
                }).start();



            } else if(bundle.containsKey("voicemail-address")){

                // Moves to the More tab, then opens the voicemail screen on top.
                mNavigationTabBar.setViewPager(mViewPager, TabAdapter.TAB_MORE);
                startActivity(new Intent(this, VoicemailController.class));


            } else if(bundle.containsKey("friend-address")){

                // Friend and emergency notifications both lead to the friends tab.
                mNavigationTabBar.setViewPager(mViewPager, TabAdapter.TAB_FRIENDS);

            } else if(bundle.containsKey("emergency-address")){

                mNavigationTabBar.setViewPager(mViewPager, TabAdapter.TAB_FRIENDS);

            } else if(bundle.containsKey(kTagSelectTabIndex)){

                // Same tab-index extra that init reads, applied here to intents that arrive while
                // the activity is running.
                mNavigationTabBar.setViewPager(mViewPager, bundle.getInt(kTagSelectTabIndex));
            }
        }

        // The base class is called after routing, so its handling sees the same intent.
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the request issued from init is handled here. Other codes go to the base class.
        if(requestCode == PERMISSION_REQUEST){

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // The grant is re-checked rather than read from grantResults. Only READ_CONTACTS
                // changes behaviour; the other permissions are not inspected here.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) ==
                        PackageManager.PERMISSION_GRANTED) {

                    //RELOAD
                    ContactService.getInstance().loadContacts();

                    Logger.log("Successfully got the permission for the contacts and will load now...");
                }

                //Check if we should ask for a refresh...
                mUpdateService.checkIfUpdateNeeded();

                //Check if we should show an intro...
                handleIntroForVersion();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onDestroy() {

        //Clean Broadcast receiver
        if(mBroadcastReceiver != null){
            // Balances the registerReceiver call in init.
            unregisterReceiver(mBroadcastReceiver);
        }

        super.onDestroy();
    }

    //endregion

    //region UpdateServiceDelegate

    @Override
    public void onUpdateServiceRequestStarted() {

    }

    @Override
    public void onUpdateServiceFinished(boolean shouldUpdate, final String message) {

        // The dialog appears only when the service says an update is needed, with the service's
        // message as its body.
        if(shouldUpdate){


            //Display the update dialog
            new AlertController(this).show(false,
                    getResources().getString(R.string.string_update_app),
                    message,
                    getResources().getString(R.string.string_update),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final String appPackageName = getPackageName();
                            try {
                                // Tries the store app's market URI first. If no activity can
                                // handle it, ActivityNotFoundException falls back to the store's
                                // web page for the same package name.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    },
                    getResources().getString(R.string.string_later),
                    null);
        }
    }

    @Override
    public void onUpdateServiceRequestFinished() {

    }

    //endregion

    //region PushServiceDelegate

    @Override
    public void onPushServiceRequestStarted() {

    }

    @Override
    public void onPushServiceRequestFinished() {

        // Clearing the flag lets the next onResume try registering again if the token is still not
        // registered.
        mRegistrationInProgress = false;
    }

    @Override
    public void onPushServiceRequestFailed(final String reason) {

        // Posted to the UI thread so the dialog is shown there, whichever thread reports the
        // failure.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //Display a dialog to the user
                showOkDialog("Oops...", reason);
            }
        });

    }

    @Override
    public void onPushServiceSuccessfullyRegistered() {

    }

    @Override
    public void onPushServiceSuccessfullyUnRegistered() {

    }

    //endregion

    //region Intro login

    /**
     * Hook for version specific intro screens, currently does nothing
     */
    private void handleIntroForVersion() {

    }

    //endregion
}
