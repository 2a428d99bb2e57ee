/*
 * Drives the account screens through Robolectric against the backend server the tests share with
 * SignInTest: sign-up with a mailed code, password recovery, Google and Facebook sign-in, and
 * logout. Each test builds an activity and fills its fields and clicks through the static helpers
 * of SignInTest. It then either waits with idleUntil for a dialog text or checks which activity
 * was started next. Mailed codes are read back with BackendServer.lastCode, and a wrong code is
 * made by prefixing "x". Outcomes are checked on the AccountDAO singleton, which each successful
 * flow fills.
 */
package org.velvaLin.smartphone.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.velvaLin.smartphone.provisioning.SignInTest.assertNext;
import static org.velvaLin.smartphone.provisioning.SignInTest.click;
import static org.velvaLin.smartphone.provisioning.SignInTest.dialogText;
import static org.velvaLin.smartphone.provisioning.SignInTest.signIn;
import static org.velvaLin.smartphone.provisioning.SignInTest.type;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import backend.BackendServer;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velvalin.ntvoipsdk.account.NtVoipAccount;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.velvaLin.smartphone.AppTest;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.controller.SettingsController;
import org.velvaLin.smartphone.common.controller.TabController;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.validator.Validator;
import org.velvaLin.smartphone.emergency.service.EmergencyService;
import org.velvaLin.smartphone.provisioning.controller.ForgotPasswordController;
import org.velvaLin.smartphone.provisioning.controller.SignInOptionController;
import org.velvaLin.smartphone.provisioning.controller.SignUpCodeController;
import org.velvaLin.smartphone.provisioning.controller.SignUpController;

/** Signing up, recovering the password, social sign-in and signing out. */
@Config(shadows = AccountTest.ShadowGoogleAuthUtil.class, instrumentedPackages = "com.google.android.gms.auth")
public class AccountTest extends AppTest {

