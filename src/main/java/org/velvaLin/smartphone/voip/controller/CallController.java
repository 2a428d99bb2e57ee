package org.velvaLin.smartphone.voip.controller;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velvalin.ntvoipsdk.model.NtSessionItem;
import com.velvalin.ntvoipsdk.model.NtVoipHistoryItem;
import com.portsip.PortSipEnumDefine;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.adapter.TabAdapter;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.controller.TabController;
import org.velvaLin.smartphone.common.model.DisplayItem;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.AnalyticsService;
import org.velvaLin.smartphone.common.service.AnalyticsServiceDelegate;
import org.velvaLin.smartphone.common.service.NotifyService;
import org.velvaLin.smartphone.common.utils.DialerUtils;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.common.view.NtAvatar;
import org.velvaLin.smartphone.messaging.utils.MessagingUtils;

public class CallController extends BaseController implements AnalyticsServiceDelegate {

  public static final String kTagCallInProgressOpen = "kTagCallInProgressOpen";
  public static final int kTagCallNotificationId = 0x913;
  /**
   * True only between onStart and onStop. showOngoingNotification checks it so the notification is
   * posted only while this screen is not visible.
   */
  private static boolean sActive = false;

  enum InCallButtonState {ACTIVE, INACTIVE, DISABLED}

  private NtSessionItem mSession;
  private TextView addressLabel;
  private TextView messageLabel;
  private TextView displayNameLabel;
  private NtAvatar avatar;
  private View inCallContainer;
  private View incomingCallContainer;
  private ImageView buttonDecline;
  private ImageButton buttonAccept;
  private ImageView buttonMute;
  private ImageView buttonSpeaker;
  private ImageView buttonHold;
  private ImageView buttonKeypad;
  private ImageView buttonEnd;
  private PowerManager.WakeLock wakeLock;
  private PowerManager powerManager;
  private int wakeLockType              = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
  private Timer                         mTimerInCall;
  private boolean                       mTimerInCallStarted;
  private AnalyticsService mAnalyticService;

  private View selectorMute;
  private View selectorSpeaker;
  private View selectorHold;
  private View selectorKeypad;

  private View mKeypadView;
  private View mInfoView;

  public static final int BUTTON_MUTE = 0;
  public static final int BUTTON_SPEAKER = 1;
  public static final int BUTTON_HOLD = 2;
  public static final int BUTTON_KEYPAD = 3;

  /**
   * All five arrays must keep the order mute, speaker, hold, keypad, matching the BUTTON_*
   * constants. renderInCallButton reads the same index from each of them.
   */
  int[] activeInCallButtonImageIds        = new int[]{R.drawable.call_icon_mute_enabled,
                                                      R.drawable.call_icon_speaker_enabled,
                                                      R.drawable.call_icon_hold_enabled,
                                                      R.drawable.call_icon_keypad_enabled
                                                     };
  int[] inactiveInCallButtonImageIds      = new int[]{R.drawable.call_icon_mute_disabled,
                                                      R.drawable.call_icon_speaker_disabled,
                                                      R.drawable.call_icon_hold_disabled,
                                                      R.drawable.call_icon_keypad_disabled
                                                     };
  int[] disabledInCallButtonImageIds      = new int[]{R.drawable.icon_incall_mute_gray,
                                                      R.drawable.icon_speaker_gray,
                                                      R.drawable.icon_hold_pause_gray,
                                                      R.drawable.icon_keypad_gray
                                                     };
  int[] inCallButtonIds                   = new int[]{R.id.buttonMute,
                                                      R.id.buttonSpeaker,
                                                      R.id.buttonHold,
                                                      R.id.buttonKeypad
                                                     };
  int[] inCallSelectorIds                 = new int[]{R.id.selectorMute,
                                                      R.id.selectorSpeaker,
                                                      R.id.selectorHold,
                                                      R.id.selectorKeypad
                                                     };

  /**
   * Holds one state per in-call button. It is indexed by BUTTON_MUTE through BUTTON_KEYPAD, in the
   * same order as the id and image arrays above. Entries stay null until a show*Views method calls
   * inactivateAllInCallButtons.
   */
  InCallButtonState[] inCallButtonStates = new InCallButtonState[4];


