/*
 * Turns incoming push data messages into local notifications or a broadcast, and only while an
 * account exists. An "alert" push is routed by its options JSON: an event becomes a friend
 * notification, a messageid marks an encrypted chat message that is decrypted and passed to
 * handleMessageNotification, and any other options mean a voicemail notice. An alert without
 * options is shown as a plain message, and every other type is rebroadcast with the voip push
 * action. On the message paths the messaging service is reset first when it reports it is not
 * connected.
 */
package org.velvaLin.smartphone.common.service;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.alvalix.velvalin.messaging.mqsdk.account.MessagingAccount;
import com.alvalix.velvalin.messaging.mqsdk.model.RecordItem;
import com.alvalix.velvalin.messaging.mqsdk.security.AES256Crypt;
import com.alvalix.velvalin.messaging.mqsdk.security.Security;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.controller.SplashController;
import org.velvaLin.smartphone.common.controller.TabController;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.messaging.utils.MessagingUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Logger.log("Just received a PUSH NOTIFICATION notification from server with data: %s", remoteMessage.getData());

        if (AccountDAO.getInstance().hasAccount()) {

            try {

                // A missing "type" key makes getString throw, so such a push is only logged by the
                // catch below.
                JSONObject data = new JSONObject(remoteMessage.getData());

                String type = data.getString("type");
                Logger.log("Push is for type %s", type);

                if(!StrUtils.isNullOrEmpty(type) && type.equalsIgnoreCase("alert")) {

                    String msgFrom = data.optString("msgFrom");

                    if(data.has("options")) {

                        String strOptions = data.optString("options");
                        // options arrives as a JSON string nested inside the data map, which is
                        // why it is parsed a second time.
                        JSONObject options = new JSONObject(strOptions);

                        Bundle notificationData = new Bundle();

                        if(options.has("event")) {

                            Logger.log("This is a friends notification and will handle as such");
                            notificationData.putString("friend-address", msgFrom);

                            String subject = data.optString("subject");
                            String message = data.optString("message");

                            // Opens TabController with friend-address in its data; this call
                            // passes id 2323 and the chat bubble icon, like the other notify calls
                            // in this class.
                            NotifyService.getInstance().notify(2323, subject, message, TabController.class, notificationData, R.drawable.chat_bubble, false);

                        } else if(options.has("messageid")) {

                            String messageId = options.optString("messageid");
                            String message = data.optString("message");

                            String unencryptedString = this.decryptMessage(message, messageId, msgFrom);

                            Logger.log("This is a message notification for friends and will handle as such");

                            // Only a disconnected service is reset, first by disconnect and then
                            // by connect; posting the notification does not wait for the
                            // connection.
                            if(!TalkApplication.getInstance().getMessagingService().isConnected()) {
                                TalkApplication.getInstance().getMessagingService().disconnect();
                                TalkApplication.getInstance().getMessagingService().connect();
                            }

                            handleMessageNotification(msgFrom, unencryptedString);

                        } else {

                            Logger.log("This is a voicemail notification and will handle as such");

                            notificationData.putString("voicemail-address", msgFrom);

                            // The sender is resolved to a display name for the text, giving for
                            // example "You have a new voicemail from Dana".
                            String displayName = MessagingUtils.getDisplayNameForAddress(msgFrom).getName();
                            String message = String.format("You have a new voicemail from %s", displayName);

                            NotifyService.getInstance().notify(2323, "New Vociemail", message, TabController.class, notificationData, R.drawable.chat_bubble, false);

                        }

                    } else {

                        Logger.log("This is a message notification and will handle as such");

                        if(!TalkApplication.getInstance().getMessagingService().isConnected()) {
                            TalkApplication.getInstance().getMessagingService().disconnect();
                            TalkApplication.getInstance().getMessagingService().connect();
                        }

                        // Without options, the message text is shown as it arrived, with no
                        // decryption.
                        String message = data.optString("message");

                        handleMessageNotification(msgFrom, message);

                    }

                } else {

                    // Any type other than alert, including an empty one, ends here, and the
                    // broadcast carries no extras.
                    Bundle notificationData = new Bundle();

                    broadcast(notificationData, "kTagBroadcastAction_voipPushNotificationReceived");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.log("Unable to process the wakeup notification: %s", ex.getMessage());
            }

        }
    }

    /**
     * A sender without ':' is replaced by the account's own full username before the key is
     * derived, so the key depends on that name and on the message id. The decrypted text is itself
     * Base64 and is decoded to a UTF-8 string before it is returned.
     */
    private String decryptMessage(String messageData, String messageId, String from) throws UnsupportedEncodingException {

        if(!from.contains(":")) {
            from = MessagingAccount.getInstance().getFullUsername();
        }

        String decryptedString = null;
        String encryptionKey = Security.generateKeyFor(TalkApplication.getInstance(), from, messageId);

        AES256Crypt crypt = new AES256Crypt();
        decryptedString = crypt.decrypt(messageData, encryptionKey);

        // Falls back to the original message when decryption yields nothing
        if (!StrUtils.isNullOrEmpty(decryptedString)) {
            byte[] data = Base64.decode(decryptedString, Base64.DEFAULT);
            messageData = new String(data, "UTF-8");
        }

        return messageData;
    }

    /**
     * Builds the title from the record's display name, with group or direct wording, and posts
     * nothing when the address matches the conversation that is open now. The notification opens
     * TabController when an account exists and SplashController otherwise, with message-address in
     * its data.
     */
    public void handleMessageNotification(String address, String message) {

        RecordItem recordItem = new RecordItem(address);

        String title = "";
        if(recordItem.isGroup()) {
            String groupName = MessagingUtils.getDisplayNameForRecordGroup(recordItem).getName();
            title = String.format("New Group Message from %s", groupName);
        }  else {
            String displayName = MessagingUtils.getDisplayNameForRecordGroup(recordItem).getName();
            title = String.format("New message from %s", displayName);
        }

        if ((TalkApplication.getInstance().getMessageCurrentAddress() == null) ||
                (!MessagingUtils.compareEqualAddresses(TalkApplication.getInstance().getMessageCurrentAddress(), recordItem.getAddress()))) {

            Logger.log("Posting messaging notification.");

            Bundle notificationData = new Bundle();
            notificationData.putString("message-address", recordItem.getAddress());

            if (AccountDAO.getInstance().hasAccount()) {

                // Post the notification.
                NotifyService.getInstance().notify(2323, title, message, TabController.class, notificationData, R.drawable.chat_bubble, false);

            } else {

                // Post the notification.
                NotifyService.getInstance().notify(2323, title, message, SplashController.class, notificationData, R.drawable.chat_bubble, false);

            }
        }
    }

    /**
     * Sends the extras as a broadcast with the given action through the application context.
     */
    public void broadcast(Bundle extras, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtras(extras);
        TalkApplication.getInstance().sendBroadcast(intent);
    }
}
