/*
 * Builds the user's QR data with QRItem from AccountDAO's name, SIP username and DID, and uses
 * that data in two places. On this screen it is drawn as a QR bitmap, and in an e-mail invite it
 * is appended to the friend link. inviteByEmail is static, so other screens can send the invite
 * without opening this one. A failed encode is logged and leaves the image view as the layout set
 * it, while the name and invite button still work.
 */
package org.velvaLin.smartphone.common.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvalix.velvalin.messaging.mqsdk.model.QRItem;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.utils.Logger;

/**
 * Shows the user's own QR code (name, SIP username and DID) for a friend to scan, and invites
 * friends by e-mail with the friend link that DLFriendController reads.
 */
public class ShareContactController extends BaseController {

    /**
     * The prefix DLFriendController expects; the QR data follows it unchanged.
     */
    private static final String kTagFriendLinkPrefix = "https://dl.friendlink.example/qrcode?requestid=";
    /**
     * Side length of the QR bitmap in pixels; 480 x 480 ARGB_8888 pixels take 921,600 bytes.
     */
    private static final int kTagQRCodeSize = 480;

    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView name = findViewById(R.id.share_contact_controller_name);
        ImageView qrCode = findViewById(R.id.share_contact_controller_qrcode);

        name.setText(AccountDAO.getInstance().getName());
        try {
            // Any exception from encoding or drawing is caught here, so the screen still opens
            // without a code.
            qrCode.setImageBitmap(qrCodeBitmap(myQRItem().getData()));
        } catch (Exception e) {
            Logger.log("Unable to draw the QR code: %s", e.getMessage());
        }

        findViewById(R.id.share_contact_controller_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteByEmail(ShareContactController.this);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_contact_controller);
        init();
    }

    /**
     * Opens the user's choice of e-mail app with an invitation that carries the friend link.
     */
    public static void inviteByEmail(Activity activity) {
        String link = kTagFriendLinkPrefix + myQRItem().getData();
        // ACTION_SENDTO with a bare mailto: URI offers only apps that handle e-mail and leaves the
        // recipient for the user to enter.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s wants to be your friend", AccountDAO.getInstance().getName()));
        intent.putExtra(Intent.EXTRA_TEXT, String.format("Open this link on your phone to add me to your friends: %s", link));
        // createChooser shows the app picker every time instead of using a saved default.
        activity.startActivity(Intent.createChooser(intent, "Invite by e-mail"));
    }

    private static QRItem myQRItem() {
        // Read from AccountDAO on each call, so a changed name or number appears in the next code
        // or invite.
        return new QRItem(AccountDAO.getInstance().getName(), AccountDAO.getInstance().getSipUsername(), AccountDAO.getInstance().getDid());
    }

    /**
     * Draws the text as a black-on-white QR code.
     */
    private Bitmap qrCodeBitmap(String text) throws Exception {
        // ZXing returns a matrix already sized 480 x 480, so each matrix cell maps to exactly one
        // pixel below.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, kTagQRCodeSize, kTagQRCodeSize);
        int[] pixels = new int[kTagQRCodeSize * kTagQRCodeSize];
        for (int y = 0; y < kTagQRCodeSize; y++) {
            for (int x = 0; x < kTagQRCodeSize; x++) {
                // Row-major layout: pixel (x, y) sits at index y * 480 + x, so (10, 2) lands at
                // 970.
                pixels[y * kTagQRCodeSize + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // Building from a pixel array gives an immutable bitmap of the same 480 x 480 size.
        return Bitmap.createBitmap(pixels, kTagQRCodeSize, kTagQRCodeSize, Bitmap.Config.ARGB_8888);
    }
}