  public enum CALL_STATUS {
    STATUS_INVITE_TRYING, STATUS_INVITE_SESSIONPROGRESS, STATUS_INVITE_RINGING
    , STATUS_INVITE_ANSWERED, STATUS_INVITE_FAILURE, STATUS_INVITE_CONNECTED
    , STATUS_INVITE_CLOSED
  }

  @Override
  protected void init(){
    mSession = TalkApplication.getInstance().getVoipService().getCurrentSession();
    mTimerInCall = new Timer();
    messageLabel = findViewById(R.id.messageLabel);
    avatar = findViewById(R.id.avatar);
    addressLabel = findViewById(R.id.addressLabel);
    displayNameLabel = findViewById(R.id.displayNameLabel);
    incomingCallContainer = findViewById(R.id.incomingCallContainer);
    inCallContainer = findViewById(R.id.inCallContainer);
    buttonDecline = findViewById(R.id.buttonDecline);
    buttonAccept = findViewById(R.id.buttonAccept);
    buttonMute = findViewById(R.id.buttonMute);
    buttonSpeaker = findViewById(R.id.buttonSpeaker);
    buttonHold = findViewById(R.id.buttonHold);
    buttonKeypad = findViewById(R.id.buttonKeypad);
    buttonEnd = findViewById(R.id.buttonEnd);
    mKeypadView = findViewById(R.id.call_controller_keypad_view);
    mInfoView = findViewById(R.id.call_controller_info_view);


    // Views are looked up before this check, but nothing else is set up. In particular, onDestroy
    // then runs without a wake lock or a session.
    if(mSession == null){
      Logger.log("Unable to load CallController because there session is null");
      finish();
      return;
    }

    // The looked-up name overwrites the session's display name, which the missed-call and
    // ongoing-call notifications later use.
    DisplayItem displayItem = MessagingUtils.getDisplayNameForAddress(mSession.getCallAddress());
    mSession.setCallDisplayName(displayItem.getName());

    if(!StrUtils.isNullOrEmpty(displayItem.getPhotoURI())){
      avatar.setAvatar(displayItem.getPhotoURI());
    }else{
      avatar.setDefault();
    }



    addressLabel.setText(mSession.getCallAddress());
    displayNameLabel.setText(mSession.getCallDisplayName());

    if(mSession.getCallType() == NtSessionItem.CALL_TYPE.TYPE_OUTGOING){
      Logger.log("### will show the incallViews");
      showInCallViews();
    }else{
      Logger.log("### will show the incoming call views");
      showIncomingCallViews();
    }


    //DEFINE WAKE LOCKS
    try {
      // Reads the proximity wake lock level by reflection. If the lookup throws, wakeLockType
      // keeps its field default, and the exception is only logged.
      wakeLockType = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
    } catch(Exception e) {
      Logger.log("#### something went bad while trying to get the lock %s", e.getMessage());
    }

    powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(wakeLockType, getLocalClassName());
    // Acquires only when the lock is not already held. onDestroy releases it the same way, guarded
    // by isHeld.
    if(!wakeLock.isHeld()){
      wakeLock.acquire();
    }

    //telephony helpers
    mAnalyticService = new AnalyticsService(this,this);

    //REGISTER LISTENER FOR INCALL
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("kTagBroadcastAction_voipcallstatuschange");
    // Registered here and unregistered in onDestroy. The unregister failure is caught and logged,
    // since init can return before this line is reached.
    registerReceiver(mBroadcastReceiver, intentFilter);

    //check runtime permissions

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      //check the permission here
      int permissionCheck = ContextCompat.checkSelfPermission(this,  Manifest.permission.RECORD_AUDIO);

      // Request code 12345 is passed with the RECORD_AUDIO request.
      if(permissionCheck != PackageManager.PERMISSION_GRANTED ){

        //request the permission
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},12345);

      }
    }

    //tell the dialer we have the call going on
    TalkApplication.getInstance().getVoipService().getCurrentSession().setProgress(true);

    AccountDAO.getInstance().setCallInProgress(true);

    DialerUtils.setDialerTextButton(mKeypadView.findViewById(R.id.view_dialer_buttons_0), "0", "+", 0, mOnDialerClick);
    DialerUtils.setDialerTextButton(mKeypadView.findViewById(R.id.view_dialer_buttons_1), "1", "", 1, mOnDialerClick);
    DialerUtils.setDialerTextButton(mKeypadView.findViewById(R.id.view_dialer_buttons_2), "2", "ABC", 2, mOnDialerClick);
    DialerUtils.setDialerTextButton(mKeypadView.findViewById(R.id.view_dialer_buttons_3), "3", "DEF", 3, mOnDialerClick);
    DialerUtils.setDialerTextButton(mKeypadView.findViewById(R.id.view_dialer_buttons_4), "4", "GHI", 4, mOnDialerClick);
    DialerUtils.setDialerTextButton(mKeypadView.findViewById(R.id.view_dialer_buttons_5), "5", "JKL", 5, mOnDialerClick);
    DialerUtils.setDialerTextButton(mKeypadView.findViewById(R.id.view_dialer_buttons_6), "6", "MNO", 6, mOnDialerClick);
    DialerUtils.setDialerTextButton(mKeypadView.findViewById(R.id.view_dialer_buttons_7), "7", "PQRS", 7, mOnDialerClick);
    DialerUtils.setDialerTextButton(mKeypadView.findViewById(R.id.view_dialer_buttons_8), "8", "TUV", 8, mOnDialerClick);
    DialerUtils.setDialerTextButton(mKeypadView.findViewById(R.id.view_dialer_buttons_9), "9", "WXYZ", 9, mOnDialerClick);
    DialerUtils.setDialerTextButton(mKeypadView.findViewById(R.id.view_dialer_buttons_star), "*", "", 10, mOnDialerClick);
    DialerUtils.setDialerTextButton(mKeypadView.findViewById(R.id.view_dialer_buttons_sharp), "#", "", 11, mOnDialerClick);

    //check if the intent extras contain the call-in-progress flag
    Bundle extras = getIntent().getExtras();

    // Two cases skip the ringing UI and go straight to the in-call layout with the timer running.
    // One is an activity opened from the ongoing-call notification, whose extras carry
    // kTagCallInProgressOpen. The other is a session already marked answered.
    if(((extras != null) && extras.containsKey(kTagCallInProgressOpen)) || mSession.getAnswered()){

      //we will initialize the call just like is in progress
      Logger.log("Screen has been open after the app was closed, will adjust minor details here");

      startIncallTimer();
      showInCallViews();
    }


    if(AccountDAO.getInstance().getEmergencyCall()){
      handleEmergencyView();
    }
    

  }


  private View.OnClickListener mOnDialerClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      Logger.log("Incall dialer with number %d", v.getTag());

      // The tag is the index passed to setDialerTextButton: 0 to 9 for the digits, 10 for "*" and
      // 11 for "#". That index is sent as the DTMF event.
      int digit = (Integer) v.getTag();

      //send dtmf
      TalkApplication.getInstance().getVoipService().getSDK().sendDtmf(mSession.getId(),0,digit,160,true);

    }
  };
  private void startIncallTimer(){

    // Started once: a screen reopened from the notification has it running before the call
    // connects.
    if (mTimerInCall != null && !mTimerInCallStarted) {
      // The timer starts with no delay and repeats every 1000 ms, so the label updates as soon as
      // the call connects.
      mTimerInCall.schedule(mTimerTaskInCall, 0, 1000);
      mTimerInCallStarted = true;
    }

  }
  /**
   * Cancelling the Timer stops all further runs of the task, and a cancelled Timer cannot be
   * scheduled again.
   */
  private void stopIncallTimer(){

    if (mTimerInCall != null) {
      mTimerInCall.cancel();
      mTimerTaskInCall.cancel();
    }

  }
  @Override
  public void onStart() {
    super.onStart();

    sActive = true;

    // These flags let the call screen wake the device and show over the lock screen. onDestroy
    // clears the same set.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                             WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                             WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                             WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    showOngoingNotification(false);

  }

  @Override
  public void onStop() {
    super.onStop();

    sActive = false;

    // The ongoing-call notification is shown only while a call is in progress. Its tap reopens
    // this activity with kTagCallInProgressOpen set.
    if (AccountDAO.getInstance().getCallInProgress()) {
      showOngoingNotification(true);
    }

  }

  @Override
  public void onResume(){
    super.onResume();

    //let's set the audio device if is an outgoing call
    if(mSession.getCallType() == NtSessionItem.CALL_TYPE.TYPE_OUTGOING){
      // Each resume of an outgoing call routes audio back to the earpiece.
      TalkApplication.getInstance().getVoipService().getSDK().setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
    }

  }

  /**
   * Back navigation is swallowed, so the screen closes only through hang-up, reject, failure or
   * close events.
   */
  @Override
  public void onBackPressed(){
    // back navigation is disabled during a call
  }

  @Override
  public void onDestroy(){


    if(mAnalyticService != null ){
      mAnalyticService.stop();
    }

    if(mBroadcastReceiver != null){
      try{
        unregisterReceiver(mBroadcastReceiver);
      }catch(Exception e){
        Logger.log("Unable to unregister the receiver: %s",e.getMessage());
      }
    }


    //unregistter wake lock

    if(wakeLock != null && wakeLock.isHeld()){
      wakeLock.release();
    }

    stopIncallTimer();

    //tell the dialer the call is no longer going on
    if(mSession != null){
      TalkApplication.getInstance().getVoipService().getCurrentSession().setProgress(false);
    }


    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                               WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                               WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                               WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    // Leaving the call screen always switches the audio device to the speaker phone.
    TalkApplication.getInstance().getVoipService().getSDK().setAudioDevice(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);


    super.onDestroy();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.call_controller);

    this.init();


    buttonDecline.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        callIncomingControllerDidClickOnReject();
      }
    });

    buttonAccept.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        callIncomingControllerDidClickOnAccept();
      }
    });

    findViewById(R.id.buttonMuteParent).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A tap toggles only between ACTIVE and INACTIVE. A DISABLED button ignores taps.
        if (getInCallButtonState(BUTTON_MUTE) == InCallButtonState.ACTIVE) {
          callIncallControllerDidInactivateMute();
        } else if (getInCallButtonState(BUTTON_MUTE) == InCallButtonState.INACTIVE) {
          callIncallControllerDidActivateMute();
        }

      }
    });

    findViewById(R.id.buttonSpeakerParent).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if (getInCallButtonState(BUTTON_SPEAKER) == InCallButtonState.ACTIVE) {
          callIncallControllerDidInactivateSpeaker();
        } else if (getInCallButtonState(BUTTON_SPEAKER) == InCallButtonState.INACTIVE) {
          callIncallControllerDidActivateSpeaker();
        }


      }
    });

    findViewById(R.id.buttonHoldParent).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getInCallButtonState(BUTTON_HOLD) == InCallButtonState.ACTIVE) {
          callIncallControllerDidInactivateHold();
        } else if (getInCallButtonState(BUTTON_HOLD) == InCallButtonState.INACTIVE) {
          callIncallControllerDidActivateHold();
        }


      }
    });

    findViewById(R.id.buttonKeypadParent).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Both branches toggle the keypad and info views, so the button state and the visible
        // panel change together.
        if (getInCallButtonState(BUTTON_KEYPAD) == InCallButtonState.ACTIVE) {
          callIncallControllerDidInactivateKeypad();
        } else if (getInCallButtonState(BUTTON_KEYPAD) == InCallButtonState.INACTIVE) {
          callIncallControllerDidActivateKeypad();
        }


      }
    });

    buttonEnd.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        callIncallControllerDidHang();
      }
    });

  }



  //callback methods for call controller
  private void callIncallControllerDidHang() {
    Logger.log("### callIncallControllerDidHang");

    mAnalyticService.setTerminationCause("local-bye");

    TalkApplication.getInstance().getVoipService().getSDK().hangUp(this.mSession.getId());

    TalkApplication.getInstance().getVoipService().getSoundService().stopRingTone();
    TalkApplication.getInstance().getVoipService().getSoundService().stopRingBackTone();

    TalkApplication.getInstance().stopEmergencyBeepTask();


    //update the history item on the hangup
    if(!this.mSession.getAnswered()) {
      if (this.mSession.getCallType() == NtSessionItem.CALL_TYPE.TYPE_INCOMING) {
        mSession.getHistory().setType(NtVoipHistoryItem.HISTORY_TYPE.TYPE_INCOMING_MISSED);


        String callName = this.mSession.getCallDisplayName();

        // A tap on the notification opens the History tab.
        Bundle historyTab = new Bundle();
        historyTab.putInt(TabController.kTagSelectTabIndex, TabAdapter.TAB_HISTORY);

        TalkApplication.getInstance().getNotificationService().
            build(1000).
            setOpenActivity(TabController.class, historyTab).
            setTitle(getResources().getString(R.string.string_missed_call)).
            setMessage("From " + callName).
            setSmallIcon(R.drawable.icon_incoming_missedcall_red, Color.RED).
            setAutoCancel(true).show();


      } else {
        mSession.getHistory().setType(NtVoipHistoryItem.HISTORY_TYPE.TYPE_OUTGOING_MISSED);
      }

    }

    //update the end date of the history
    mSession.getHistory().setEndDate(new Date());

    //update the history on the entity
    TalkApplication.getInstance().getVoipService().getHistoryService().updateHistoryItem(this.mSession.getHistory());

    // Clearing this flag stops onStop from posting the ongoing-call notification while the
    // activity finishes.
    AccountDAO.getInstance().setCallInProgress(false);

    //execute the back action
    finish();

  }

  public void showInCallViews() {
    this.messageLabel.setVisibility(View.VISIBLE);
    this.avatar.setVisibility(View.VISIBLE);
    this.addressLabel.setVisibility(View.VISIBLE);
    this.displayNameLabel.setVisibility(View.VISIBLE);
    mKeypadView.setVisibility(View.GONE);
    mInfoView.setVisibility(View.VISIBLE);
    this.inCallContainer.setVisibility(View.VISIBLE);
    this.incomingCallContainer.setVisibility(View.GONE);
    this.setTitle(getResources().getString(R.string.string_in_call));
    // Every entry of inCallButtonStates is set to INACTIVE, so the click handlers never see a null
    // state once a layout is shown.
    this.inactivateAllInCallButtons();
  }

  public void showIncomingCallViews() {
    this.messageLabel.setVisibility(View.VISIBLE);
    this.avatar.setVisibility(View.VISIBLE);
    this.addressLabel.setVisibility(View.VISIBLE);
    this.displayNameLabel.setVisibility(View.VISIBLE);
    mKeypadView.setVisibility(View.GONE);
    mInfoView.setVisibility(View.VISIBLE);
    this.inCallContainer.setVisibility(View.GONE);
    this.incomingCallContainer.setVisibility(View.VISIBLE);
    this.messageLabel.setText(R.string.string_incoming_call_prompt);
    this.setTitle(getResources().getString(R.string.string_incoming_call));
    this.inactivateAllInCallButtons();
  }

  public void handleEmergencyView(){

 findViewById(R.id.call_controller_top_layout).setBackgroundColor(Color.RED);

   messageLabel.setTextColor(Color.WHITE);
    addressLabel.setTextColor(Color.WHITE);
    displayNameLabel.setTextColor(Color.WHITE);
    avatar.setAvatar(BitmapFactory.decodeResource(getResources(),R.drawable.emergency_icon_white_big));

    //show the speaker button as active
    setInCallButtonState(CallController.BUTTON_SPEAKER,InCallButtonState.ACTIVE);

  }
  /**
   * The keypad and the info view are always shown one at a time.
   */
  public void toggleKeypad() {
    if (mKeypadView.getVisibility() == View.VISIBLE) {
      mKeypadView.setVisibility(View.GONE);
      mInfoView.setVisibility(View.VISIBLE);
    } else {
      mKeypadView.setVisibility(View.VISIBLE);
      mInfoView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onAnalyticsServiceHandleCallTerminated() {

  }

  /**
   * Converts using the system display density. For example, 10 dp at a density of 2.0 gives 20 px,
   * and any fraction is truncated.
   */
  private int dpToPx(int dp) {
    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    return (int) (dp * displayMetrics.density);
  }

  private void inactivateAllInCallButtons() {
    for (int i = 0; i < inCallButtonIds.length; i++) {
      setInCallButtonState(i, InCallButtonState.INACTIVE);
    }
  }

  private void disableAllInCallButtons() {
    for (int i = 0; i < inCallButtonIds.length; i++) {
      setInCallButtonState(i, InCallButtonState.DISABLED);
    }
  }

  private void renderInCallButton(int index, InCallButtonState state) {
    final int buttonId = inCallButtonIds[index];
    final int selectorId = inCallSelectorIds[index];
    final int imageId;
    switch (state) {
      case ACTIVE:
        imageId = activeInCallButtonImageIds[index];
        break;
      case INACTIVE:
        imageId = inactiveInCallButtonImageIds[index];
        break;
      case DISABLED:
        imageId = disabledInCallButtonImageIds[index];
        break;
      default:
        // This is unreachable for the three enum values; it exists only so the final variable is
        // always assigned.
        imageId = 0;
    }

    ImageView buttonView = findViewById(buttonId);
    View selectorView = findViewById(selectorId);

    buttonView.setImageResource(imageId);
    // The selector highlight is visible only for an ACTIVE button. It is INVISIBLE rather than
    // GONE, so the layout keeps its size.
    selectorView.setVisibility(state == InCallButtonState.ACTIVE ? View.VISIBLE : View.INVISIBLE);
  }

  private void setInCallButtonState(int index, InCallButtonState state) {
    inCallButtonStates[index] = state;
    renderInCallButton(index, state);
  }

  private InCallButtonState getInCallButtonState(int index) {
    return inCallButtonStates[index];
  }

  //callback methods for call incoming controller
  public static void callIncomingControllerDidClickOnAccept() {
    Logger.log("### callIncomingControllerDidClickOnAccept");
    TalkApplication.getInstance().getVoipService().getSoundService().stopRingTone();


    // A regular incoming call is answered on the earpiece. For an emergency call the current audio
    // device is left as it is.
    if((TalkApplication.getInstance().getVoipService().getCurrentSession().getCallType() == NtSessionItem.CALL_TYPE.TYPE_INCOMING ) && !AccountDAO.getInstance().getEmergencyCall() ){
     TalkApplication.getInstance().getVoipService().getSDK().setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
    }

    int result = TalkApplication.getInstance().getVoipService().getSDK().answerCall(TalkApplication.getInstance().getVoipService().getCurrentSession().getId(), false);

    // A nonzero result from answerCall is only logged. The screen stays as it is until a status
    // broadcast arrives.
    if(result != 0){
      Logger.log("### Something went wrong while answering the call: %d",result);
    }
  }

  private void callIncomingControllerDidClickOnReject() {
    Logger.log("### callIncomingControllerDidClickOnReject");

    // The cause is set before the reject so the analytics service records a local hang-up.
    mAnalyticService.setTerminationCause("local-bye");

    TalkApplication.getInstance().rejectIncomingCall();

    // Clears the in-progress flag so onStop does not post the ongoing-call notification for a
    // rejected call.
    AccountDAO.getInstance().setCallInProgress(false);

    finish();
  }

  //callback methods for call in progress
  private void callIncallControllerDidActivateMute() {
    Logger.log("### callIncallControllerDidActivateMute");
    setInCallButtonState(BUTTON_MUTE, InCallButtonState.ACTIVE);
    muteCall(true);
  }

  private void callIncallControllerDidInactivateMute() {
    Logger.log("### callIncallControllerDidInactivateMute");
    setInCallButtonState(BUTTON_MUTE, InCallButtonState.INACTIVE);
    muteCall(false);
  }

  private void callIncallControllerDidDisableMute() {
    Logger.log("### callIncallControllerDidDisableMute");
    setInCallButtonState(BUTTON_MUTE, InCallButtonState.DISABLED);
  }

  private void callIncallControllerDidActivateSpeaker() {
    Logger.log("### callIncallControllerDidActivateSpeaker");
    setInCallButtonState(BUTTON_SPEAKER, InCallButtonState.ACTIVE);
    speaker(true);
    TalkApplication.getInstance().getVoipService().getSoundService().enableRingBackSpeaker(true);
  }

  private void callIncallControllerDidInactivateSpeaker() {
    Logger.log("### callIncallControllerDiInactivateSpeaker");
    setInCallButtonState(BUTTON_SPEAKER, InCallButtonState.INACTIVE);
    speaker(false);
    TalkApplication.getInstance().getVoipService().getSoundService().enableRingBackSpeaker(false);
  }

  private void callIncallControllerDidDisableSpeaker() {
    Logger.log("### callIncallControllerDidDisableSpeaker");
    setInCallButtonState(BUTTON_SPEAKER, InCallButtonState.DISABLED);
  }

  private void callIncallControllerDidActivateHold() {
    Logger.log("### callIncallControllerDidActivateHold");
    setInCallButtonState(BUTTON_HOLD, InCallButtonState.ACTIVE);
    holdCall(true);
  }

  private void callIncallControllerDidInactivateHold() {
    Logger.log("### callIncallControllerDidInactivateHold");
    setInCallButtonState(BUTTON_HOLD, InCallButtonState.INACTIVE);
    holdCall(false);
  }

  private void callIncallControllerDidDisableHold() {
    Logger.log("### callIncallControllerDidDisableHold");
    setInCallButtonState(BUTTON_HOLD, InCallButtonState.DISABLED);
  }

  private void callIncallControllerDidActivateKeypad() {
    Logger.log("### callIncallControllerDidActivateKeypad");
    setInCallButtonState(BUTTON_KEYPAD, InCallButtonState.ACTIVE);
    toggleKeypad();
  }

  private void callIncallControllerDidInactivateKeypad() {
    Logger.log("### callIncallControllerDidInactivateKeypad");
    setInCallButtonState(BUTTON_KEYPAD, InCallButtonState.INACTIVE);
    toggleKeypad();
  }

  private void callIncallControllerDidDisableKeypad() {
    Logger.log("### callIncallControllerDidDisableKeypad");
    setInCallButtonState(BUTTON_KEYPAD, InCallButtonState.DISABLED);
  }

  public void holdCall(boolean hold){
    // The SDK is called only when the requested state differs from the session flag, so repeated
    // calls with the same value do nothing.
    if (hold && !this.mSession.isHold()) {
      TalkApplication.getInstance().getVoipService().getSDK().hold(this.mSession.getId());
      this.mSession.setIsHold(true);
    } else if (!hold && this.mSession.isHold()) {
      TalkApplication.getInstance().getVoipService().getSDK().unHold(this.mSession.getId());
      this.mSession.setIsHold(false);
    }
  }


  public void muteCall(boolean mute){

    // The mute and unmute calls pass the same flag for all four muting options of the session.
    if (mute && !this.mSession.isMute()) {
      TalkApplication.getInstance().getVoipService().getSDK().muteSession(this.mSession.getId(),true,true,true,true);
      this.mSession.setIsMute(true);
    } else if (!mute && this.mSession.isMute()) {
      TalkApplication.getInstance().getVoipService().getSDK().muteSession(this.mSession.getId(),false,false,false,false);
      this.mSession.setIsMute(false);
    }

  }

  public void speaker(boolean speaker){

    // The device is switched only when the session flag changes, and the flag records the choice
    // for later toggles.
    if (speaker && !this.mSession.isSpeaker()) {
      TalkApplication.getInstance().getVoipService().getSDK().setAudioDevice(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);
      this.mSession.setIsSpeaker(true);
    } else if (!speaker && this.mSession.isSpeaker()) {
      TalkApplication.getInstance().getVoipService().getSDK().setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
      this.mSession.setIsSpeaker(false);
    }


  }

  private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {

      if (intent.getAction().equals("kTagBroadcastAction_voipcallstatuschange")) {

        Bundle extras = intent.getExtras();
        // The status arrives as a serialized CALL_STATUS under this extra key. The switch below
        // expects it to be present.
        CallController.CALL_STATUS status = (CallController.CALL_STATUS) extras.getSerializable("kTagBroadcastExtra_voipcallstatus");

        switch (status) {

          case STATUS_INVITE_TRYING:
            //update label
            messageLabel.setText(getString(R.string.string_calling_prompt));
            setTitle(getResources().getString(R.string.string_calling));

            break;

          case STATUS_INVITE_SESSIONPROGRESS:

            //update label
            messageLabel.setText(getString(R.string.string_calling_prompt));
            setTitle(getResources().getString(R.string.string_calling));

            //let's check if we've got the early media option
            if(extras.containsKey("kTagBroadcastExtra_voipearlymedia") && extras.getBoolean("kTagBroadcastExtra_voipearlymedia")){
              Logger.log("Early media available, will strop the ringback tone");
              TalkApplication.getInstance().getVoipService().getSoundService().stopRingBackTone();
            }
            break;

          case STATUS_INVITE_RINGING:

            //update label
            messageLabel.setText(getString(R.string.string_calling_prompt));
            setTitle(getResources().getString(R.string.string_calling));
            break;
          case STATUS_INVITE_ANSWERED:
            setTitle(getResources().getString(R.string.string_in_call));
            break;

          case STATUS_INVITE_FAILURE:

            messageLabel.setText("Call Failed");
            setTitle("FAILED");
            mSession.getHistory().setEndDate(new Date());
            TalkApplication.getInstance().getVoipService().getHistoryService().updateHistoryItem(mSession.getHistory());
            AccountDAO.getInstance().setCallInProgress(false);
            finish();
            break;

          case STATUS_INVITE_CONNECTED:
            setTitle(getResources().getString(R.string.string_in_call));

            //start the call timer
            startIncallTimer();

            // An incoming call is still showing the accept and decline controls when it connects.
            // An outgoing call already shows the in-call views from init.
            if(mSession.getCallType() == NtSessionItem.CALL_TYPE.TYPE_INCOMING){
              CallController.this.showInCallViews();
            }

            mAnalyticService.start();


            // Marks the session answered. callIncallControllerDidHang relies on this flag to tell
            // a completed call from a missed one.
            CallController.this.mSession.setAnswered(true);

            break;
          case STATUS_INVITE_CLOSED:

            //stop timer
            stopIncallTimer();

            messageLabel.setText(getString(R.string.string_ending_call_prompt));
            setTitle(getResources().getString(R.string.string_ending_call));

            // The hang-up path sets the termination cause to "local-bye" and finishes the
            // activity. The cause is set to "remote-bye" only after that call, so the remote cause
            // is the one left in place.
            CallController.this.callIncallControllerDidHang();
            mAnalyticService.setTerminationCause("remote-bye");

            break;
        }

      }
    }
  };

  /**
   * Runs once a second on the Timer thread and shows the time since the history item was created,
   * as hours:minutes:seconds. The label itself is only touched on the UI thread.
   */
  private final TimerTask mTimerTaskInCall = new TimerTask() {

    @Override
    public void run() {
      // Skips the tick when the label is not bound yet.
      if (messageLabel != null) {
        synchronized (messageLabel) {

          Date date = new Date(new Date().getTime()
                                   - mSession.getHistory().getCreationDate().getTime());

          CallController.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
              try{
                long mls = date.getTime();
                // Worked example: 3,725,000 ms elapsed gives hour 1, min 2, sec 5, shown as
                // "1:02:05". 45,000 ms gives "00:00:45", because an hour of zero is padded to
                // "00".
                int sec = (int) (mls / 1000) % 60 ;
                int min = (int) ((mls / (1000*60)) % 60);
                int hour = (int) ((mls / (1000*60*60)) % 60);

                messageLabel.setText(new StringBuilder()
                                         .append(hour > 0 ?  hour : "0" + hour).append(":")
                                         .append(min > 9 ? min : "0" + min).append(":")
                                         .append(sec > 9 ? sec : "0" + sec));
              }catch(Exception e){
                //do nothing here
              }
            }
          });

        }
      }
    }
  };

  /**
   * Passing false always cancels the notification. Passing true posts it only when the call screen
   * is not in the foreground. The bundle carries the flag that init reads to restore the in-call
   * layout.
   */
  public static void showOngoingNotification(boolean display) {
    if (!display) {
      // Cancel notification
      NotifyService.getInstance().cancelNotification(kTagCallNotificationId);
    } else if (!sActive) {
      Bundle extras                 = new Bundle();
      extras.putBoolean(kTagCallInProgressOpen, true);

      NotifyService.getInstance().notify(kTagCallNotificationId,
                                         "Ongoing call",
                                         String.format("Ongoing call with %s", TalkApplication.getInstance().getVoipService().getCurrentSession().getCallDisplayName()),
                                         CallController.class,
                                         extras,
                                         R.drawable.header_phone_icon,
                                         true);
    }
  }
}
