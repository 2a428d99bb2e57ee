/*
 * Handles a friend link opened from outside the app and turns it into a new friend. init first
 * sends users without an account to sign-in, then checks the link prefix and parses the rest as a
 * QRItem into mFriend. The friend is added through FriendsService unless one with that account
 * already exists; either way control reaches onFriendsServiceRequestAddSuccess, which sends the
 * user's own details to the friend and then asks for a full sync. The sync's success callback
 * broadcasts the new friend and shows a dialog that leads home, while failures show a dialog that
 * only closes this screen.
 */
package org.velvaLin.smartphone.common.controller;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alvalix.velvalin.messaging.mqsdk.model.QRItem;

import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.model.FriendItem;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.FriendsService;
import org.velvaLin.smartphone.common.service.FriendsServiceDelegate;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.provisioning.controller.SignInOptionController;

public class DLFriendController extends BaseController implements FriendsServiceDelegate {

    private TextView mDescription;
    /**
     * Friend parsed from the link; it is set before any service call so each callback can read it.
     */
    private FriendItem mFriend;

    @Override
    protected void init() {
        mDescription = findViewById(R.id.dl_friend_controller_description);

        // Let's grab the intent URI
        String dlink = getIntent().getDataString();
        Logger.log("Here is the dynamic link! %s", dlink);

        // With no account the link cannot be handled; clearing the task means back does not return
        // here, and the return stops any further processing.
        if (!AccountDAO.getInstance().hasAccount()) {
            Logger.log("No account, will redirect the user to the sign in screen");
            Intent intent = new Intent(this, SignInOptionController.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // If this does not seem right, then we can abort
        String linkPrefix = "https://dl.friendlink.example/qrcode?requestid=";
        if (dlink == null || !dlink.startsWith(linkPrefix)) {
            Logger.log("Seems to be an invalid link");
            showOkDialog("Oops....", "Unable to add friend because of invalid link", true);
            return;
        }

        // Let's grab the value that follows the link prefix
        String valueToCheck = dlink.substring(linkPrefix.length());

        // Any exception from parsing or from the service calls ends up in the catch below as a
        // generic error dialog.
        try {
            QRItem item = new QRItem(valueToCheck);
            mFriend = new FriendItem(item.getName(), item.getAccount(), item.getNumber());

            String desc = String.format("We are adding <b>%s</b> to your list of friends",
                    TextUtils.htmlEncode(String.valueOf(mFriend.getName())));
            mDescription.setText(Html.fromHtml(desc));

            // The delegate must be set before add or fetch so their callbacks reach this screen.
            FriendsService.getInstance().setDelegate(this);
            FriendItem existing = FriendsService.getInstance().fetch(mFriend.getAccount());
            // An existing friend is not added twice, but the add-success path still runs so the
            // user's details are sent and the list is synced.
            if (existing == null)
                FriendsService.getInstance().add(mFriend);
            else
                onFriendsServiceRequestAddSuccess();
        } catch (Exception ex) {
            Logger.log("Unable to handle the request: %s", ex.getMessage());
            showOkDialog("Oops....", "Unable to process request. Please try again later", true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dl_friend_controller);
        init();
    }

    /**
     * We need to tell the user what we are about to do
     *
     * @param title - Title of the message
     * @param text  - Text body
     * @param exit  - If true only close this screen, otherwise take the user back to the home screen
     */
    public void showOkDialog(String title, String text, final boolean exit) {
        AlertController controller = new AlertController(this);
        controller.show(true, title, text, "OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!exit) {
                    // Clearing the task leaves the home screen as the only activity, so back does
                    // not return to this link screen.
                    Intent intent = new Intent(DLFriendController.this, TabController.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

                finish();
            }
        }, null, null);
    }

    @Override
    public void onFriendsServiceRequestDidStart() {
        // Service callbacks are moved onto the UI thread before touching the progress indicator or
        // dialogs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);
            }
        });
    }

    @Override
    public void onFriendsServiceRequestDidFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
            }
        });
    }

    @Override
    public void onFriendsServiceRequestFailed(final String error, boolean recoverable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failure only closes this screen, leaving the user where they were before the
                // link was opened.
                showOkDialog("Oops...", error, true);
            }
        });
    }

    @Override
    public void onFriendsServiceRequestAllSuccess(List<FriendItem> list) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TalkApplication.getInstance().broadcastNewFriendAdded();
                // Reached after the sync started in the add-success callback; passing false sends
                // the user to the home screen after OK.
                showOkDialog("Success", String.format("Successfully added %s to your list of friends", mFriend.getName()), false);
            }
        });
    }

    @Override
    public void onFriendsServiceRequestAddSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the link points at the user's own account, nothing is sent to it.
                if (!AccountDAO.getInstance().getSipUsername().equalsIgnoreCase(mFriend.getAccount())) {
                    // Send our own details to the friend so they add us back
                    QRItem myFriendRequest = new QRItem(AccountDAO.getInstance().getName(), AccountDAO.getInstance().getSipUsername(), AccountDAO.getInstance().getDid());
                    TalkApplication.getInstance().getMessagingService().sendQRItem(myFriendRequest, mFriend.getAccount());
                }

                // Lets now force a sync
                FriendsService.getInstance().requestAll();
            }
        });
    }
}