    /** Stands in for Google's token service, out of reach here: the token names the account. */
    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleAuthUtil {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            return "google-" + accountName;
        }
    }

    /**
     * Goes from the sign-up form to the code screen, where a wrong code is refused with the
     * generic processing error and the right code lands on the tabs with the new e-mail stored.
     */
    @Test
    public void signUpWithTheMailedCodeEndsOnTheTabs() throws Exception {
        SignUpController signUp = signUp("Carol Jones", "carol@example.com");
        // A null error means the password passed every rule, so the press goes on to send the
        // sign-up.
        assertNull(passwordError(signUp, "carol2024", "carol2024"));
        // assertNext waits for SignUpCodeController to be started and returns its intent, which
        // builds the code screen with the extras the sign-up put there.
        SignUpCodeController code = Robolectric.buildActivity(SignUpCodeController.class,
                assertNext(SignUpCodeController.class, signUp)).setup().get();
        type(code, R.id.sign_up_code_controller_code, "x" + BackendServer.lastCode("carol@example.com"));
        click(code, R.id.sign_up_code_controller_button);
        idleUntil(() -> code.getString(R.string.nt_error_unable_to_process_request).equals(dialogText(R.id.alert_controller_message)));
        // Typing again replaces the bad code in the same field before the second press.
        type(code, R.id.sign_up_code_controller_code, BackendServer.lastCode("carol@example.com"));
        click(code, R.id.sign_up_code_controller_button);
        assertNext(TabController.class, code);
        // The account singleton now holds the signed-up e-mail.
        assertEquals("carol@example.com", AccountDAO.getInstance().getEmail());
    }

    /**
     * Each password case is read from the password field's error after pressing the button; only
     * the last, valid and matching pair reaches the server, which refuses it because the e-mail is
     * taken.
     */
    @Test
    public void signUpChecksThePasswordRulesAndAnExistingEmail() throws Exception {
        SignUpController signUp = signUp("Al", "alice@example.com");
        // abc123 has 6 characters, under the minimum of 8.
        assertEquals("Password should be 8 to 32 characters long", passwordError(signUp, "abc123", "abc123"));
        // abcdefgh has 8 characters but no digit.
        assertEquals("Must contains at least one letter and one number", passwordError(signUp, "abcdefgh", "abcdefgh"));
        // Length, letter and digit pass here; the hyphen is not one of _@!#$%.
        assertEquals("Special characters allowed _@!#$%", passwordError(signUp, "abc-12345", "abc-12345"));
        // A valid password with a different repeat leaves the password field clean; the mismatch
        // shows on the repeat field instead.
        assertNull(passwordError(signUp, "alice2024", "alice2025"));
        assertEquals("Passwords don't match", ((EditText) signUp.findViewById(R.id.sign_up_controller_repassword)).getError().toString());
        // No activity was started, so the mismatch stopped the request too.
        assertNull(shadowOf(signUp).peekNextStartedActivity());
        assertNull(passwordError(signUp, "alice2024", "alice2024"));
        idleUntil(() -> signUp.getString(R.string.nt_error_conflict_account_already_exists).equals(dialogText(R.id.alert_controller_message)));
    }

    /**
     * Recovery asks for the e-mail first, then reveals the code and new-password fields; only the
     * mailed code sets the new password, after which the old one fails and the new one signs in.
     */
    @Test
    public void forgottenPasswordIsReplacedWithTheMailedCode() throws Exception {
        ForgotPasswordController forgot = Robolectric.buildActivity(ForgotPasswordController.class).setup().get();
        type(forgot, R.id.forgot_password_controller_email_container_email, "nobody@example.com");
        click(forgot, R.id.forgot_password_controller_password_button);
        idleUntil(() -> "Unable to find account with email".equals(dialogText(R.id.alert_controller_message)));
        type(forgot, R.id.forgot_password_controller_email_container_email, "bob@example.com");
        click(forgot, R.id.forgot_password_controller_password_button);
        // The code and password container appears only after the server accepts the e-mail.
        idleUntil(() -> forgot.findViewById(R.id.forgot_password_controller_password_container).getVisibility() == View.VISIBLE);
        // Read after the container shows, so this is the code mailed for this request.
        String mailed = BackendServer.lastCode("bob@example.com");
        recover(forgot, "x" + mailed);
        // String.valueOf turns an absent dialog into "null", so trim() cannot throw while the wait
        // polls.
        idleUntil(() -> "The recovery code is not valid".equals(String.valueOf(dialogText(R.id.alert_controller_message)).trim()));
        recover(forgot, mailed);
        idleUntil(() -> forgot.getString(R.string.string_success).equals(dialogText(R.id.alert_controller_title)));
        // bobstone9 was bob's password before recovery and is now refused.
        Activity old = signIn("bob@example.com", "bobstone9");
        idleUntil(() -> old.getString(R.string.nt_error_invalid_credentials).equals(dialogText(R.id.alert_controller_message)));
        // newstone7 is the password recover typed, so this sign-in reaches the tabs.
        assertNext(TabController.class, signIn("bob@example.com", "newstone7"));
    }

    /**
     * The Facebook button opens its SDK activity, the Google button the account chooser; feeding
     * back a chosen e-mail the server does not know raises an attention dialog, and confirming it
     * creates the account and signs in.
     */
    @Test
    public void socialButtonsStartTheirSdksAndAnUnknownEmailGetsAnAccount() throws Exception {
        SignInOptionController options = Robolectric.buildActivity(SignInOptionController.class).setup().get();
        click(options, R.id.sign_in_option_controller_facebook);
        // getNextStartedActivity takes this intent off the queue, so the Google check below reads
        // the next one.
        assertEquals("com.facebook.FacebookActivity", shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        click(options, R.id.sign_in_option_controller_google);
        // Google's SDK throws without its version entry in the manifest; Play services aren't on this device.
        assertNotEquals(ConnectionResult.SUCCESS, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(options));
        // Even with Play services missing, the Google button still starts the account chooser.
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", shadowOf(options).getNextStartedActivity().getAction());
        // The chooser's result is simulated with the picked account under the authAccount extra,
        // the key AccountManager uses for account names.
        options.onActivityResult(33, Activity.RESULT_OK, new Intent().putExtra("authAccount", "dave@example.com"));
        idleUntil(() -> options.getString(R.string.nt_attention).equals(dialogText(R.id.alert_controller_title)));
        // The positive button is what goes on to create the account.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_controller_positive_button).performClick();
        assertNext(TabController.class, options);
        assertEquals("dave@example.com", AccountDAO.getInstance().getEmail());
        // The password the app made up for the new account still passes the sign-up rules.
        assertTrue(Validator.validatePassword(AccountDAO.getInstance().getPassword()));
    }

    /**
     * After sign-in the SIP registration and messaging connection come up and one emergency
     * contact is cached; logout from settings must clear the account, that contact and both
     * sessions, then show the sign-in options.
     */
    @Test
    public void logoutClearsTheAccountAndTheSessions() throws Exception {
        signInAsAlice();
        idleUntil(() -> TalkApplication.getInstance().isSipRegistered() && TalkApplication.getInstance().getMessagingService().isConnected());
        // fetch below looks the contact up by the VoIP username given here, 7101.
        EmergencyService.getInstance().processContacts(new JSONArray("[{id:'1',name:'Bob',_embedded:{contactVoip:{username:'7101'}}}]"));
        assertNotNull(EmergencyService.getInstance().fetch("7101"));
        SettingsController settings = Robolectric.buildActivity(SettingsController.class).setup().get();
        click(settings, R.id.settings_controller_logout);
        assertNext(SignInOptionController.class, settings);
        assertFalse(AccountDAO.getInstance().hasAccount());
        assertNull(EmergencyService.getInstance().fetch("7101"));
        // All three must be false: no SIP registration, no VoIP account, no messaging connection.
        assertFalse(TalkApplication.getInstance().isSipRegistered() || NtVoipAccount.getInstance().hasAccount()
                || TalkApplication.getInstance().getMessagingService().isConnected());
    }

    /**
     * Opens a fresh sign-up form with name and e-mail filled, leaving the password fields to
     * passwordError so one form can try several passwords.
     */
    private static SignUpController signUp(String name, String email) {
        SignUpController signUp = Robolectric.buildActivity(SignUpController.class).setup().get();
        type(signUp, R.id.sign_up_controller_name, name);
        type(signUp, R.id.sign_up_controller_email, email);
        return signUp;
    }

    /** Types the password and its repeat, presses the button and reads the password field's error. */
    private static String passwordError(SignUpController signUp, String password, String repeat) {
        type(signUp, R.id.sign_up_controller_password, password);
        type(signUp, R.id.sign_up_controller_repassword, repeat);
        click(signUp, R.id.sign_up_controller_button);
        // Only the password field's error is read, so a mismatch shown on the repeat field gives
        // null here.
        CharSequence error = ((EditText) signUp.findViewById(R.id.sign_up_controller_password)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Both new-password fields get newstone7, the password the recovery test later signs in with.
     */
    private static void recover(ForgotPasswordController forgot, String code) {
        type(forgot, R.id.forgot_password_controller_password_container_code, code);
        type(forgot, R.id.forgot_password_controller_password_container_password, "newstone7");
        type(forgot, R.id.forgot_password_controller_password_container_repassword, "newstone7");
        click(forgot, R.id.forgot_password_controller_password_button);
    }
}
