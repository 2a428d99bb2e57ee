/*
 * Wraps an AMQP (RabbitMQ client) connection in a process-wide singleton that sends and receives
 * chat messages and IQ control packets, stores them through the message DAO, and reports events to
 * registered delegates. Callers first call init to store a Context, then getInstance, which builds
 * the services once, and then connect, which logs in and subscribes on a background thread.
 * Incoming deliveries are split into IQs, zone messages and regular messages, and each kind is
 * handled differently. The shared MessagingConfiguration singleton holds the context, delegates
 * and connection options read here.
 */
package com.alvalix.velvalin.messaging.mqsdk.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.alvalix.velvalin.messaging.mqsdk.account.MessagingAccount;
import com.alvalix.velvalin.messaging.mqsdk.db.DatabaseHelper;
import com.alvalix.velvalin.messaging.mqsdk.db.MessageDAO;
import com.alvalix.velvalin.messaging.mqsdk.db.RecordDAO;
import com.alvalix.velvalin.messaging.mqsdk.delegate.ConnectionDelegate;
import com.alvalix.velvalin.messaging.mqsdk.delegate.MessagingDelegate;
import com.alvalix.velvalin.messaging.mqsdk.delegate.MessagingPushDelegate;
import com.alvalix.velvalin.messaging.mqsdk.model.IQItem;
import com.alvalix.velvalin.messaging.mqsdk.model.IQZoneItem;
import com.alvalix.velvalin.messaging.mqsdk.model.MessageItem;
import com.alvalix.velvalin.messaging.mqsdk.model.NtMessagingDefaults;
import com.alvalix.velvalin.messaging.mqsdk.model.QRItem;
import com.alvalix.velvalin.messaging.mqsdk.model.RecordItem;
import com.alvalix.velvalin.messaging.mqsdk.nativeservice.MessagingService;
import com.alvalix.velvalin.messaging.mqsdk.service.CalendarService;
import com.alvalix.velvalin.messaging.mqsdk.service.MediaManagerService;
import com.alvalix.velvalin.messaging.mqsdk.service.NtNetworkMessagingService;
import com.alvalix.velvalin.messaging.mqsdk.service.SoundService;
import com.alvalix.velvalin.messaging.mqsdk.utils.Logger;
import com.alvalix.velvalin.messaging.mqsdk.utils.MessageUtils;
import com.alvalix.velvalin.messaging.mqsdk.utils.MessagingConfiguration;
import com.alvalix.velvalin.messaging.mqsdk.utils.StrUtils;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class VelvalinMessaging {

    /**
     * Created lazily by getInstance and cleared by stop, so the next getInstance builds a fresh
     * instance and runs start again.
     */
    private static VelvalinMessaging sInstance;

    /**
     * Null until the first connect gets past factory.newConnection; it is assigned on the connect
     * worker thread and read by every send, subscribe and status method.
     */
    private Connection mConnection;

    private MessageDAO mMessageDAO;

    /**
     * Holds the network listener built in start for the lifetime of the instance.
     */
    private NtNetworkMessagingService mNetwork;

    private RecordDAO mRecordDAO;

    private SoundService mSoundService;

    private MediaManagerService mMediaManagerService;

    /**
     * Kept so that stop and onTerminate stop the same service that start launched.
     */
    private Intent mSDKServiceIntent;

    /**
     * Returns null, without building anything, while no Context has been stored through init. The
     * first call with a Context runs start, and later calls return the cached instance.
     */
    public static VelvalinMessaging getInstance() {
        if (sInstance == null) {
            if (MessagingConfiguration.getInstance().getContext() == null) {
                Logger.log(
                        "Oops.... Unable to get instance. Please call VelvalinMessaging.init() before getting the instance");
                return null;
            }
            // start returns this, so the instance is stored only after all its services and the
            // keep-alive service have been set up.
            sInstance = new VelvalinMessaging().start();
        }
        return sInstance;
    }

    // start initializing services one time
    private VelvalinMessaging start() {
        // A failure here is reported to the connection delegate but does not stop start, so any
        // DAO or service not yet built stays null for this instance.
        try {
            mSoundService = new SoundService(MessagingConfiguration.getInstance().getContext());
            mMediaManagerService = new MediaManagerService(MessagingConfiguration.getInstance().getContext());
            mMessageDAO = new MessageDAO(new DatabaseHelper(MessagingConfiguration.getInstance().getContext()),
                    MessagingConfiguration.getInstance().getContext());
            mRecordDAO = new RecordDAO(new DatabaseHelper(MessagingConfiguration.getInstance().getContext()),
                    MessagingConfiguration.getInstance().getContext());
        } catch (Exception e) {
            // Passes the exception text to the delegate. onConnectionInitialized is still called
            // at the end of start.
            Logger.log("Unable to start sdk: %s", e.getMessage());
            if (MessagingConfiguration.getInstance().getConnectionDelegate() != null) {
                MessagingConfiguration.getInstance().getConnectionDelegate().onConnectionFailedToConnectWithError(e.getMessage());
            }
        }

        // The intent is built even when keep-alive is off, so stop and onTerminate always have one
        // to pass to stopService.
        mSDKServiceIntent = new Intent(MessagingConfiguration.getInstance().getContext(), MessagingService.class);
        // From Android O, a background app must start the service through startForegroundService.
        // Older versions use a plain startService.
        if (MessagingConfiguration.getInstance().getKeepAlive()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                MessagingConfiguration.getInstance().getContext().startForegroundService(mSDKServiceIntent);
            } else {
                MessagingConfiguration.getInstance().getContext().startService(mSDKServiceIntent);
            }
        }

        // Each network change callback starts its own thread and takes the class-wide lock before
        // checking for an account.
        mNetwork = new NtNetworkMessagingService(MessagingConfiguration.getInstance().getContext(), new NtNetworkMessagingService.NetworkChangeListener() {
            @Override
            public void handleNetworkChangeEvent(final boolean wifiConnect, final boolean mobileConnect) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (VelvalinMessaging.class) {
                            if (MessagingAccount.getInstance().hasAccount()) {
                                if (!wifiConnect && mobileConnect) {
                                }
                            }
                        }
                    }
                }).start();
            }
        });

        // Fires once per instance, also after a failure in the try block above.
        if (MessagingConfiguration.getInstance().getConnectionDelegate() != null) {
            MessagingConfiguration.getInstance().getConnectionDelegate().onConnectionInitialized();
        }

        return this;
    }

    /**
     * Returns immediately when no account is set. Otherwise all network work runs on a new thread,
     * so success and failure are reported only through the connection delegate and never to the
     * caller.
     */
    public void connect() {
        if (!MessagingAccount.getInstance().hasAccount()) {
            Logger.log(
                    "Oops... not account found please set account by calling new MessagingAccount().setAccount(username, password, domain)");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConnectionFactory factory = new ConnectionFactory();
                    // With automatic recovery on, the client reopens the connection and its
                    // channels and consumers after an unexpected drop. The recovery listener below
                    // reports each attempt.
                    factory.setAutomaticRecoveryEnabled(true);

                    factory.setUsername(MessageUtils.myFullUsername());
                    factory.setPassword(MessagingAccount.getInstance().getPassword());
                    factory.setHost(MessagingAccount.getInstance().getDomain());

                    // A port of zero or less falls back to the default TLS or non-TLS port, chosen
                    // by the account's TLS flag. For example, port 0 with TLS on uses the TLS
                    // default.
                    int port = MessagingAccount.getInstance().getPort();
                    if (port <= 0) {
                        port = (MessagingAccount.getInstance().getTls() ? NtMessagingDefaults.KTagNtMessagingDefaultsTLSPort
                                : NtMessagingDefaults.KTagNtMessagingDefaultsNoTLSPort);
                    }

                    factory.setPort(port);

                    // verify the server certificate against the system trust store and its name
                    // against the host
                    if (MessagingAccount.getInstance().getTls()) {
                        factory.useSslProtocol(SSLContext.getDefault());
                        factory.enableHostnameVerification();
                    }

                    // The virtual host is set only when one was configured. Otherwise the client's
                    // default virtual host is used.
                    if (MessagingConfiguration.getInstance().getVHost() != null) {
                        factory.setVirtualHost(MessagingConfiguration.getInstance().getVHost());
                    }

                    // mConnection is published to other threads as soon as it is created, before
                    // any subscription exists. The recovery listener forwards the start and the
                    // end of each automatic recovery to the connection delegate.
                    mConnection = factory.newConnection();
                    ((Recoverable) mConnection).addRecoveryListener(new RecoveryListener() {
                        @Override
                        public void handleRecovery(Recoverable recoverable) {
                            if (MessagingConfiguration.getInstance().getConnectionDelegate() != null) {
                                MessagingConfiguration.getInstance().getConnectionDelegate().onConnectionRecovered();
                            }
                        }

                        @Override
                        public void handleRecoveryStarted(Recoverable recoverable) {
                            if (MessagingConfiguration.getInstance().getConnectionDelegate() != null) {
                                MessagingConfiguration.getInstance().getConnectionDelegate().onConnectionStartingRecovery();
                            }
                        }
                    });

                    // subscribe for self account
                    subscribe(MessageUtils.generateFullUsername(MessagingAccount.getInstance().getUsername()), NtMessagingDefaults.kTagNtMessagingMessagesExchange,
                            MessageUtils.generateFullUsername(MessagingAccount.getInstance().getUsername()), "MyConsumerSelf");

                    // subscribe for broadcast
                    subscribe(MessageUtils.generateFullUsername(MessagingAccount.getInstance().getUsername()),
                            NtMessagingDefaults.kTagNtMessagingBroadcastExchange,
                            MessageUtils.generateFullUsername("broadcast"), "MyConsumerBroadcast");

                    // subscribe for custom account if provided by the user
                    if (!StrUtils.isNullOrEmpty(MessagingConfiguration.getInstance().getSubscribe())) {
                        // The self and broadcast subscriptions above pass the same queue base
                        // name, so both bind one device-specific queue, which then carries two
                        // consumers. The optional custom subscription uses the configured value as
                        // both queue base and routing key on the messages exchange, after a
                        // half-second pause.
                        Thread.sleep(500);
                        subscribe(MessagingConfiguration.getInstance().getSubscribe(), NtMessagingDefaults.kTagNtMessagingMessagesExchange,
                                MessagingConfiguration.getInstance().getSubscribe(), "MyConsumerOther");
                    }
                } catch (Exception e) {
                    // Covers login, TLS setup and the interrupted sleep. Any of these is reported
                    // through the delegate with the exception message.
                    e.printStackTrace();
                    Logger.log("Unable to login error: %s", e.getMessage());
                    if (MessagingConfiguration.getInstance().getConnectionDelegate() != null) {
                        MessagingConfiguration.getInstance().getConnectionDelegate().onConnectionFailedToConnectWithError(e.getMessage());
                    }
                }
            }
        }).start();
    }


    // return true if connected or false if not connected or not initialized
    public boolean isConnected() {
        // False when connect has never created a connection, and also after disconnect, because
        // close leaves the field set but no longer open.
        if (mConnection == null) {
            Logger.log("Aborting sending the message because we are not connected");
            return false;
        }

        return mConnection.isOpen();
    }

    /**
     * An explicit close is not treated as a failure by the client's automatic recovery, so the
     * connection stays closed until connect runs again. Errors from close are only logged.
     */
    public void disconnect() {
        if (mConnection == null) {
            Logger.log("Aborting disconnect because we are not connected");
            return;
        }

        try {
            mConnection.close();
        } catch (Exception e) {
            Logger.log("Unable to disconect error: %s", e.getMessage());
        }
    }

    /**
     * disconnect finishes before returning, but connect works on its own thread, so a new
     * connection may not exist yet when reconnect returns.
     */
    public void reconnect() {
        disconnect();
        connect();
    }

    /**
     * May return null before the first connect, or a closed connection after disconnect.
     */
    public Connection getConnection() {
        return mConnection;
    }

    /**
     * Declares a durable device-specific queue, binds it to the given exchange and routing key,
     * and consumes from it. The work runs on a new thread, so any failure is only logged.
     */
    private void subscribe(final String queueName, final String exchange, final String routingKey, final String
            consumerTag) {
        Logger.log("Attempting to subscribe rabbit MQ for: %s, in exchange: %s, routingKey: %s", queueName, exchange,
                routingKey);

        // The check runs on the caller's thread, so a connection closed before the worker starts
        // shows up there as an exception instead.
        if (mConnection == null) {
            Logger.log("Aborting subscription because we are not connected");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The channel is never closed here because its consumer must keep running on
                    // it.
                    final Channel channel = mConnection.createChannel();
                    // Adding the device ID gives each install its own queue, so several devices on
                    // one account each receive their own copy. Example: base "alice@svc" on device
                    // "d1" gives queue "alice@svc-d1".
                    String myQueueName = queueName + "-" + MessageUtils.generateDeviceID();

                    // The queue is durable, not exclusive and not auto-deleted, so messages
                    // published while the app is offline wait in it. Declaring the same name again
                    // on a later connect reuses it.
                    channel.queueDeclare(myQueueName, true, false, false, null);
                    channel.queueBind(myQueueName, exchange, routingKey);

                    // Manual acknowledgement is requested, but handleDelivery acks each delivery
                    // on entry. handleDelivery runs on the client's consumer thread, so everything
                    // below, including DAO writes and delegate calls, happens off the main thread.
                    channel.basicConsume(myQueueName, false, consumerTag, new DefaultConsumer(channel) {
                        @Override
                        public void handleDelivery(String consumerTag,
                                                   Envelope envelope,
                                                   AMQP.BasicProperties properties,
                                                   byte[] body) throws IOException {
                            // routingKey and contentType are read but not used by the handling
                            // below.
                            String routingKey = envelope.getRoutingKey();

                            String contentType = properties.getContentType();

                            long deliveryTag = envelope.getDeliveryTag();

                            // The ack comes before any parsing, so a delivery that later fails to
                            // parse or save is not redelivered.
                            channel.basicAck(deliveryTag, false);

                            // Decodes the body with the platform default charset, which is UTF-8
                            // on Android, matching the getBytes calls on the sending side.
                            String data = new String(body);

                            // Checks IQs first, then zone messages, and treats anything else as a
                            // regular message.
                            if (IQItem.isIQ(data)) {
                                IQItem iq = new IQItem(data);
                                Logger.log("Received an IQ request will handle....: %s", iq);

                                // Delivery receipts and SMS status IQs update one stored message
                                // by its ID. An address status IQ updates every message for that
                                // sender's address.
                                if (iq.getType() == IQItem.kTagIQType_messagestatuschange || iq.getType() == IQItem.kTagIQType_sms) {
                                    mMessageDAO.updateStatusByMessageId(iq.getStatus(), iq.getMessageID());
                                } else if (iq.getType() == IQItem.kTagIQType_addressstatuschange) {
                                    mMessageDAO.updateStatusByAddress(iq.getStatus(), iq.getSender());
                                } else if (iq.getType() == IQItem.kTagIQType_calendardelete) {
                                    CalendarService.getInstance().update(iq);
                                }

                                // Every IQ reaches the delegates, including types that changed
                                // nothing in the database.
                                delegateIncomingIQ(iq);
                            } else if (IQItem.isZoneMessage(data)) {
                                // let's check if this is a zone message
                                MessageItem message = new MessageItem(data);
                                // A zone message is kept only when its label is an enter or exit
                                // message. Any other label, or a JSON error while building the
                                // media, leaves proceed false and the message is dropped after the
                                // ack.
                                Logger.log("Received a ZONE message will handle .....: %s", message);

                                boolean proceed = false;

                                // set media
                                try {
                                    // The raw body is parsed a second time to pick out the zone
                                    // fields. optString, optInt and optBoolean return "", 0 and
                                    // false for missing keys, so a body without a zone is treated
                                    // as zone 0.
                                    JSONObject media = new JSONObject(data);
                                    JSONObject zoneItem = new JSONObject();

                                    String label = media.optString("label");

                                    int zone = media.optInt("zone");

                                    boolean onetime = media.optBoolean("onetime");

                                    zoneItem.put("label", label);
                                    zoneItem.put("zone", zone);
                                    zoneItem.put("onetime", onetime);

                                    // The "invisible" URI marks stored zone messages; the lookup
                                    // below uses it to find earlier ones.
                                    message.setUri("invisible");
                                    message.setMedia(zoneItem.toString());

                                    // Sender and address are stored in full-username form so the
                                    // lookup by address below matches stored records.
                                    String fullSender = MessageUtils.generateFullUsername(message.getSender());
                                    String fullAddress = MessageUtils.generateFullUsername(message.getAddress());

                                    message.setSender(fullSender);
                                    message.setAddress(fullAddress);

                                    // Labels match ignoring case, so "Enter Message" is accepted
                                    // as well.
                                    if (!StrUtils.isNullOrEmpty(label) && (label.equalsIgnoreCase("enter message") ||
                                            label.equalsIgnoreCase("exit message"))) {

                                        // Replaces earlier entries instead of adding to them.
                                        // Example: a new "enter message" for zone 3 deletes a
                                        // stored invisible item with zone 3 and label "Enter
                                        // Message", but keeps zone 3 "exit message" and zone 4
                                        // "enter message".
                                        List<MessageItem> list = mMessageDAO.getAddress(message.getAddress());

                                        // delete the older message with the same zone and label from the DB
                                        if (list != null && list.size() > 0) {
                                            for (MessageItem item : list) {
                                                try {
                                                    if (!StrUtils.isNullOrEmpty(item.getUri()) && item.getUri().equalsIgnoreCase("invisible")) {
                                                        JSONObject oldItem = new JSONObject(item.getMedia());
                                                        if (oldItem.optInt("zone") == zone && oldItem.optString("label").equalsIgnoreCase(label)) {
                                                            mMessageDAO.deleteMessagesById(item.getId());
                                                            Logger.log("Just deleted a message because of update : %s because the zone and label were the same", message);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // A stored item whose media is not valid JSON is
                                                    // skipped, and the other items are still checked.
                                                    e.printStackTrace();
                                                    Logger.log("Unable to read the json: %s", e.getMessage());
                                                }
                                            }
                                        }

                                        // save only if it is 'enter message' or 'exit message'
                                        proceed = true;
                                    }

                                } catch (Exception e) {
                                    Logger.log("Unable to create the json for the message....%s", e.getMessage());
                                }

                                // Saving comes before delegating, so a delegate that reloads from
                                // the DAO already sees the new zone entry.
                                if (proceed) {
                                    // save to the db
                                    mMessageDAO.save(message);

                                    // delegate to the view
                                    delegateIncomingMessage(message);
                                }
                            } else {
                                // Regular messages go through four gates in order:
                                // well-formedness, the sync echo check, system actions, and then
                                // receipt, storage and delegation.
                                MessageItem message = new MessageItem(data);

                                // skip malformed messages
                                if (!message.isWellFormed()) {
                                    // Returns without a receipt, a save or a delegate call,
                                    // although the delivery has already been acked.
                                    Logger.log("Just received a message but it is not well formed. Will not save or delegate it.");
                                    return;
                                }

                                // sendMessage publishes a copy to the sender's own address with
                                // the sync flag set. Other devices on the account store that copy,
                                // while the device whose ID matches the sender ID drops it,
                                // because it saves the message itself after sending.
                                Logger.log("Received a message will handle .....: %s", message);

                                // if we already have this message in sync then it is not for us
                                // otherwise if not in sync just store regularly
                                if (message.isSync() && message.getSenderId().equalsIgnoreCase(MessageUtils.generateDeviceID())) {
                                    Logger.log("We already have this message in our db... It is not for us... will exit now");
                                    return;
                                }

                                // if we get a system message (to user @1)
                                String username = MessageUtils.parseUsername(message.getAddress());
                                // System messages are those addressed to the system username, the
                                // same name sendMessage puts in the sender of broadcasts.
                                if (NtMessagingDefaults.kTagSystemMessageFrom.equalsIgnoreCase(username)) {
                                    // Action messages carry the action name in the extras JSON and
                                    // its parameters in the media JSON. They reach only the push
                                    // delegate and are neither receipted, stored nor passed to the
                                    // messaging delegates.
                                    if (message.getMediaType() == MessageItem.kTagMessageMediaTypeAction) {
                                        try {
                                            JSONObject encapsulation = new JSONObject(message.getExtras());
                                            String action = encapsulation.optString("action");
                                            // For a logout, the target device fields and the
                                            // device ID to exclude go to the push delegate
                                            // unchanged. Missing keys arrive as empty strings.
                                            if (!StrUtils.isNullOrEmpty(action) && action.equalsIgnoreCase("session-logout")) {
                                                JSONObject extraObject = new JSONObject(message.getMedia());

                                                String manufacturer = extraObject.optString("manufacturer");
                                                String model = extraObject.optString("model");
                                                String udid = extraObject.optString("udid");

                                                // to exclude this udid
                                                String exceptUdid = extraObject.optString("exceptionUdid");

                                                Logger.log("This appear to be a logout push notification");
                                                if (MessagingConfiguration.getInstance().getMessagingPushDelegate() != null) {
                                                    MessagingConfiguration.getInstance().getMessagingPushDelegate().onMessagePushLogout("Sign Out",
                                                            message.getMessageText(), udid, manufacturer, model, exceptUdid);
                                                }
                                            } else if (!StrUtils.isNullOrEmpty(action) && action.equalsIgnoreCase("voicemail-notify")) {
                                                // For a voicemail notice, only the "from" field is
                                                // forwarded.
                                                JSONObject extraObject = new JSONObject(message.getMedia());
                                                String from = extraObject.optString("from");

                                                Logger.log("This appear to be a voicemail push notification");

                                                if (MessagingConfiguration.getInstance().getMessagingPushDelegate() != null) {
                                                    MessagingConfiguration.getInstance().getMessagingPushDelegate().onMessagePushVoicemail(from);
                                                }
                                            }
                                        } catch (Exception e) {
                                            Logger.log("Unable to parse the extras: %s", e.getMessage());
                                        }

                                        // Returns for every action message, including unknown
                                        // actions or ones whose extras failed to parse.
                                        return;
                                    }

                                    // Other system and broadcast messages are only logged here and
                                    // then handled like any other message below.
                                    if (consumerTag.equalsIgnoreCase("MyConsumerBroadcast")) {
                                        Logger.log("This is a broadcast message.....");
                                    } else {
                                        Logger.log("This appear to be system message...");
                                    }
                                }

                                //update delievered to the iq to the sender now
                                IQItem iq = new IQItem(message.getMessageId(), MessageUtils.myFullUsername(), message.getSender(),
                                        IQItem.kTagIQType_messagestatuschange, MessageItem.kTagMessageStatusReceived);
                                // The receipt is a status-change IQ keyed by the message ID and
                                // addressed to the sender. On the sender's device the IQ branch
                                // above then updates that message's status by ID.
                                sendIQ(iq); // this will update to remote

                                // messages of type 2 are not stored in the database; stored photos and
                                // recordings are saved on the device first and their path kept as the 'uri'
                                if (message.getType() != MessageItem.kTagMessageTypeNonPersistent) {
                                    // Non-persistent messages are still receipted and delegated,
                                    // but nothing is written to disk or to the database.
                                    if (message.getMediaType() == MessageItem.kTagMessageMediaTypePhoto) {

                                        Logger.log("Picture message, will save image in phone beofre saving in db");
                                        // The stored file path becomes the URI. An empty result
                                        // leaves the incoming URI unchanged.
                                        String uri = getMediaService().saveToInternalStorage(message.getMedia());

                                        if (!StrUtils.isNullOrEmpty(uri)) {
                                            message.setUri(uri);
                                        }

                                    } else if (message.getMediaType() == MessageItem.kTagMessageMediaTypeAudio
                                            || message.getMediaType() == MessageItem.kTagMessageMediaTypeTranslationAudio) {

                                        Logger.log("Audio message, will save sound in phone beofre saving in db");
                                        // Both plain and translation audio are saved with the
                                        // current epoch milliseconds as the file name, so two
                                        // clips get different names unless they arrive within the
                                        // same millisecond.
                                        String uri = getSoundService().saveToSdCard(message.getMedia(),
                                                String.valueOf(VelvalinMessaging.this.currentTimestamp()));

                                        if (!StrUtils.isNullOrEmpty(uri)) {
                                            message.setUri(uri);
                                        }

                                    } else if (message.getMediaType() == MessageItem.kTagMessageMediaTypeCalendar) {
                                        try {
                                            // Missing event fields become empty strings, so an
                                            // event may be created with an empty title or times.
                                            JSONObject event = new JSONObject(message.getMedia());
                                            String title = event.optString("title");
                                            String description = event.optString("description");
                                            String start = event.optString("start");
                                            String end = event.optString("end");
                                            String location = event.optString("location");

                                            // A null URI means the calendar provider did not
                                            // create the event.
                                            Uri uri = CalendarService.getInstance().createEvent(title, description,
                                                    start, end, location);

                                            // The message text is replaced by a readable summary.
                                            // Example: title "Sync" with empty description, start
                                            // "9:00" and end "10:00" gives "Calendar
                                            // Invite\n\nTitle: Sync\nDescription: \nStarts:
                                            // 9:00\nEnd: 10:00".
                                            String caption = String.format("Calendar Invite\n\nTitle: %s\nDescription: %s\nStarts: %s\nEnd: %s",
                                                    title, description, start, end);

                                            // When the event was created its URI is kept in
                                            // extras. Otherwise a permission hint is appended to
                                            // the caption.
                                            if (uri == null) {
                                                caption += "\n\nUnable to create on calendar. Please check permission";
                                            } else {
                                                message.setExtras(uri.toString());
                                            }

                                            message.setMessageText(caption);
                                        } catch (Exception e) {
                                            Logger.log("Unable to read the calendar data.....%s", e.getMessage());
                                        }
                                    }

                                    // Saving happens before delegation, so delegates can read the
                                    // stored record, URI included.
                                    mMessageDAO.save(message);
                                }

                                // delegate to the view
                                delegateIncomingMessage(message);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Channel, declare, bind or consume failures leave this subscription inactive,
                    // and nothing but a log reports it.
                    e.printStackTrace();
                    Logger.log("Unable to subscribe: %s", e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Each helper calls every registered messaging delegate in list order on the current
     * background thread, so a delegate that touches views must switch to the main thread itself.
     */
    private void delegateOutgoingMessage(MessageItem item) {
        for (MessagingDelegate delegate : MessagingConfiguration.getInstance().getMessagingDelegate()) {
            delegate.onMessageSent(item);
        }
    }

    private void delegateOutgoingFailedMessage(MessageItem item, String error) {
        for (MessagingDelegate delegate : MessagingConfiguration.getInstance().getMessagingDelegate()) {
            delegate.onMessageSentFailed(item, error);
        }
    }

    private void delegateIncomingMessage(MessageItem item) {
        for (MessagingDelegate delegate : MessagingConfiguration.getInstance().getMessagingDelegate()) {
            delegate.onMessageReceived(item);
        }
    }

    private void delegateIncomingIQ(IQItem iq) {
        for (MessagingDelegate delegate : MessagingConfiguration.getInstance().getMessagingDelegate()) {
            delegate.onIQReceived(iq);
        }
    }

    /**
     * Epoch milliseconds, used only as the audio file name for saved recordings.
     */
    private long currentTimestamp() {
        return new Date().getTime();
    }

    // NOTE: Use recipient as just username or full username
    // for 'to' we construct full username using our messaging userconfig
    public void updateTypingStatusFor(String username, int status) {
        // The message ID is empty because typing status concerns a conversation, not one message.
        sendIQ(new IQItem("", MessageUtils.myFullUsername(), username, IQItem.kTagIQType_typingstatuschange, status));
    }

    /**
     * Received on the other side as an address status change, which updates all stored messages
     * for this sender.
     */
    public void updateMessageStatusFor(String usernames, int status) {
        sendIQ(new IQItem("", MessageUtils.myFullUsername(), usernames, IQItem.kTagIQType_addressstatuschange, status));
    }

    /**
     * The status argument is fixed at 1, and the QR payload travels as the IQ's extra data.
     */
    public void sendQRItem(QRItem item, String address) {
        sendIQ(new IQItem("", MessageUtils.myFullUsername(), address, IQItem.kTagIQType_addtoqrlist, 1, item.getData()));
    }

    /**
     * Unlike the other IQ senders, the sender here is the plain account username rather than the
     * full one, and the plain address is also set on the IQ.
     */
    public void updateZoneStatusFor(String simpleAddress, int newZone, int newStatus) {
        IQItem iq = new IQZoneItem("", MessagingAccount.getInstance().getUsername(), simpleAddress,
                IQItem.kTagIQType_zonestatuschange, newStatus, newZone);

        iq.setSimpleAddress(simpleAddress);

        sendIQ(iq);
    }


    // IQ object has the complete 'to@service' as the 'to' parameter
    public void sendIQ(final IQItem iq) {
        // Silently drops the IQ when no connection has been created. A closed connection fails
        // later on the worker thread and is only logged.
        if (mConnection == null) {
            Logger.log("Aborting sending the IQ because we are not connected");
            return;
        }

        // Publishing runs on its own thread, so the call returns before the IQ is sent and reports
        // no result to the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // we will use the 'routing key' as 'to' field in the IQ
                    String to = iq.getAddress();

                    Logger.log("Will try to send the following IQ: %s", iq);

                    // A new channel is opened for each IQ and closed once it is published.
                    Channel channel = mConnection.createChannel();
                    // The IQ address is the routing key on the messages exchange, so it must be
                    // the exact full address bound by the recipient's subscription. The body is
                    // the IQ's data string as bytes.
                    channel.basicPublish(NtMessagingDefaults.kTagNtMessagingMessagesExchange, to, null,
                            iq.getData().getBytes());
                    // Closed only after a successful publish. When basicPublish throws, the catch
                    // blocks below just log.
                    channel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.log("Unable to send the message: %s", e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.log("Unable to send IQ: %s", e.getMessage());
                }
            }
        }).start();
    }

    // this will save the message in the sqlite db
    // let's first try to send before saving
    public void sendMessage(final MessageItem message, final RecordItem record) {
        // Runs on a new thread, publishing one sync copy to the sender and then the recipient
        // copies, and afterwards either saves it as sent and notifies onMessageSent, or saves it
        // as failed and notifies onMessageSentFailed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The sync flag is set only on the copy to our own address, which lets the
                    // sending device recognise and drop its own echo on receipt.
                    message.setIsSync(true);

                    // create one for ourself
                    sendMessage(message, MessageUtils.myFullUsername());

                    // Cleared before any recipient copy is serialised, so receivers never see the
                    // sync flag.
                    message.setIsSync(false);

                    // create one for the other party/parties
                    if (message.getMediaType() == MessageItem.kTagMessageMediaTypeSMS) {
                        // SMS goes to a single gateway address instead of the record's recipients,
                        // with the phone number moved into the message address.
                        String username = MessageUtils.parseUsername(message.getAddress());
                        // && binds tighter than ||, so a number is accepted when it is 11 digits
                        // starting with 1, or starts with "011", or starts with "+". Example:
                        // "14155550100" and "+442071234567" pass, while "4155550100" is rejected
                        // and the message is stored as failed.
                        if (username.length() == 11 && username.startsWith("1") ||
                                username.startsWith("011") || username.startsWith("+")) {

                            String messageAddress = username + "@sys.velvalin.com";

                            // set the message address directly
                            message.setAddress(messageAddress);

                            // and let's send to the appropriate sdk
                            sendMessage(message, "sms@sys.velvalin.com");
                        } else {
                            throw new Exception("Invalid address for message");
                        }
                    } else {
                        // In a group the sender's own address is skipped, since its copy was
                        // already sent as the sync copy above.
                        if (record.isGroup()) {
                            List<String> list = record.recipientList();
                            for (String person : list) {
                                // Recipients are compared ignoring case. A failed publish partway
                                // through the list ends the loop, so earlier recipients keep their
                                // copy while the message is stored as failed.
                                if (person.equalsIgnoreCase(message.getSender())) {
                                    continue;
                                } else {
                                    sendMessage(message, person);
                                }
                            }
                        } else {
                            sendMessage(message, record.getAddress());
                        }
                    }

                    // published: the message has left this device
                    message.setStatus(MessageItem.kTagMessageStatusSent);

                    // messages of type 2 are not stored in the database; stored photos and
                    // recordings are saved on the device first and their path kept as the 'uri'
                    if (message.getType() != MessageItem.kTagMessageTypeNonPersistent) {

                        // Outgoing media is saved locally only after every publish has succeeded.
                        // Only plain audio is written here, not translation audio.
                        if (message.getMediaType() == MessageItem.kTagMessageMediaTypePhoto) {
                            Logger.log("Picture message, will save the photo in phone beofre saving in db");
                            String uri = getMediaService().saveToInternalStorage(message.getMedia());

                            if (!StrUtils.isNullOrEmpty(uri)) {
                                message.setUri(uri);
                            }

                        } else if (message.getMediaType() == MessageItem.kTagMessageMediaTypeAudio) {
                            Logger.log("Audio message, will save sound in phone beofre saving in db");
                            String uri = getSoundService().saveToSdCard(message.getMedia(), String.valueOf(VelvalinMessaging.this.currentTimestamp()));

                            if (!StrUtils.isNullOrEmpty(uri)) {
                                message.setUri(uri);
                            }
                        }

                        // The message is stored with status sent and with any local media path as
                        // its URI.
                        mMessageDAO.save(message);
                    }

                    // now delegate when all data validated correctly
                    delegateOutgoingMessage(message);
                } catch (Exception e) {
                    // A failure in any publish, in the SMS address check or in local saving ends
                    // up here.
                    e.printStackTrace();
                    Logger.log("Failed to send the message: %s", e.getMessage());
                    // Failed messages are saved whether or not they are marked non-persistent.
                    message.setStatus(MessageItem.kTagMessageStatusFailed);

                    mMessageDAO.save(message);

                    delegateOutgoingFailedMessage(message, e.getMessage());
                }
            }
        }).start();
    }

    // this will send message without saving in the sqlite data
    private void sendMessage(MessageItem message, String recipient) throws Exception {
        // A send attempted while disconnected always fails, but it starts a reconnect in the
        // background so that a later send may succeed.
        if (!isConnected()) {
            reconnect();
            throw new Exception("Not connected to the messaging server");
        }

        // The topic is set on the shared message object, so each recipient's serialised copy
        // carries its own address while the object keeps the last one.
        message.setTopic(recipient);
        Logger.log("Will try to send the following message: %s", message);

        // Each call opens its own channel, so a group of N recipients plus the sync copy uses N+1
        // short-lived channels.
        Channel channel = mConnection.createChannel();

        // A recipient whose username part is "broadcast" is sent as a system message on the
        // broadcast exchange. Its sender is rewritten to the system username at the account's
        // service, and the change stays on the message object.
        if (MessageUtils.parseUsername(recipient).equalsIgnoreCase("broadcast")) {
            message.setSender(String.format("%s@%s", NtMessagingDefaults.kTagSystemMessageFrom, MessagingAccount.getInstance().getService()));

            channel.basicPublish(NtMessagingDefaults.kTagNtMessagingBroadcastExchange, recipient, null,
                    message.getData().getBytes());
        } else {
            // use the recipient as the 'routing key'
            channel.basicPublish(NtMessagingDefaults.kTagNtMessagingMessagesExchange, recipient, null,
                    message.getData().getBytes());
        }

        // Not reached when basicPublish throws, so the exception goes straight to the public
        // sendMessage.
        channel.close();
    }

    /**
     * Database Handling
     **/
    public MessageItem fetchMessagesForID(String id) {
        // The database methods below pass straight through to the message DAO and run on the
        // caller's thread.
        return mMessageDAO.getId(id);
    }

    public List<MessageItem> fetchMessagesForAddress(String address) {
        return mMessageDAO.getAddress(address);
    }

    public List<MessageItem> fetchLatestMessageForAddress(String addresses) {
        return mMessageDAO.getLatestAddress(addresses);
    }

    public int fetchMessageUnreadCountForAddress(String address) {
        return mMessageDAO.getUnreadCountForAddress(address);
    }

    public int fetchMessageTotalUnreadCount() {
        return mMessageDAO.getTotalCount();
    }

    public List<RecordItem> fetchRecords() {
        // Builds one record per address returned by the grouped-address query, each created from
        // the address alone.
        List<String> addressList = mMessageDAO.getGroupedAddress();

        List<RecordItem> recordList = new ArrayList<>();
        for (String address : addressList) {
            recordList.add(new RecordItem(address));
        }

        return recordList;
    }

    public void clearMessageUnreadCountForAddress(String address) {
        mMessageDAO.clearUnreadCountForAddress(address);
    }

    // mark read the message id
    public void markMessageReadWithId(int id) {
        // Takes the numeric row ID, unlike fetchMessagesForID, which takes a string ID.
        mMessageDAO.clearCountForId(id);
    }

    public void saveMessage(MessageItem item) {
        mMessageDAO.save(item);
    }

    public void updateMessage(MessageItem item) {
        mMessageDAO.update(item);
    }

    public boolean deleteAllMessages() {
        return mMessageDAO.deleteAllMessages();
    }

    public boolean deleteMessagesForAddress(String address) {
        return mMessageDAO.deleteMessages(address);
    }

    public boolean deleteMessageById(int id) {
        return mMessageDAO.deleteMessagesById(id);
    }

    /**
     * Stops the background service and drops the singleton, so the next getInstance call runs
     * start again. The current connection is not touched by this method.
     */
    public void stop() {
        // Needs the Context stored by init. mSDKServiceIntent is set by start for every instance.
        MessagingConfiguration.getInstance().getContext().stopService(mSDKServiceIntent);
        sInstance = null;
    }

    // this should be called when you shut down the application
    public void onTerminate() {
        // stop our service when the instance is shutting down
        MessagingConfiguration.getInstance().getContext().stopService(mSDKServiceIntent);
    }

    public SoundService getSoundService() {
        return mSoundService;
    }

    public MediaManagerService getMediaService() {
        return mMediaManagerService;
    }

    // must be called once, before getInstance()
    public static void init(Context context) {
        // Also turns debug mode off, so a setDebugMode call on the configuration must come after
        // init to have any effect.
        MessagingConfiguration.getInstance().setContext(context);
        MessagingConfiguration.getInstance().setDebugMode(false);
    }

    /**
     * The connection delegate, when set, receives the initialized, failure and recovery callbacks
     * raised in start and connect.
     */
    public static void setConnectionDelegate(ConnectionDelegate delegate) {
        MessagingConfiguration.getInstance().setConnectionDelegate(delegate);
    }

    public static void setMessagingPushDelegate(MessagingPushDelegate delegate) {
        MessagingConfiguration.getInstance().setMessagePushDelegate(delegate);
    }

    /**
     * Added delegates are the ones iterated by the delegate helpers for sent, failed and received
     * messages and for IQs.
     */
    public static void addMessagingDelegate(MessagingDelegate delegate) {
        MessagingConfiguration.getInstance().addMessageDelegate(delegate);
    }

    public static void setMediaSaveFileName(String name) {
        MessagingConfiguration.getInstance().setMediaFileName(name);
    }

    public static void removeMessagingDelegate(MessagingDelegate delegate) {
        MessagingConfiguration.getInstance().removeMessageDelegate(delegate);
    }

    /**
     * Read only inside connect, so it must be set before connect to affect the login.
     */
    public static void setVHost(String vHost) {
        MessagingConfiguration.getInstance().setVHost(vHost);
    }

    /**
     * Read inside connect, so it takes effect at the next connect. An empty value skips the extra
     * subscription.
     */
    public static void setSubscribe(String subscribe) {
        MessagingConfiguration.getInstance().setSubscribe(subscribe);
    }

    public static void setServiceNotification(NotificationCompat.Builder notificationBuilder) {
        MessagingConfiguration.getInstance().setServiceNotification(notificationBuilder);
    }

    public static void setClientId(int clientId) {
        MessagingConfiguration.getInstance().setClientId(clientId);
    }

    public static void setResId(int resId) {
        MessagingConfiguration.getInstance().setResId(resId);
    }

    /**
     * Read only in start, so it must be set before the first getInstance to launch the background
     * service.
     */
    public static void setKeepAlive(boolean keepAlive) {
        MessagingConfiguration.getInstance().setKeepAlive(keepAlive);
    }
}
