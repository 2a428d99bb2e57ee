/*
 * Adds a friend from a scanned QR code, using the camera, description text and dialogs provided by
 * ScanController. handleResult parses the scanned text into a QRItem and adds the friend through
 * FriendsService unless one with that account already exists; either way the add-success path asks
 * the service to send the user's friend request and then requests a full sync. When the sync
 * succeeds, the scanned item is returned to the calling screen and this screen closes. Unreadable
 * codes and service failures show a dialog and restart the camera preview so the user can scan
 * again.
 */
package org.velvaLin.smartphone.common.controller;

import android.content.Intent;
import android.os.Bundle;

import com.alvalix.velvalin.messaging.mqsdk.model.QRItem;
import com.google.zxing.Result;

import java.util.List;

import org.velvaLin.smartphone.common.model.FriendItem;
import org.velvaLin.smartphone.common.service.FriendsService;
import org.velvaLin.smartphone.common.service.FriendsServiceDelegate;
import org.velvaLin.smartphone.common.utils.Logger;

public class FriendScanController extends ScanController implements FriendsServiceDelegate {

    /**
     * Extras key under which the scanned QRItem is returned to the caller as a Serializable.
     */
    public static final String kTagScannedItem = "kTagScannedItem";

    /**
     * The scanned code, kept across the asynchronous service callbacks so it can be returned when
     * the sync finishes.
     */
    private QRItem mScannedItem;

    @Override
    public void init() {
        super.init();
        mDescription.setText("Scan contact to start a conversation. Once the contact is scanned, " +
                "you will both become instant friends.");
    }

    @Override
    public void handleResult(Result rawResult) {
        try {
            playBeep();
            String scannedResult = rawResult.getText();
            mScannedItem = new QRItem(scannedResult);
            Logger.log("Here is the item I just scanned: %s", mScannedItem);

            // Let's convert it and add it as a friend
            FriendItem item = new FriendItem(mScannedItem.getName(), mScannedItem.getAccount(),
                    mScannedItem.getNumber());
            // The delegate is set before fetch or add so their callbacks reach this screen.
            FriendsService.getInstance().setDelegate(this);
            FriendItem existing = FriendsService.getInstance().fetch(mScannedItem.getAccount());
            // An already known friend skips the add but still goes through the add-success path,
            // so the request is sent and the list synced.
            if (existing == null)
                FriendsService.getInstance().add(item);
            else
                onFriendsServiceRequestAddSuccess();
        } catch (Exception ex) {
            Logger.log("Unable to parse the QR code: %s", ex.getMessage());
            showOkDialog("Oops...", "Unable to read QR code.");
            // Restarting the preview lets the user try another code without leaving the screen.
            mScannerView.resumeCameraPreview(this);
        }
    }

    @Override
    public void onFriendsServiceRequestDidStart() {
        // Service callbacks are moved onto the UI thread before touching the progress indicator,
        // dialogs or camera view.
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
                showOkDialog("Oops...", error);
                // As after an unreadable code, the preview is resumed so the user can scan again.
                mScannerView.resumeCameraPreview(FriendScanController.this);
            }
        });
    }

    @Override
    public void onFriendsServiceRequestAllSuccess(List<FriendItem> list) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The caller receives the scanned item with RESULT_OK only after the sync
                // succeeded; failures never set a result here.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable(kTagScannedItem, mScannedItem);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onFriendsServiceRequestAddSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The request is skipped if no code has been scanned yet.
                if (mScannedItem != null) {
                    FriendsService.getInstance().sendMyFriendRequest(mScannedItem.getAccount());
                }

                // Lets now force a sync
                FriendsService.getInstance().requestAll();
            }
        });
    }
}
