/*
 * Runs account sign-in, sign-up and password recovery as chains of asynchronous WSRest requests.
 * Each request carries a payload tag that WSRESTRequestDidFinish switches on, to save results into
 * the AccountDAO singleton and then fire the next request, open a picker, or call
 * ProvisioningServiceDelegate on the UI thread. Plain sign-in goes from user info to user,
 * businesses, then one device or a picker, and on to device info or the isAdmin, extensions and
 * SIP steps. Google and Facebook sign-ins begin in other activities, whose results the host must
 * pass to onActivityResult. mContext is cast to Activity, so the service needs an activity
 * context.
 */
package org.velvaLin.smartphone.provisioning.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.alert.controller.AlertListController;
import org.velvaLin.smartphone.alert.controller.AlertListControllerDelegate;
import org.velvaLin.smartphone.alert.controller.cell.AlertListAccountSelectCell;
import org.velvaLin.smartphone.alert.controller.cell.AlertListTitleSubtitleCell;
import org.velvaLin.smartphone.alert.model.AlertItem;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.model.Settings;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.BaseService;
import org.velvaLin.smartphone.common.service.PushService;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.common.ws.WSRest;
import org.velvaLin.smartphone.common.ws.WSRestDelegate;
import org.velvaLin.smartphone.common.ws.json.AccessCodeData;
import org.velvaLin.smartphone.common.ws.json.AddDeviceData;
import org.velvaLin.smartphone.common.ws.json.LoginData;
import org.velvaLin.smartphone.common.ws.json.NewAccountData;
import org.velvaLin.smartphone.common.ws.json.RecoverPasswordData;
import org.velvaLin.smartphone.common.ws.json.ResponseData;
import org.velvaLin.smartphone.emergency.service.EmergencyService;
import org.velvaLin.smartphone.provisioning.controller.EnableDeviceController;

/**
 * Serves as the WSRest delegate for every request it fires and as the delegate of its own list
 * pickers, so all responses and picker choices come back into this one object.
 */
public class ProvisioningService extends BaseService implements WSRestDelegate, AlertListControllerDelegate{

    /**
     * isDidPrimary compares the "nt_primary" field of a DID, read as a string, against this value;
     * only an exact match marks that DID as the primary one.
     */
    private final static String         DEFAULT_PRIMARY_DID_CODE 			= "1";
    /**
     * These codes go under the "provider" key of LoginData or NewAccountData. With the Google and
     * Facebook codes, the password field holds the token from that sign-in; with PROVIDER_VELVALIN
     * it holds the password the user typed or a generated one.
     */
    private static final int 		PROVIDER_GOOGLE			 			= 11;
    private static final int 		PROVIDER_FACEBOOK			 		= 12;
    private static final int 		PROVIDER_VELVALIN		 			= 3;

    /**
     * Passed back in delegate callbacks. The two social values are sent when those flows start and
     * in Google token errors; most finish and failure callbacks use ProvisioningTypeSignIn, SignUp
     * or Recover.
     */
    public enum ProvisioningType{
        ProvisioningTypeSignIn,
        ProvisioningTypeSignInGoogle,
        ProvisioningTypeSignInFacebook,
        ProvisioningTypeSignUp,
        ProvisioningTypeRecover
    }

    /**
     * Each request passes one of these tags to execute, and the delegate callbacks receive it to
     * pick the handler. The picker also reuses kTagPayload_deviceInfo and
     * kTagPayload_getExtensions as its own payloads. All comparisons use equalsIgnoreCase, so the
     * tags must stay distinct regardless of case.
     */
    private static final String 		kTagPayload_getuser 				= "kTagPayload_getuser";
    private static final String 		kTagPayload_getBusiness 			= "kTagPayload_getBusiness";
    private static final String 		kTagPayload_getIsAdmin 				= "kTagPayload_getIsAdmin";
    private static final String 		kTagPayload_getExtensions 		    = "kTagPayload_getExtensions";
    private static final String 		kTagPayload_getExtensionSip 	    = "kTagPayload_getExtensionSip";
    private static final String 		kTagPayload_userInfo 				= "kTagPayload_userInfo";
    private static final String 		kTagPayload_userInfoGoogle			= "kTagPayload_userInfoGoogle";
    private static final String 		kTagPayload_userInfoFacebook		= "kTagPayload_userInfoFacebook";
    private static final String 		kTagPayload_deviceInfo 				= "kTagPayload_deviceInfo";
    private static final String 		kTagPayload_signupadddevice 		= "kTagPayload_signupadddevice";
    private static final String 		kTagPayload_signupcreateuser 		= "kTagPayload_signupcreateuser";
    private static final String 		kTagPayload_signupaccesscode 		= "kTagPayload_signupaccesscode";
    private static final String 		kTagPayload_recover 				= "kTagPayload_recover";

    /**
     * Request codes for startActivityForResult in the Google flow. onActivityResult tests
     * EnableDeviceController.REQUEST_LINK_DEVICE before these, so a code equal to that one would
     * be routed to the device-link branch instead.
     */
    private static final int            PICK_GOOGLE_ACCOUNT                 = 33;
    private static final int            REQUEST_AUTH_PERMISSION             = 44;

    /**
     * Replaced by a new WSRest for every request, so only the most recent request is referenced
     * here.
     */
    private WSRest 						mRestClient;
    /**
     * Set only by signInWithFacebook and signInWithGoogle; onActivityResult reads it to decide
     * whether a result belongs to the Facebook SDK or to the Google picker and consent screens.
     */
    private ProvisioningType			mProvisioningType;
    private ProvisioningServiceDelegate mDelegate;
    /**
     * Built fresh by each sign-in method. Its url() form is appended to the user-info and
     * device-info URLs. signInUsingDevice later adds the chosen device id and type, and
     * onActivityResult reuses this same object after a device is linked.
     */
    private LoginData 					mLoginData;

    /**
     * Prepared together by signUp or handleSocialMediaCreateNewAccount. The add-device body is
     * sent only after create-user returns 200, and the username and password of the new account
     * are then used to sign in.
     */
    private AddDeviceData 				mAddDeviceData;
    private NewAccountData 				mNewAccountData;
    /**
     * Holds the last sign-up code request; its url() form becomes the query of the auth-code
     * request.
     */
    private AccessCodeData 				mAccessCode;
    /**
     * Devices from the user-info response, or null when the response has no "devices" array. After
     * a plain sign-in, the businesses handler appends one group-45 entry per business to it.
     */
    private JSONArray 					mDevices;
    /**
     * Extensions of the chosen business, in the same order as the extension picker rows, so a
     * picker index selects the matching entry.
     */
    private JSONArray 					mExtensionList;
    /**
     * Only the devices that handleSignInWithMultipleDevices kept, in picker-row order, so the
     * selected index maps straight to a device object.
     */
    private JSONArray                   mDevicesList;
    /**
     * A new controller is created before each picker is shown; this one, made in the constructor,
     * is replaced then.
     */
    private AlertListController         mAlertController;
    /**
     * Created anew on each Facebook sign-in; onActivityResult forwards results to it, and that is
     * how the registered FacebookCallback fires.
     */
    private CallbackManager             mCallbackManager;

    /**
     * The Activity or Fragment that started a social sign-in; it decides which object launches the
     * picker, login and consent activities, and so which onActivityResult gets their results.
     */
    private Object                      mCaller;

    /**
     * The delegate may be null; most callbacks check for null before calling it.
     */
    public ProvisioningService(Context context, ProvisioningServiceDelegate delegate){
        super(context);
        mDelegate = delegate;
        mAlertController = new AlertListController(context, this);
    }

    public void setDelegate(ProvisioningServiceDelegate delegate){
        this.mDelegate = delegate;
    }

