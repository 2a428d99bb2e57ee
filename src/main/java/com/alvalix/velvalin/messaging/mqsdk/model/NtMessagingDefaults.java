/*
 * Shared constants for the messaging client: AMQP scheme and port pairs with TLS (amqps, 5671) and
 * without (amqp, 5672), the names of the messages and broadcast exchanges, two example domains,
 * and a sender value for system messages.
 */
package com.alvalix.velvalin.messaging.mqsdk.model;

public class NtMessagingDefaults {

    public static final String KTagNtMessagingDefaultsTLSProtocol = "amqps";
    public static final int KTagNtMessagingDefaultsTLSPort = 5671;


    //let's set the defaults.
    public static final String KTagNtMessagingDefaultsNoTLSProtocol = "amqp";
    public static final int KTagNtMessagingDefaultsNoTLSPort = 5672;


    public static final String kTagNtMessagingMessagesExchange = "messages";
    public static final String kTagNtMessagingBroadcastExchange = "broadcast";
    public static final String kTagNtMessagingDefaultsMaritimeDomain = "marine-domain.example";
    public static final String kTagNtMessagingDefaultsSMSDomain = "sms-domain.example";

    public static final String kTagSystemMessageFrom = "1";

}