    /**
     * The host Activity or Fragment must forward its own onActivityResult here. Results are routed
     * in this order: the device-link code first, then everything to the Facebook SDK while in
     * Facebook mode, then the two Google codes; any other code is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent returningIntent){

        // REQUEST_LINK_DEVICE is the request code used when starting EnableDeviceController in
        // signInUsingDevice. On RESULT_OK the device is now linked, so the device-info request is
        // resumed with the mLoginData that already holds the chosen device id and type "advanced".
        // Any other result code ends the flow silently.
        if(requestCode == EnableDeviceController.REQUEST_LINK_DEVICE){

            if(resultCode== Activity.RESULT_OK)
            {
                //user has linked the device so we continue with the process where we left.
                Logger.log("Provisioning back from enabling device, will continue with the sign in.");
                this.mRestClient = new WSRest();
                String url = Settings.API_PROVISIONING_GET_DEVICE_INFO + mLoginData.url();
                this.mRestClient.withURL(url)
                        .withDefaultHeaders()
                        .withHeaderKey(Settings.API_KEY_USER)
                        .withDelegate(this)
                        .withOldBasicAuthentication()
                        .execute(kTagPayload_deviceInfo);
            }
        }
        else if(mProvisioningType == ProvisioningType.ProvisioningTypeSignInFacebook){
            // Every result goes to the Facebook SDK while this mode is set, which then calls the
            // onSuccess, onCancel or onError registered in signInWithFacebook.
            mCallbackManager.onActivityResult(requestCode,
                    resultCode,
                    returningIntent);
        }
        else if(mProvisioningType == ProvisioningType.ProvisioningTypeSignInGoogle){
            switch (requestCode){
                case PICK_GOOGLE_ACCOUNT:
                    if (resultCode == Activity.RESULT_OK) {
                        // "authAccount" is the extra under which the account picker returns the
                        // chosen account name, here the Google email address.
                        String email = returningIntent.getStringExtra("authAccount");
                        // With the account name acquired, go get the auth token.
                        this.mLoginData.setUsername(email);
                        // requestGoogleAuthToken reads the username back from mLoginData, so it
                        // has to be set first.
                        requestGoogleAuthToken();
                    }
                    else {

                        if(this.mDelegate != null) {
                            Logger.log("Signin With Google was canceled, will call the request fid finished");
                            // A cancelled picker is reported as a finished SignIn request rather
                            // than a failure, so no error message reaches the delegate.
                            this.mDelegate.onProvisioningRequestDidFinish(ProvisioningType.ProvisioningTypeSignIn);
                        }
                    }
                    break;
                case REQUEST_AUTH_PERMISSION:
                    if (resultCode == Activity.RESULT_OK) {
                        // The user granted access on the consent screen started by
                        // UserRecoverableAuthException, so the token request is run again and can
                        // now succeed.
                        requestGoogleAuthToken();
                    }
                    else {
                        if(this.mDelegate != null) {
                            Logger.log("Signin With Google was canceled, will call the request fid finished");
                            this.mDelegate.onProvisioningRequestDidFinish(ProvisioningType.ProvisioningTypeSignIn);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Starts a Facebook login. On success, a Graph "me" request fetches the email; that email and
     * the Facebook access token then become the username and password of a user-info request
     * tagged kTagPayload_userInfoFacebook. The caller must forward its activity results to
     * onActivityResult.
     */
    public boolean signInWithFacebook(Object caller){

        this.mCaller = caller;

        this.mProvisioningType = ProvisioningType.ProvisioningTypeSignInFacebook;

        // A fresh LoginData drops any device id or type left over from an earlier sign-in.
        this.mLoginData = new LoginData();
        this.mLoginData.putInt("provider",PROVIDER_FACEBOOK);

        this.mCallbackManager = CallbackManager.Factory.create();

        if(this.mDelegate != null){
            this.mDelegate.onProvisioningRequestDidStart(ProvisioningType.ProvisioningTypeSignInFacebook);
        }

        // The callback is registered on the new CallbackManager before login starts, so the result
        // forwarded through onActivityResult reaches it.
        LoginManager.getInstance().registerCallback(this.mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        final String token = loginResult.getAccessToken().getToken();

                        // With an empty token, neither the Graph request nor any further delegate
                        // callback follows.
                        if(!StrUtils.isNullOrEmpty(token)){

                            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    try {
                                        // The email is read by parsing the raw response text; any
                                        // parsing or request-building error lands in the catch
                                        // below, which only logs.
                                        JSONObject json = new JSONObject(response.getRawResponse().toString());
                                        String email= json.optString("email");
                                        mLoginData.setUsername(email);
                                        // The Facebook access token stands in for the password in
                                        // the user-info query built from mLoginData.url().
                                        mLoginData.setPassword(token);

                                        Logger.log("Facebook got the token and will now try to sign in");

                                        mRestClient = new WSRest();
                                        String url = Settings.API_PROVISIONING_GET_USER_INFO + mLoginData.url();
                                        mRestClient.withURL(url)
                                                .withDefaultHeaders()
                                                .withHeaderKey(Settings.API_KEY_USER)
                                                .withDelegate(ProvisioningService.this)
                                                .withOldBasicAuthentication()
                                                .execute(kTagPayload_userInfoFacebook);
                                    }
                                    catch (Exception e){
                                        Logger.log("Unable to get email from facebook sdk: %s",e.getMessage());
                                    }
                                }
                            });
                            // Requesting only the "email" field keeps the Graph response to what
                            // the next step reads.
                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "email");
                            request.setParameters(parameters);
                            request.executeAsync();
                        }
                    }

                    @Override
                    public void onCancel() {
                        Logger.log("On facebook login cancelled");

                        if(mDelegate != null){
                            mDelegate.onProvisioningRequestDidFinish(ProvisioningType.ProvisioningTypeSignIn);
                        }
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Logger.log("On facebook login error: %s",error.getMessage());

                        if(mDelegate != null){
                            mDelegate.onProvisioningRequestDidFinish(ProvisioningType.ProvisioningTypeSignIn);
                        }
                    }
                });


        // Login needs an Activity or a Fragment. For any other caller type, only
        // onProvisioningRequestDidStart has been sent and no login starts.
        if(this.mCaller instanceof Activity) {
            Logger.log("Login with fracebook using activity");
            LoginManager.getInstance().logInWithReadPermissions(
                    (Activity) this.mCaller,
                    Arrays.asList("public_profile", "email"));
        }
        else if(this.mCaller instanceof Fragment) {
            Logger.log("Login with facebook using fragment");
            LoginManager.getInstance().logInWithReadPermissions(
                    (Fragment) this.mCaller,
                    Arrays.asList("public_profile", "email"));
        }

        return true;
    }

    /**
     * Opens the Google account picker. onActivityResult then stores the chosen email and calls
     * requestGoogleAuthToken, whose token becomes the password of a user-info request tagged
     * kTagPayload_userInfoGoogle.
     */
    public boolean signInWithGoogle(Object caller){

        this.mCaller = caller;

        this.mProvisioningType = ProvisioningType.ProvisioningTypeSignInGoogle;

        this.mLoginData = new LoginData();
        this.mLoginData.putInt("provider",PROVIDER_GOOGLE);

        if(this.mDelegate != null){
            this.mDelegate.onProvisioningRequestDidStart(ProvisioningType.ProvisioningTypeSignInGoogle);
        }

        // Only accounts of type "com.google" are offered; the false flag sets
        // alwaysPromptForAccount off.
        Intent accountPickerIntent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                false, null, null, null, null);

        try {

            // The picker result returns to whichever object started it, and that object must pass
            // it on to onActivityResult with PICK_GOOGLE_ACCOUNT.
            if(this.mCaller instanceof Activity){
                ((Activity)this.mCaller).startActivityForResult(accountPickerIntent, PICK_GOOGLE_ACCOUNT);
            }
            else if(this.mCaller instanceof Fragment){
                ((Fragment)this.mCaller).startActivityForResult(accountPickerIntent, PICK_GOOGLE_ACCOUNT);
            }
        }
        catch (ActivityNotFoundException anfe) {
            // Without a picker activity the failure is only logged, and no finish or failure
            // callback follows.
            Logger.log("Unable to find Google Activity");
        }

        return true;
    }

    /**
     * Starts the plain sign-in chain: user info, then user, then businesses, then one device, a
     * picker, or the business steps. It is also the last step of sign-up, which calls it with the
     * new account's credentials.
     */
    public boolean signInWithUsername(String username, String password){

        //First save the password to the account
        AccountDAO.getInstance().setPassword(password);

        this.mRestClient = new WSRest();
        this.mLoginData = new LoginData();
        this.mLoginData.setUsername(username);
        this.mLoginData.setPassword(password);
        this.mLoginData.putInt("provider", PROVIDER_VELVALIN);

        // The username, password and provider are carried in the URL built by mLoginData.url(),
        // not in a request body.
        String url = Settings.API_PROVISIONING_GET_USER_INFO + this.mLoginData.url();
        this.mRestClient.withURL(url)
                .withDefaultHeaders()
                .withHeaderKey(Settings.API_KEY_USER)
                .withDelegate(this)
                .withOldBasicAuthentication()
                .execute(kTagPayload_userInfo);

        return true;
    }

    /**
     * Asks the service for a sign-up code sent by email; the address is used as both owner and
     * username. On 200 the "authcode" from the response goes to onProvisioningSignUpCodeAvailable.
     * A 409 becomes an account-exists error and a 424 a Recover failure.
     */
    public boolean requestSignUpCodeForEmail(String email, String type){

        this.mAccessCode = new AccessCodeData();
        this.mAccessCode.setOwner(email);
        this.mAccessCode.setUsername(email);
        this.mAccessCode.setType(type);
        this.mAccessCode.setDelivery("email");

        this.mRestClient = new WSRest();
        String url = Settings.API_PROVISIONING_GET_AUTH_CODE + this.mAccessCode.url();
        this.mRestClient.withURL(url)
                .withDefaultHeaders()
                .withHeaderKey(Settings.API_KEY_USER)
                .withDelegate(this)
                .withOldBasicAuthentication()
                .execute(kTagPayload_signupaccesscode);

        return true;
    }

    /**
     * Creates an account: this posts the new-account JSON, then on 200 posts the add-device JSON,
     * and on 200 again calls signInWithUsername with the same username and password. fullName must
     * not be null, because split is called on it.
     */
    public boolean signUp(String fullName, String username, String password, String code){

        this.mNewAccountData = new NewAccountData();
        this.mNewAccountData.setConfirmationCode(code);
        this.mNewAccountData.setPassword(password);
        this.mNewAccountData.setUsername(username);

        //regular sign up has the option to add the name of the user
        String split[] = fullName.split(" ");
        // String.split never returns null; only a blank name such as " " gives length 0 and so
        // reaches the "First"/"Last" branch. Worked cases: "Ana Maria Lopez" gives "Ana" and
        // "Maria" with the third word dropped, "Ana" gives "Ana" and "Last", and " Ana" gives ""
        // and "Ana".
        if(split != null && split.length > 0){

            if(split.length == 1){

                this.mNewAccountData.setName(split[0]);
                this.mNewAccountData.setLName("Last");
            }
            else{

                this.mNewAccountData.setName(split[0]);
                this.mNewAccountData.setLName(split[1]);
            }
        }
        else{

            this.mNewAccountData.setName("First");
            this.mNewAccountData.setLName("Last");
        }

        this.mNewAccountData.putInt("provider",PROVIDER_VELVALIN);

        // The add-device body is built now but sent only after the create-user response returns
        // 200.
        this.mAddDeviceData = new AddDeviceData();
        this.mAddDeviceData.setAlias("Mobile1");
        this.mAddDeviceData.setUsername(username);
        this.mAddDeviceData.setPhone(" ");

        this.mRestClient = new WSRest();
        // Create-user is a POST with a JSON body, unlike the GET requests that carry their data in
        // the URL query.
        String url = Settings.API_PROVISIONING_POST_CREATE_USER;
        this.mRestClient.withURL(url)
                .withDefaultHeaders()
                .withHeaderKey(Settings.API_KEY_USER)
                .withDelegate(this)
                .withBody(this.mNewAccountData.json())
                .withOldBasicAuthentication()
                .execute(kTagPayload_signupcreateuser);

        return true;
    }

    /**
     * Sends username, code and new password in the URL query. A 200 calls
     * onProvisioningRequestSuccessRecover; any other code reports a Recover failure with the user
     * message parsed from the response body.
     */
    public boolean recoverPassword(String username, String code, String newPassword){

        RecoverPasswordData recoverData = new RecoverPasswordData();
        recoverData.setCode(code);
        recoverData.setNewPassword(newPassword);
        recoverData.setUsername(username);

        this.mRestClient = new WSRest();

        String url = Settings.API_PROVISIONING_GET_RECOVER + recoverData.url();
        this.mRestClient.withURL(url)
                .withDefaultHeaders()
                .withHeaderKey(Settings.API_KEY_USER)
                .withDelegate(this)
                .withOldBasicAuthentication()
                .execute(kTagPayload_recover);

        return true;
    }

    /**
     * Tears down the session in a fixed order: push unregistration runs before the account data is
     * removed, and the communication logout comes before the wifi lock is released. Each step is a
     * plain call on its singleton.
     */
    public boolean signOut(){

        //Step1: call the push unregister webservce
        PushService.getInstance().unregisterToken();

        //Step2: delete everything from account
        AccountDAO.getInstance().removeAccount();

        //Step3: delete all emergency contacts
        EmergencyService.getInstance().deleteAllContacts();

        //Step4: logout communication service
        TalkApplication.getInstance().logoutCommunication();

        //Step5: Release wifi lock
        TalkApplication.getInstance().releaseWifiLock();

        return true;
    }

    //===================================================================================================
    //PRIVATE METHODS
    //===================================================================================================

    private void handleMultipleExtensions() throws JSONException {

        // Called on the UI thread from the extensions response. One extension is used directly
        // without a picker; several open a picker tagged kTagPayload_getExtensions; none calls
        // onProvisioningRequestDidFailed with 404.
        if(this.mExtensionList != null && this.mExtensionList.length() > 0){

            if(this.mExtensionList.length() == 1){
                Logger.log("User only has one company, will auto bypass the selection of the company.....");
                handleSingleExtension(this.mExtensionList.getJSONObject(0));
            }
            else{
                Logger.log("User has multiple companies, will ask to select the desire one");
                // Items are added in mExtensionList order, so the index returned by
                // onAlertItemSelectedAtIndex selects the same extension.
                List<AlertItem> items = new ArrayList<AlertItem>();

                for(int i=0;i<this.mExtensionList.length();i++){

                    JSONObject extension = this.mExtensionList.optJSONObject(i);

                    // Each row shows the extension as its title and the name as its subtitle; -1
                    // takes the place where the device picker passes an image resource id.
                    AlertItem item = new AlertItem(extension.optString("extension"),
                            extension.optString("name"),
                            -1);

                    items.add(item);
                }

                this.mAlertController = new AlertListController(this.mContext, this);
                this.mAlertController.show(false,
                        "Extensions",
                        "Select the extension you would like to signin into",
                        items,
                        AlertListTitleSubtitleCell.class,
                        R.layout.alert_list_title_subtitle_cell,
                        AlertListController.kTagAlertType_titlesubtitle,
                        kTagPayload_getExtensions);
            }
        }
        else{
            this.mDelegate.onProvisioningRequestDidFailed(ProvisioningType.ProvisioningTypeSignIn,
                    "Not extensions available",
                    HttpURLConnection.HTTP_NOT_FOUND,
                    true);
        }
    }

    /**
     * Stores the extension as both DID and SIP username, stores its name, and sets device group
     * 45, then requests SIP details tagged kTagPayload_getExtensionSip. User id and device id must
     * already be in AccountDAO; they come from the user-info and getuser responses and from
     * signInUsingDevice.
     */
    public void handleSingleExtension(JSONObject extension){

        AccountDAO.getInstance().setDid(extension.optString("extension"));
        AccountDAO.getInstance().setSipUsername(extension.optString("extension"));
        AccountDAO.getInstance().setName(extension.optString("name"));
        //45 is the Business PBX group
        AccountDAO.getInstance().setDeviceGroup(45);

        this.mRestClient = new WSRest();

        // The three placeholders are filled in order: user id, business device id, and the
        // extension just stored as SIP username.
        String url = String.format(Settings.API_OAUTH2_GET_EXTENSION_SIP,
                AccountDAO.getInstance().getUserId(),
                AccountDAO.getInstance().getDeviceId(),
                AccountDAO.getInstance().getSipUsername());

        // These business endpoints use OAuth2 authentication, not the API key header and basic
        // authentication of the provisioning calls.
        this.mRestClient.withURL(url)
                .withDefaultHeaders()
                .withOauth2Authentication()
                .withDelegate(this)
                .execute(kTagPayload_getExtensionSip);
    }

    /**
     * Builds the account picker and mDevicesList side by side. If every device is skipped, no
     * picker is shown and the flow stops with no further callback.
     */
    private void handleSignInWithMultipleDevices(JSONArray devices){

        this.mDevicesList = new JSONArray();

        List<AlertItem> items = new ArrayList<AlertItem>();

        for(int i=0;i<devices.length();i++){
            JSONObject item = devices.optJSONObject(i);

            // optInt gives 0 when "group" is missing, so such a device is kept and gets the
            // default icon.
            int group = item.optInt("group");

            //These device groups are not offered for selection
            if(group == 28 || group == 4 || group == 14){
                continue;
            }

            // The subtitle defaults to the active text; group 8 shows the expired text and group
            // 45 the literal "Business PBX".
            String subTitle = this.mContext.getResources().getString(R.string.nt_active);

            if(group == 8){
                subTitle = this.mContext.getResources().getString(R.string.nt_expired);
            }
            else if(group == 45){
                subTitle = "Business PBX";
            }

            int resId = getImageForGroup(group);

            AlertItem alertItem = new AlertItem(item.optString("alias"),
                    subTitle,
                    resId);

            items.add(alertItem);

            // Only kept devices are added here, so row i and mDevicesList[i] stay aligned.
            // Example: groups [2, 4, 45] give two rows, for the group-2 and group-45 entries, and
            // choosing row 1 picks the group-45 one.
            this.mDevicesList.put(item);
        }

        if(items.size() > 0){
            this.mAlertController = new AlertListController(this.mContext, this);
            this.mAlertController.show(false,
                    "Accounts",
                    "Select the account you would like to signin into",
                    items,
                    AlertListAccountSelectCell.class,
                    R.layout.alert_list_account_select_cell,
                    AlertListController.kTagAlertType_accountselect,
                    kTagPayload_deviceInfo);
        }
    }

    /**
     * Continues sign-in with the chosen entry. Group 45 starts the business chain (isAdmin,
     * extensions, SIP); any other group is a domestic device that either requests device info
     * directly or is linked first through EnableDeviceController.
     */
    private void signInUsingDevice(JSONObject device){

        if(device.optInt("group") == 45){
            //Business account
            Logger.log("User wants to login into a business account..... will handle...");

            // For a business entry the "id" is the business id copied in by the businesses
            // handler; it is stored as the device id, and the isAdmin and extension URLs read it
            // back.
            AccountDAO.getInstance().setDeviceId(device.optString("id"));
            AccountDAO.getInstance().setAlias(device.optString("alias"));

            this.mRestClient = new WSRest();

            // The placeholders are the user id and then the business id saved just above.
            String url = String.format(Settings.API_OAUTH2_GET_ISADMIN,
                    AccountDAO.getInstance().getUserId(),
                    AccountDAO.getInstance().getDeviceId());

            this.mRestClient.withURL(url)
                    .withDefaultHeaders()
                    .withOauth2Authentication()
                    .withDelegate(this)
                    .execute(kTagPayload_getIsAdmin);
        }
        else{
            //Domestic account
            Logger.log("User wants to login into a device account.... will handle....");

            String newDeviceId = device.optString("id");
            String oldDeviceId = AccountDAO.getInstance().getDeviceId();

            // equalsIgnoreCase returns false for a null old id, so message history is also deleted
            // when no device id was stored before.
            if(!newDeviceId.equalsIgnoreCase(oldDeviceId)){
                Logger.log("Noticed that the deviceID comming in is different from the last one logged in so will delete all the message history for security");
                TalkApplication.getInstance().getMessagingService().deleteAllMessages();
            }

            AccountDAO.getInstance().setDeviceId(newDeviceId);
            AccountDAO.getInstance().setAlias(device.optString("alias"));

            // The device id and type "advanced" become part of the device-info URL. The same
            // mLoginData is reused by onActivityResult when the device is linked later.
            this.mLoginData.setDeviceId(device.optString("id"));
            this.mLoginData.setType("advanced");

            // optBoolean gives false when "linked" is missing, so such a device goes through the
            // linking path.
            if(device.optBoolean("linked")){
                //If the device is already linked, then proceed to get info about the SIP Server
                Logger.log("Chosen device was linked and will proceed with the sign in");

                this.mRestClient = new WSRest();
                String url = Settings.API_PROVISIONING_GET_DEVICE_INFO + this.mLoginData.url();

                this.mRestClient.withURL(url)
                        .withDefaultHeaders()
                        .withHeaderKey(Settings.API_KEY_USER)
                        .withDelegate(this)
                        .withOldBasicAuthentication()
                        .execute(kTagPayload_deviceInfo);
            }
            else{
                Logger.log("Oops.... Chosen device was NOT linked, will need to link the device and then continue...");
                //If device is not linked then we need to ask the user to link it.
                Bundle bundle = new Bundle();
                // The alias, the id and the account email are passed as extras to
                // EnableDeviceController, which is started below through mContext cast to
                // BaseController with REQUEST_LINK_DEVICE; that activity's result must reach
                // onActivityResult for sign-in to resume.
                bundle.putString(EnableDeviceController.kTagExtraLinkDevice_alias, device.optString("alias"));
                bundle.putString(EnableDeviceController.kTagExtraLinkDevice_deviceid, device.optString("id"));
                bundle.putString(EnableDeviceController.kTagExtraLinkDevice_email,
                        this.mLoginData.stringForKey("username"));

                ((BaseController)this.mContext).startActivityForResult(
                        new Intent(this.mContext, EnableDeviceController.class).putExtras(bundle),
                        EnableDeviceController.REQUEST_LINK_DEVICE);
            }
        }
    }

    /**
     * Every failure path funnels through here so that a missing delegate is tolerated and the
     * delegate hears of it on the UI thread.
     */
    private void reportError(final ProvisioningType type, final String error, final int errorCode, final boolean wasUserError){

        ((Activity) this.mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mDelegate != null){
                    mDelegate.onProvisioningRequestDidFailed(type,
                            error,
                            errorCode,
                            wasUserError);
                }
            }
        });
    }

    /**
     * Copies the SIP credentials from the device-info "sipcred" object: "name" to SIP username,
     * "secret" to SIP password, "nt_vp_server" to SIP server. A missing key is stored as "".
     */
    private void addPhoneAccountWithDictionary(JSONObject account){

        String sipUsername = account.optString("name");
        String sipPassword = account.optString("secret");
        String sipServer = account.optString("nt_vp_server");

        AccountDAO.getInstance().setSipUsername(sipUsername);
        AccountDAO.getInstance().setSipPassword(sipPassword);
        AccountDAO.getInstance().setSipServer(sipServer);
    }

    /**
     * Takes Object because "dids" may be a single DID object or an array of them. The first
     * primary DID found is stored; if none is primary, the stored DID fields are cleared. A null
     * argument returns early and leaves the stored DID as it was.
     */
    private void addDidForDeviceWithDictionary(Object dids){

        if(dids == null){
            return;
        }

        try{

            if(dids instanceof JSONObject){

                JSONObject did = (JSONObject)dids;
                if(this.isDidPrimary(did)){
                    this.setPrimaryDid(did);
                    return;
                }
            }
            else if(dids instanceof JSONArray){

                JSONArray array = (JSONArray)dids;
                // Example: [{nt_primary:"0"}, {nt_primary:"1", did:"D2"}] skips the first entry,
                // stores D2 and returns, so removePrimaryDid is not reached.
                for(int i=0;i<array.length();i++) {

                    JSONObject did = array.getJSONObject(i);
                    if (this.isDidPrimary(did)) {
                        this.setPrimaryDid(did);
                        return;
                    }
                }
            }
            this.removePrimaryDid();
        }
        catch (Exception e){

            // If an array element is not an object, getJSONObject throws and the error is only
            // logged, so the stored DID is neither replaced nor cleared.
            Logger.log("Unable to add the DID: %s",e.getMessage());
        }
    }

    /**
     * Saves the device's group data: type, group id (0 if missing), country and emergency level. A
     * null group leaves the stored values as they were.
     */
    private void addGroupForDeviceWithDictionary(JSONObject group){

        if(group == null){
            return;
        }

        try{
            AccountDAO.getInstance().setDeviceType(group.optString("nt_device_type"));
            AccountDAO.getInstance().setDeviceGroup(group.optInt("id"));
            AccountDAO.getInstance().setDeviceCountry(group.optString("nt_country"));
            AccountDAO.getInstance().setDeviceEmergencyLevel(group.optString("nt_emergency_level"));
        }
        catch (Exception e){
            Logger.log("Unable to add Group for device: %s",e.getMessage());
        }
    }

    /**
     * Saves only the device's expiration date; a missing key is stored as "".
     */
    private void addDeviceInfoWithDictionary(JSONObject device){

        if(device == null){
            return;
        }

        try{
            AccountDAO.getInstance().setDeviceExpiration(device.optString("expirationdate"));
        }
        catch (Exception e){
            Logger.log("Unable to save the device info: %s",e.getMessage());
        }
    }

    private boolean isDidPrimary(JSONObject did){

        if(did == null){
            return false;
        }

        // optString turns a JSON number into text, so both "1" and 1 count as primary; a missing
        // key gives "" and does not.
        return did.optString("nt_primary").equals(DEFAULT_PRIMARY_DID_CODE);
    }

    /**
     * Public and returns false only for null; each missing field is stored as "".
     */
    public boolean setPrimaryDid(JSONObject did){

        if(did == null){
            return false;
        }

        AccountDAO.getInstance().setDid(did.optString("did"));
        AccountDAO.getInstance().setDidExpiration(did.optString("expirationdate"));
        AccountDAO.getInstance().setDidBillingType(did.optString("billingtype"));
        AccountDAO.getInstance().setDidCountry(did.optString("id_cc_country"));

        return true;
    }

    /**
     * Clears the four DID fields by storing empty strings, not nulls.
     */
    public void removePrimaryDid(){

        AccountDAO.getInstance().setDid("");
        AccountDAO.getInstance().setDidExpiration("");
        AccountDAO.getInstance().setDidBillingType("");
        AccountDAO.getInstance().setDidCountry("");
    }

    /**
     * Returns false for null or empty input and throws for any other failed rule, with the message
     * for that rule. Length is checked first, then the letter and digit rule, then the character
     * set. Example: "abc12345" passes, "abcdefgh" fails the second rule, "abc 1234" the third.
     */
    private boolean validatePassword(String password)throws Exception{

        if(StrUtils.isNullOrEmpty(password)){
            return false;
        }

        if(password.length() > 32 || password.length() < 8){
            throw new Exception("Password should be 8 to 32 characters long");
        }

        // Each lookahead scans the whole string, so a letter and a digit may appear anywhere and
        // in either order.
        if(!password.matches("(?=.*[a-zA-Z])(?=.*[0-9]).*")){
            throw new Exception("Must contains at least one letter and one number");
        }

        if(!password.matches("[a-zA-Z0-9_@!#$%]*")){
            throw new Exception("Special characters allowed _@!#$%");
        }

        return true;
    }

    /**
     * Draws a random length and characters with SecureRandom, then keeps the result only if
     * validatePassword accepts it, calling itself again otherwise. Used as the password of
     * accounts created from a social sign-in.
     */
    private String generateRandomPassword(){

        String randomChars[] = {"a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z",
                "0","1","2","3","4","5","6","7","8","9"};

        StringBuffer password = new StringBuffer();
        Random rand = new SecureRandom();
        try{
            //Create random passwords from 8 to 31 characters
            int size = rand.nextInt(24) + 8;

            for(int i=0;i<size;i++){
                password.append(randomChars[rand.nextInt(randomChars.length-1)]);
            }

            //Check if it has a number and a letter
            if(!this.validatePassword(password.toString())){
                return generateRandomPassword();
            }
        }
        catch (Exception e){
            return generateRandomPassword();
        }

        return password.toString();
    }

    /**
     * Creates an account for a social email that has none: the social token from mLoginData's
     * password goes in as token, with a generated password and placeholder names. It then follows
     * the same create-user, add-device and sign-in chain as signUp, so the final sign-in uses the
     * generated password and saves it in AccountDAO.
     */
    private void handleSocialMediaCreateNewAccount(int provider){

        Logger.log("User selected the option to create new account.... handling now");

        //Step1: Create new account
        this.mNewAccountData = new NewAccountData();
        this.mNewAccountData.setToken(this.mLoginData.stringForKey("password"));
        this.mNewAccountData.setUsername(this.mLoginData.stringForKey("username"));
        this.mNewAccountData.setPassword(this.generateRandomPassword());
        this.mNewAccountData.putInt("provider",provider);
        this.mNewAccountData.setName("First");
        this.mNewAccountData.setLName("Last");

        //Step2: Add default device
        this.mAddDeviceData = new AddDeviceData();
        this.mAddDeviceData.setAlias("Mobile1");
        this.mAddDeviceData.setUsername(this.mLoginData.stringForKey("username"));
        this.mAddDeviceData.setPhone(" ");

        this.mRestClient = new WSRest();
        String url = Settings.API_PROVISIONING_POST_CREATE_USER;
        this.mRestClient.withURL(url)
                .withDefaultHeaders()
                .withHeaderKey(Settings.API_KEY_USER)
                .withDelegate(this)
                .withBody(this.mNewAccountData.json())
                .withOldBasicAuthentication()
                .execute(kTagPayload_signupcreateuser);
    }

    private void handleSocialMediaChangeEmail(){

        Logger.log("User selected the option to change email.... handling now");
    }

    /**
     * getJSONObject throws JSONException when "_embedded" is missing; the finish handler's catch
     * turns that into a SignIn failure.
     */
    private JSONObject getEmbedded(JSONObject response)throws JSONException{

        return response.getJSONObject("_embedded");
    }

    //===================================================================================================
    //WSRESTRequestDelegate IMPLEMENTATION
    //===================================================================================================

    @Override
    public void WSRESTRequestDidStart(final String payload) {
        ((Activity)this.mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Whatever the payload, the type passed is ProvisioningTypeSignIn, so each request
                // in a chain gets its own start callback of that type.
                if(mDelegate != null) {

                    //If the login service is used for sign in and sign sup then we trigger the start
                    //methods with depending what service we are consuming.
                    ProvisioningType whatType = ProvisioningType.ProvisioningTypeSignIn;
                    if (payload.equalsIgnoreCase(kTagPayload_userInfo)) {
                        whatType = ProvisioningType.ProvisioningTypeSignIn;
                    }
                    mDelegate.onProvisioningRequestDidStart(whatType);
                }
            }
        });
    }

    /**
     * Runs all handling on the UI thread. The delegate gets onProvisioningRequestDidFinish for
     * every response before the payload is handled, even when the handler fires another request.
     * Any exception, including a failed String cast or JSON parse, becomes a SignIn failure that
     * carries the HTTP code.
     */
    @Override
    public void WSRESTRequestDidFinish(final int code, final Object response, final String payload) {

        Logger.log("----------> response so far is: %s", response);

        ((Activity) this.mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Sending the finish callback first pairs it with the start callback of this same
                // request, before any follow-up request sends a new start.
                if (mDelegate != null) {

                    ProvisioningType whatType = ProvisioningType.ProvisioningTypeSignIn;
                    if (payload.equalsIgnoreCase(kTagPayload_userInfo)) {
                        whatType = ProvisioningType.ProvisioningTypeSignIn;
                    }

                    mDelegate.onProvisioningRequestDidFinish(whatType);
                }

                try {

                    if (payload.equalsIgnoreCase(kTagPayload_getuser)) {
                        //After we logged in and user has one of two options
                        //1) a domestic account
                        //2) a business account
                        //If user have a business account then we listed all the business accounts
                        //And then, if user selects one. then we list the extensions available on that
                        //business and then we asked the user what line he wants to sign in into.

                        if (code != HttpURLConnection.HTTP_OK) {
                            reportError(ProvisioningType.ProvisioningTypeSignIn,
                                    mContext.getResources().getString(R.string.nt_error_unable_to_process_request),
                                    code,
                                    true);
                            return;
                        }

                        //Step 1: Save the user id in memory for later uses
                        JSONObject userPayload = new JSONObject((String) response);
                        String userId = userPayload.optString("id");
                        // The id from this response replaces the one saved from user info, and the
                        // businesses URL below reads it back from AccountDAO.
                        AccountDAO.getInstance().setUserId(userId);

                        //Step 2: Fire the get businesses request
                        mRestClient = new WSRest();
                        String url = String.format(Settings.API_OAUTH2_GET_BUSINESS,
                                AccountDAO.getInstance().getUserId());

                        // From here on, the business endpoints use OAuth2 authentication instead
                        // of the API key header and basic authentication.
                        mRestClient.withURL(url)
                                .withDefaultHeaders()
                                .withOauth2Authentication()
                                .withDelegate(ProvisioningService.this)
                                .execute(kTagPayload_getBusiness);
                    } else if (payload.equalsIgnoreCase(kTagPayload_getBusiness)) {

                        if (code != HttpURLConnection.HTTP_OK) {
                            //If api gets here the reason might because of two reasons
                            //1) User does not have any business accounts
                            //2) We got an real error.
                            //So lets first check if we got a list of devices from first webservice

                            Logger.log("Seems like the user does not have any PBX accounts. Will continue with domestic");
                            // More than one device opens the picker, exactly one signs in
                            // directly, and a null or empty list stops after the finish callback
                            // already sent.
                            if (mDevices != null && mDevices.length() > 1) {
                                handleSignInWithMultipleDevices(mDevices);
                            } else if (mDevices != null && mDevices.length() == 1) {
                                signInUsingDevice((JSONObject) mDevices.get(0));
                            }
                        } else {

                            //Step 1: First we need to add the list of businesses to same array we have for devices
                            //So we can re-use some of the code later.
                            JSONObject pbxResponse = new JSONObject((String) response);
                            JSONObject embedded = getEmbedded(pbxResponse);
                            JSONArray businesses = embedded.getJSONArray("businesses");

                            for (int i = 0; i < businesses.length(); i++) {
                                JSONObject pbx = businesses.optJSONObject(i);

                                // Each business becomes a device-shaped entry with group 45, so
                                // the picker labels it Business PBX and signInUsingDevice takes
                                // its business branch with the business id as device id. Example:
                                // one domestic device and two businesses give three entries and
                                // open the picker.
                                JSONObject device = new JSONObject();
                                device.put("alias", pbx.optString("alias"));
                                device.put("id", pbx.optString("id"));
                                device.put("group", 45);

                                mDevices.put(device);
                            }

                            if (mDevices != null && mDevices.length() > 1) {
                                handleSignInWithMultipleDevices(mDevices);
                            } else if (mDevices != null && mDevices.length() == 1) {
                                signInUsingDevice((JSONObject) mDevices.get(0));
                            }
                        }
                    } else if (payload.equalsIgnoreCase(kTagPayload_getIsAdmin)) {

                        if (code != HttpURLConnection.HTTP_OK) {
                            reportError(ProvisioningType.ProvisioningTypeSignIn,
                                    "Unable to find user status",
                                    code,
                                    true);
                        } else {
                            //Step 1: Save whether the user is a master or standard business user
                            JSONObject isAdminResponse = new JSONObject((String) response);
                            // optBoolean gives false when "isAdmin" is missing, so the
                            // standard-user URL is used.
                            boolean masterUser = isAdminResponse.optBoolean("isAdmin");
                            AccountDAO.getInstance().setUserIsAdmin(masterUser);

                            //Step 2: Fire the get all extensions available on particular business account
                            String url = null;

                            // The admin URL is formatted with the business device id alone; the
                            // standard one uses the user id and then the device id.
                            if (masterUser) {
                                url = String.format(Settings.API_OAUTH2_GET_ALL_EXTENSION,
                                        AccountDAO.getInstance().getDeviceId());
                            } else {
                                url = String.format(Settings.API_OAUTH2_GET_EXTENSION,
                                        AccountDAO.getInstance().getUserId(),
                                        AccountDAO.getInstance().getDeviceId());
                            }

                            mRestClient = new WSRest();
                            mRestClient.withURL(url)
                                    .withDefaultHeaders()
                                    .withOauth2Authentication()
                                    .withDelegate(ProvisioningService.this)
                                    .execute(kTagPayload_getExtensions);
                        }
                    } else if (payload.equalsIgnoreCase(kTagPayload_getExtensions)) {
                        if (code != HttpURLConnection.HTTP_OK) {
                            reportError(ProvisioningType.ProvisioningTypeSignIn,
                                    "Unable to find extensions available",
                                    code,
                                    true);
                        } else {

                            JSONObject extensionResponse = new JSONObject((String) response);
                            JSONObject embedded = getEmbedded(extensionResponse);
                            // Kept in the field so a choice from the extension picker can be
                            // mapped back by index.
                            mExtensionList = embedded.getJSONArray("extensions");

                            handleMultipleExtensions();
                        }
                    } else if (payload.equalsIgnoreCase(kTagPayload_getExtensionSip)) {
                        if (code != HttpURLConnection.HTTP_OK) {
                            reportError(ProvisioningType.ProvisioningTypeSignIn,
                                    "Unable to find extensions details",
                                    code,
                                    true);
                        } else {

                            JSONObject sipCredentials = new JSONObject((String) response);

                            // getString throws when "domain" or "password" is missing, and the
                            // catch then reports a failure instead of marking the account as PBX.
                            AccountDAO.getInstance().setSipServer(sipCredentials.getString("domain"));
                            AccountDAO.getInstance().setSipPassword(sipCredentials.getString("password"));
                            AccountDAO.getInstance().setGeneralHasAccount(true);
                            AccountDAO.getInstance().setUserIsPBX(true);

                            if (mDelegate != null) {
                                mDelegate.onProvisioningRequestSuccessSignIn();
                            }
                        }
                    } else if (payload.equalsIgnoreCase(kTagPayload_userInfo)) {

                        // The plain, Google and Facebook user-info results share the same 200
                        // handling, except that the plain sign-in goes on to the business lookup
                        // (kTagPayload_getuser), whose businesses join these devices. One entry
                        // signs in directly, several open the picker, and none stops silently.
                        switch (code) {
                            case HttpURLConnection.HTTP_OK: //Success
                            {
                                JSONObject info = new JSONObject((String) response);
                                // Missing names give empty parts, so first "Ana" with no last name
                                // is stored as "Ana " and two missing names as " ".
                                String userName = info.optString("firstname") + " " + info.optString("lastname");
                                String userEmail = info.optString("email");
                                String userImg = info.optString("image");
                                String userId = info.optString("id");

                                AccountDAO.getInstance().setName(userName);
                                AccountDAO.getInstance().setEMail(userEmail);
                                AccountDAO.getInstance().setImage(userImg);
                                AccountDAO.getInstance().setUserId(userId);

                                //Get devices associated with this user
                                mDevices = info.optJSONArray("devices");

                                // Plain sign-in does not pick a device yet: it first fetches the
                                // user record and the businesses, so business accounts are listed
                                // together with devices.
                                mRestClient = new WSRest();
                                mRestClient.withURL(String.format(Settings.API_PROVISIONING_GET_USER, userId))
                                        .withDefaultHeaders()
                                        .withDelegate(ProvisioningService.this)
                                        .execute(kTagPayload_getuser);
                                break;
                            }
                            // 403 means the username and password were rejected, so the
                            // invalid-credentials text is used.
                            case HttpURLConnection.HTTP_FORBIDDEN: {
                                reportError(ProvisioningType.ProvisioningTypeSignIn,
                                        mContext.getResources().getString(R.string.nt_error_invalid_credentials),
                                        code,
                                        true);

                                break;
                            }
                            default: {
                                reportError(ProvisioningType.ProvisioningTypeSignIn,
                                        mContext.getResources().getString(R.string.nt_error_unable_to_process_request),
                                        code,
                                        true);
                                break;
                            }
                        }
                    } else if (payload.equalsIgnoreCase(kTagPayload_userInfoGoogle)) {
                        switch (code) {
                            case HttpURLConnection.HTTP_OK: //Success
                            {
                                // Same 200 handling as plain sign-in, except that no business
                                // lookup follows: the devices from this response decide between
                                // direct sign-in and the picker.
                                JSONObject info = new JSONObject((String) response);
                                String userName = info.optString("firstname") + " " + info.optString("lastname");
                                String userEmail = info.optString("email");
                                String userImg = info.optString("image");
                                String userId = info.optString("id");

                                AccountDAO.getInstance().setName(userName);
                                AccountDAO.getInstance().setEMail(userEmail);
                                AccountDAO.getInstance().setImage(userImg);
                                AccountDAO.getInstance().setUserId(userId);

                                //Get devices associated with this user
                                mDevices = info.optJSONArray("devices");

                                if (mDevices != null && mDevices.length() > 1) {
                                    handleSignInWithMultipleDevices(mDevices);
                                } else if (mDevices != null && mDevices.length() == 1) {
                                    signInUsingDevice((JSONObject) mDevices.get(0));
                                }
                                break;
                            }
                            case HttpURLConnection.HTTP_FORBIDDEN: {
                                //No account found for this email, offer to create one
                                final String message = mContext.getResources().getString(
                                        R.string.nt_error_not_account_found_with_social_media,
                                        mLoginData.stringForKey("username"));

                                // The message names the Google email stored in mLoginData. The
                                // first button creates an account with the Google provider code;
                                // the second calls handleSocialMediaChangeEmail.
                                new AlertController(mContext).show(false,
                                        mContext.getResources().getString(R.string.nt_attention),
                                        message,
                                        "Create new Account",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                handleSocialMediaCreateNewAccount(PROVIDER_GOOGLE);
                                            }
                                        },
                                        "Change email",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                handleSocialMediaChangeEmail();
                                            }
                                        });
                                break;
                            }
                            default: {
                                reportError(ProvisioningType.ProvisioningTypeSignIn,
                                        mContext.getResources().getString(R.string.nt_error_unable_to_process_request),
                                        code,
                                        true);
                                break;
                            }
                        }
                    } else if (payload.equalsIgnoreCase(kTagPayload_userInfoFacebook)) {
                        switch (code) {
                            case HttpURLConnection.HTTP_OK: //Success
                            {
                                // Facebook handling mirrors Google's, including the direct device
                                // selection without a business lookup.
                                JSONObject info = new JSONObject((String) response);
                                String userName = info.optString("firstname") + " " + info.optString("lastname");
                                String userEmail = info.optString("email");
                                String userImg = info.optString("image");
                                String userId = info.optString("id");

                                AccountDAO.getInstance().setName(userName);
                                AccountDAO.getInstance().setEMail(userEmail);
                                AccountDAO.getInstance().setImage(userImg);
                                AccountDAO.getInstance().setUserId(userId);

                                //Get devices associated with this user
                                mDevices = info.optJSONArray("devices");

                                if (mDevices != null && mDevices.length() > 1) {
                                    handleSignInWithMultipleDevices(mDevices);
                                } else if (mDevices != null && mDevices.length() == 1) {
                                    signInUsingDevice((JSONObject) mDevices.get(0));
                                }
                                break;
                            }
                            case HttpURLConnection.HTTP_FORBIDDEN: {
                                //No account found for this email, offer to create one
                                final String message = mContext.getResources().getString(
                                        R.string.nt_error_not_account_found_with_social_media,
                                        mLoginData.stringForKey("username"));

                                // Same choice as for Google, but a new account is created with the
                                // Facebook provider code.
                                new AlertController(mContext).show(false,
                                        mContext.getResources().getString(R.string.nt_attention),
                                        message,
                                        "Create new Account",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                handleSocialMediaCreateNewAccount(PROVIDER_FACEBOOK);
                                            }
                                        },
                                        "Change email",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                handleSocialMediaChangeEmail();
                                            }
                                        });
                                break;
                            }
                            default: {
                                reportError(ProvisioningType.ProvisioningTypeSignIn,
                                        mContext.getResources().getString(R.string.nt_error_unable_to_process_request),
                                        code,
                                        true);
                                break;
                            }
                        }
                    } else if (payload.equalsIgnoreCase(kTagPayload_deviceInfo)) {

                        if (code != HttpURLConnection.HTTP_OK) {
                            reportError(ProvisioningType.ProvisioningTypeSignIn,
                                    mContext.getResources().getString(R.string.nt_error_unable_to_process_request),
                                    code,
                                    true);
                        } else {
                            //After we log in. we get the information from the device we wanted to
                            //sign in into.
                            JSONObject info = new JSONObject((String) response);

                            // "sipcred", "group" and "device" are read as objects; "dids" is read
                            // with opt because it may be a single object or an array.
                            addPhoneAccountWithDictionary(info.optJSONObject("sipcred"));
                            addDidForDeviceWithDictionary(info.opt("dids"));
                            addGroupForDeviceWithDictionary(info.optJSONObject("group"));
                            addDeviceInfoWithDictionary(info.optJSONObject("device"));

                            // The account is marked as set up only after the SIP, DID, group and
                            // device data have been stored.
                            AccountDAO.getInstance().setGeneralHasAccount(true);

                            if (mDelegate != null) {

                                //Assume the user is from the United States.
                                AccountDAO.getInstance().setCountry("United States", "USA", "1");

                                Logger.log("Successfully logged in. Will delegate now...");
                                // Reached for domestic devices, either directly or after linking;
                                // business sign-ins finish in the SIP-details handler instead.
                                mDelegate.onProvisioningRequestSuccessSignIn();
                            }
                        }
                    } else if (payload.equalsIgnoreCase(kTagPayload_signupaccesscode)) {

                        switch (code) {
                            case HttpURLConnection.HTTP_OK: {
                                //Success
                                JSONObject info = new JSONObject((String) response);
                                // optString gives "" when "authcode" is missing, and that empty
                                // value is still passed to the delegate.
                                String authCode = info.optString("authcode");

                                if (mDelegate != null) {
                                    mDelegate.onProvisioningSignUpCodeAvailable(authCode);
                                }
                                break;
                            }
                            case HttpURLConnection.HTTP_CONFLICT: {
                                reportError(ProvisioningType.ProvisioningTypeSignUp,
                                        mContext.getResources().getString(R.string.nt_error_conflict_account_already_exists),
                                        code,
                                        true);
                                break;
                            }
                            // 424 is reported as a Recover failure with its own text, while other
                            // failures of this request use the SignUp type.
                            case 424: {
                                reportError(ProvisioningType.ProvisioningTypeRecover,
                                        "Unable to find account with email",
                                        code,
                                        true);
                                break;
                            }
                            default: {
                                reportError(ProvisioningType.ProvisioningTypeSignUp,
                                        mContext.getResources().getString(R.string.nt_error_unable_to_process_request),
                                        code,
                                        true);
                                break;
                            }
                        }
                    } else if (payload.equalsIgnoreCase(kTagPayload_signupcreateuser)) {
                        // A non-200 on account creation or on adding the device ends the chain
                        // with an error callback.
                        if (code == HttpURLConnection.HTTP_OK) {

                            // Account creation succeeded, so the device data prepared by signUp or
                            // handleSocialMediaCreateNewAccount is posted next.
                            mRestClient = new WSRest();
                            String url = Settings.API_PROVISIONING_POST_ADD_DEVICE;
                            mRestClient.withURL(url)
                                    .withDefaultHeaders()
                                    .withHeaderKey(Settings.API_KEY_USER)
                                    .withDelegate(ProvisioningService.this)
                                    .withBody(mAddDeviceData.json())
                                    .withOldBasicAuthentication()
                                    .execute(kTagPayload_signupadddevice);
                        } else {
                            reportError(ProvisioningType.ProvisioningTypeSignUp,
                                    mContext.getResources().getString(R.string.nt_error_unable_to_process_request),
                                    code,
                                    true);
                        }
                    } else if (payload.equalsIgnoreCase(kTagPayload_signupadddevice)) {
                        if (code == HttpURLConnection.HTTP_OK) {

                            // These are the credentials sent in create-user; for a social account
                            // the password is the generated one.
                            String username = mNewAccountData.stringForKey("username");
                            String password = mNewAccountData.stringForKey("password");

                            //After creating the user, try to sign into the account
                            signInWithUsername(username, password);
                        } else {
                            reportError(ProvisioningType.ProvisioningTypeSignUp,
                                    mContext.getResources().getString(R.string.nt_error_unable_to_process_request),
                                    code,
                                    true);
                        }
                    } else if (payload.equalsIgnoreCase(kTagPayload_recover)) {

                        if (code != HttpURLConnection.HTTP_OK) {

                            // The error text shown comes from the server body through
                            // ResponseData, not from a local string.
                            ResponseData data = new ResponseData((String) response);

                            reportError(ProvisioningType.ProvisioningTypeRecover,
                                    data.getUserMessage(),
                                    code,
                                    true);
                        } else {
                            if (mDelegate != null) {
                                mDelegate.onProvisioningRequestSuccessRecover();
                            }
                        }
                    }
                }
                catch (Exception e){
                    Logger.log("Unable to process request: %s",e.getMessage());

                    reportError(ProvisioningType.ProvisioningTypeSignIn,
                            mContext.getResources().getString(R.string.nt_error_unable_to_process_request),
                            code,
                            true);
                }
            }
        });
    }

    //===================================================================================================
    //AlertListControllerDelegate IMPLEMENTATION
    //===================================================================================================

    @Override
    public void onAlertItemSelectedAtIndex(int index, String payload) {

        // The device picker's index selects from mDevicesList, and the extension picker's index
        // from mExtensionList; optJSONObject gives null for an index out of range.
        if(payload.equalsIgnoreCase(kTagPayload_deviceInfo)){
            Logger.log("Selected device account with index: %d",index);
            if(this.mDevicesList != null && this.mDevicesList.length() > 0){
                signInUsingDevice(this.mDevicesList.optJSONObject(index));
            }
        }
        else if(payload.equalsIgnoreCase(kTagPayload_getExtensions)){
            Logger.log("Selected extension account with index: %d",index);
            if(this.mExtensionList != null && this.mExtensionList.length() > 0){
                handleSingleExtension(this.mExtensionList.optJSONObject(index));
            }
        }
    }

    @Override
    public void onAlertCancelRequest(String payload) {

        // Cancelling a picker only logs; the delegate is not told, and the flow stops there.
        Logger.log("Canceled the account request");
    }

    //===================================================================================================
    //GOOGLE SDK
    //===================================================================================================

    private boolean requestGoogleAuthToken(){

        // Fetches a Google OAuth token for the email in mLoginData on a new thread, then sends it
        // as the password of a user-info request. The method returns true as soon as the thread
        // starts.
        new Thread(new Runnable() {

            // Runs on a background thread because GoogleAuthUtil.getToken blocks on network I/O
            // and must not be called on the main thread. The delegate callbacks inside are
            // therefore posted to the UI thread.
            public void run() {
                try {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A start callback is posted to the UI thread before the blocking
                            // token call.
                            if(mDelegate != null){
                                mDelegate.onProvisioningRequestDidStart(ProvisioningType.ProvisioningTypeSignIn);
                            }
                        }
                    });


                    String accountName = mLoginData.stringForKey("username");
                    // The scope string asks for profile and email access. If the user has not yet
                    // granted it, UserRecoverableAuthException is thrown and its consent screen is
                    // started with REQUEST_AUTH_PERMISSION; a RESULT_OK back in onActivityResult
                    // calls this method again.
                    String accessToken = GoogleAuthUtil.getToken(
                            mContext.getApplicationContext(),
                            accountName,
                            "oauth2:https://www.googleapis.com/auth/userinfo.profile" + " "
                                    + "https://www.googleapis.com/auth/userinfo.email");

                    // An empty token ends the thread without any request or further callback.
                    if (!StrUtils.isNullOrEmpty(accessToken)) {

                        mLoginData.setPassword(accessToken);
                        Logger.log("Google got the token and will now try to sign in");

                        mRestClient = new WSRest();
                        String url = Settings.API_PROVISIONING_GET_USER_INFO + mLoginData.url();
                        mRestClient.withURL(url)
                                .withDefaultHeaders()
                                .withHeaderKey(Settings.API_KEY_USER)
                                .withDelegate(ProvisioningService.this)
                                .withOldBasicAuthentication()
                                .execute(kTagPayload_userInfoGoogle);
                    }

                } catch (UserRecoverableAuthException e) {

                    // This error is recoverable, so ask the user for the permission.
                    if(mCaller != null && mCaller instanceof Fragment){
                        ((Fragment)mCaller).startActivityForResult(e.getIntent(), REQUEST_AUTH_PERMISSION);
                    }
                    else {
                        ((Activity) mContext).startActivityForResult(e.getIntent(), REQUEST_AUTH_PERMISSION);
                    }
                } catch (IOException e) {

                    Logger.log("IOException: %s",e.getMessage());
                    // Token failures are reported through reportError, which posts to the UI
                    // thread, with a fixed 500 code and wasUserError false.
                    reportError(ProvisioningType.ProvisioningTypeSignInGoogle,
                            "Unexpected Error",
                            HttpURLConnection.HTTP_INTERNAL_ERROR,
                            false);

                } catch (GoogleAuthException e) {

                    Logger.log("Google AuthException: %s",e.getMessage());
                    reportError(ProvisioningType.ProvisioningTypeSignInGoogle,
                            "Unexpected Error",
                            HttpURLConnection.HTTP_INTERNAL_ERROR,
                            false);
                }
            }
        }).start();

        return true;
    }



    /**
     * Maps a device group id to its picker icon; group 45 gets icon_idgroup_45, while an id with
     * no case, such as 3, keeps icon_idgroup_default.
     */
    public static final int getImageForGroup(int group){

        int resId = R.drawable.icon_idgroup_default;

        switch (group){
            case 2:{
                resId = R.drawable.icon_idgroup_2;
                break;
            }
            case 6: {
                resId = R.drawable.icon_idgroup_6;
                break;
            }
            case 8: { 	//Expired
                resId = R.drawable.icon_idgroup_8;
                break;
            }
            case 25: {
                resId = R.drawable.icon_idgroup_25;
                break;
            }
            case 30: {
                resId = R.drawable.icon_idgroup_30;
                break;
            }
            case 31: {
                resId = R.drawable.icon_idgroup_31;
                break;
            }
            case 45: { 		//Business PBX
                resId = R.drawable.icon_idgroup_45;
                break;
            }
        }

        return resId;
    }
}
