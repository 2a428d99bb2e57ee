package com.alvalix.velvalin.messaging.mqsdk.model;

import android.os.Build;
import android.util.Base64;

import com.alvalix.velvalin.messaging.mqsdk.account.MessagingAccount;
import com.alvalix.velvalin.messaging.mqsdk.security.AES256Crypt;
import com.alvalix.velvalin.messaging.mqsdk.security.Security;
import com.alvalix.velvalin.messaging.mqsdk.utils.Logger;
import com.alvalix.velvalin.messaging.mqsdk.utils.MessageUtils;
import com.alvalix.velvalin.messaging.mqsdk.utils.MessagingConfiguration;
import com.alvalix.velvalin.messaging.mqsdk.utils.StrUtils;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The MessageItem expose a number of properties and options for sending and parsing any incoming.
 */
public class MessageItem implements Serializable {

	// This is a list of the static variables used to be identified between messages. The messages consent of some json tags.
	// As for instance, text message contains id, text, and date. This is the "default" message.
	public final static String kTagKeyMessageParser_messageid = "messageid";
	public final static String kTagKeyMessageParser_sender = "sender";
	public final static String kTagKeyMessageParser_address = "address";
	public final static String kTagKeyMessageParser_senderid = "senderid";
	public final static String kTagKeyMessageParser_message = "message";
	public final static String kTagKeyMessageParser_type = "type";
	// this options applies only to the translation messages
	public final static String kTagKeyMessageParser_srclang = "srclang"; 
	public final static String kTagKeyMessageParser_destlang = "destlang";
	//
	public final static String kTagKeyMessageParser_mediatype = "mediatype";
	public final static String kTagKeyMessageParser_date = "date";
	public final static String kTagKeyMessageParser_media = "media";
	public final static String kTagKeyMessageParser_topic = "topic";
	public final static String kTagKeyMessageParser_payload = "payload";
	public final static String kTagKeyMessageParser_issync = "issync";
	public final static String kTagKeyMessageParser_extras = "extras";
	
	// Default payloads
	public static final String kTagDefaultPayloadMessage = "message"; // default
	public static final String kTagDefaultPayloadZONE = "zonemsg";
	
	/**
	 * Type is direction. Media type values below are sent as the mediatype field, and 6 is not
	 * used.
	 */
	public final static int kTagMessageTypeIncoming = 0;
	public final static int kTagMessageTypeOutgoing = 1; // default
	public final static int kTagMessageTypeNonPersistent = 2;
	public final static int kTagMessageTypeBroadcast = 3;
	//
	public final static int kTagMessageMediaTypeText = 0;
	public final static int kTagMessageMediaTypeAudio = 1;
	public final static int kTagMessageMediaTypePhoto = 2;
	public final static int kTagMessageMediaTypeSMS = 3;
	public final static int kTagMessageMediaTypeCalendar = 4;
	public final static int kTagMessageMediaTypeZone = 5;
	public static final int kTagMessageMediaTypeGeneral = 7;
	public static final int kTagMessageMediaTypeMarketing = 8;
	public static final int kTagMessageMediaTypeAction = 9;
	public static final int kTagMessageMediaTypeTranslationText = 10;
	public static final int kTagMessageMediaTypeTranslationAudio = 11;
	//
	public final static int kTagMessageStatusSending = 0;
	public final static int kTagMessageStatusSent = 1;
	public final static int kTagMessageStatusDelivered = 2;
	public final static int kTagMessageStatusReceived = 3;
	public final static int kTagMessageStatusFailed = 4;
	public final static int kTagMessageStatusRead = 5;
	public static final int kTagMessageStatusInvalidphone = 6;
	public static final int kTagMessageStatusNocredit = 7;
	public static final int kTagMessageStatusProviderproblem = 8;
	
	
	// Current Text of the message
	private String mMessageText;
	// Current address represented by this message
	private String mAddress;
	// Status represented by this address
	private int mStatus;
	// Direction of the message: incoming (0), outgoing (1), non persistent (2) or broadcast (3)
	private int mType;
	// Is the media type?
	private int mMediaType;
	// Holds the date when this message was sent/received
	private Date mDate;
	// Should have certain tag
	private boolean mIsWellFormed;
	// Keep track of the sender for this message.
	private String mSender;
	// Marinte the data URI
	private String mUri;
	// Set the media of this message
	private String mMedia;
	// Set the message identifier for this
	private String mMessageId;
	// Set the topic this message is supposed to be sent upon
	private String mTopic;
	// Payload type of this message
	private String mPayload;
	// Indicates if this is a sync message
	private boolean mIsSync;
	// Is this message new?
	private boolean mIsNew;
	// is this message unique from the sender id?
	private String mSenderId;
	//
	private String mExtras;
	
	// Temporary JSON representation, not serialized
	transient private JSONObject mDataObject;
	
	private String mSrclang;
	private String mDestlang;
	private boolean mEncryptedMessage;
	/**
	 * Local id only; it is never written into the JSON data.
	 */
	private int mId;
	
	/**
	 * Constructor the MessageItem
	 */
	public MessageItem(){
		// Defaults to an outgoing text message addressed to this account's own full username.
		this.mStatus = kTagMessageStatusSending;
		this.mType = kTagMessageTypeOutgoing;
		this.mMediaType = kTagMessageMediaTypeText;
		this.setAddress(MessagingAccount.getInstance().getFullUsername());
		this.mMessageText = "";
		this.mDate = new Date();
		this.mSender = MessageUtils.myFullUsername();
		this.mUri = "";
		this.mMedia = "";
		// A new id is generated per message; see generateId for its shape.
		this.mMessageId = generateId();
		this.mIsWellFormed = true;
		this.mPayload = kTagDefaultPayloadMessage;
		this.mIsSync = false;
		this.mIsNew = true;
		this.mSenderId = MessageUtils.generateDeviceID();
		this.mExtras = "";
		this.mEncryptedMessage = false;
		// A failure here marks the message as not well formed instead of throwing from the
		// constructor.
		try {
			this.mDataObject = new JSONObject();
		} catch (Exception ex) {
			Logger.log("Unable to construct the message: %s", ex.getMessage());
			this.mIsWellFormed = false;
		}
	}
	
	/**
	 * Constructor for the MessageItem
	 * @param address
	 * @param text
	 * @param type
	 */
	public MessageItem(String address, String text, int type){
		// The caller's type is kept here, while the two-argument constructor always uses outgoing.
		this.mStatus = kTagMessageStatusSending;
		this.mType = type;
		this.mMediaType = kTagMessageMediaTypeText;
		this.setAddress(address);
		this.mMessageText = text;
		this.mDate = new Date();
		this.mSender = MessageUtils.myFullUsername();
		this.mUri = "";
		this.mMedia = "";
		this.mMessageId = generateId();
		this.mIsWellFormed = true;
		this.mPayload = kTagDefaultPayloadMessage;
		this.mIsSync = false;
		this.mIsNew = true;
		this.mSenderId = MessageUtils.generateDeviceID();
		this.mExtras = "";
		this.mEncryptedMessage = false;
		try {
			this.mDataObject = new JSONObject();
		} catch (Exception e) {
			Logger.log("Unable to construct the message: %s", e.getMessage());
			this.mIsWellFormed = false;
		}
	}
	
	/**
	 * Constructor for the MessageItem (defaults OUTGOING)
	 * @param address
	 * @param text
	 */
	public MessageItem(String address, String text){
		this.mStatus = kTagMessageStatusSending;
		this.mType = kTagMessageTypeOutgoing;
		this.mMediaType = kTagMessageMediaTypeText;
		this.setAddress(address);
		this.mMessageText = text;
		this.mDate = new Date();
		this.mSender = MessageUtils.myFullUsername();
		this.mUri = "";
		this.mMedia = "";
		this.mMessageId = generateId();
		this.mIsWellFormed = true;
		this.mIsNew = true;
		this.mPayload = kTagDefaultPayloadMessage;
		this.mIsSync = false;
		this.mSenderId = MessageUtils.generateDeviceID();
		this.mExtras = "";
		this.mEncryptedMessage = false;
		try {
			this.mDataObject = new JSONObject();
		} catch (Exception e) {
			Logger.log("Unable to construct the message: %s", e.getMessage());
			this.mIsWellFormed = false;
		}
	}

	/**
	 * Constructor for the MessageItem where it fills in information depending on what data is received from json object
	 * @param json
	 */
	public MessageItem(String json){
		// Any exception leaves the fields reached so far as they are and sets the not-well-formed
		// flag, so callers should check isWellFormed.
		try{
			this.mIsWellFormed = true;
			this.mDataObject = new JSONObject(json);
			// set default properties
			this.mStatus = MessageItem.kTagMessageStatusReceived;
			this.mType = MessageItem.kTagMessageTypeIncoming;
			this.mEncryptedMessage = false;
			this.mPayload = kTagDefaultPayloadMessage;
			this.mIsSync = false;
			this.mIsNew = true;
			// set
			this.mIsSync = this.mDataObject.optBoolean(kTagKeyMessageParser_issync);
			this.mMediaType = this.mDataObject.optInt(kTagKeyMessageParser_mediatype);
			String sentAddress = this.mDataObject.optString(kTagKeyMessageParser_address);
			this.mSender = this.mDataObject.optString(kTagKeyMessageParser_sender);
			this.mMedia = this.mDataObject.optString(kTagKeyMessageParser_media);
			this.mMessageId = this.mDataObject.optString(kTagKeyMessageParser_messageid);
			this.mSenderId = this.mDataObject.optString(kTagKeyMessageParser_senderid);
			// for some reason since we need to maintain the right key interaction, the message should in fact
			// have a different flow                                   
			if(this.mIsSync){
				this.mType = MessageItem.kTagMessageTypeOutgoing;
				this.mAddress = sentAddress;
				this.mStatus = MessageItem.kTagMessageStatusSent;
			}
			else{
				// apply original address
				if(sentAddress.contains(":"))
					this.mAddress = sentAddress;
				else
					this.mAddress = this.mSender;
			}
			//
			this.mMessageText = this.mDataObject.optString(kTagKeyMessageParser_message);
			
			// LEGACY DECRYPT
			if(this.mSender.contains("sys.provider.example") 
					|| this.mSender.contains("marine-line.example")
					|| MessageUtils.parseUsername(this.mSender).equalsIgnoreCase(NtMessagingDefaults.kTagSystemMessageFrom)){
				Logger.log("No need to decrypt the message since it is a SMS/System/Maritime...");
			}
			else{
				// Decrypt the current message.
				AES256Crypt ac = new AES256Crypt();
				// The key is derived from the address field sent inside the message
				String publicKey = Security.generateKeyFor(MessagingConfiguration.getInstance().getContext(), sentAddress, mMessageId);
				String decrypted = ac.decrypt(this.mMessageText, publicKey);
				// make sure the string is not empty before attempting to parse it
				if(!StrUtils.isNullOrEmpty(decrypted)){
					byte[] data;
					data = Base64.decode(decrypted, Base64.DEFAULT);
					this.mMessageText = new String(data, "UTF-8");
				}
			}
			
			// Date
			String dateString = this.mDataObject.optString(kTagKeyMessageParser_date);
			if(!StrUtils.isNullOrEmpty(dateString)){
				// The date uses the same GMT pattern as getData. A parse returns null on bad text,
				// and the null check below replaces it with the current time.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				this.mDate = sdf.parse(dateString, new ParsePosition(0));
			}
			else{
				this.mDate = new Date();
			}
			// ...if was not able to parse the date...
			if(mDate == null){
				Logger.log("For some reason, I was not able to parse the date.... Will put todays date....");
				this.mDate = new Date();
			}
			// set the data payload
			mPayload = this.mDataObject.optString(kTagKeyMessageParser_payload);
			// if the message is sent with a zone payload will automatically set the mediatype to zone
			if(!StrUtils.isNullOrEmpty(mPayload)){
				// A zone payload overrides whatever media type the mediatype field gave.
				if(mPayload.equalsIgnoreCase(kTagDefaultPayloadZONE))
					this.mMediaType = kTagMessageMediaTypeZone;
			}
			// if has extras flag
			if(this.mDataObject.has(kTagKeyMessageParser_extras))
				mExtras = this.mDataObject.optString(kTagKeyMessageParser_extras);
			else
				mExtras = "";
			// In this part it will handle the decision to apply the correct Type
			if(mMediaType == MessageItem.kTagMessageMediaTypeTranslationText ||
					mMediaType == MessageItem.kTagMessageMediaTypeTranslationAudio)
				if(this.mDataObject.has(kTagKeyMessageParser_type))
					this.mType = this.mDataObject.optInt(kTagKeyMessageParser_type);
		}
		catch(Exception ex){
			Logger.log("Unable to construct the message: %s", ex.getMessage());
			this.mIsWellFormed = false;
		}
	}
	
	// ** SETTERS **
	//
	public void setId(int id){
		this.mId = id;
	}
	
	public void setStatus(int status){
		this.mStatus = status;
	}
	
	public void setType(int type){
		this.mType = type;
	}
	
	public void setMediaType(int mediatype){
		this.mMediaType = mediatype;
	}
	
	public void setMessageText(String text){
		this.mMessageText = text;
	}
	
	public void setAddress(String address){
		// Normalised through generateFullUsername, unlike the JSON constructor, which stores the
		// address raw.
		this.mAddress = MessageUtils.generateFullUsername(address);
	}
	
	public void setSender(String sender){
		this.mSender = sender;
	}
	
	public void setDate(Date date){
		this.mDate = date;
	}
	
	/**
	 * Set manually the data object
	 * @param data
	 */
	public void setData(String data){
		// setup the data
		if(!StrUtils.isNullOrEmpty(data)){
			try {
				this.mDataObject = new JSONObject(data);
			} catch (Exception e) {
				Logger.log("Unable to setup message data: %s", e.getMessage());
			}
		}
	}
	
	/**
	 * Set the message is new (default True)
	 * @param isnew
	 */
	public void setIsNew(boolean isnew){
		this.mIsNew = isnew;
	}
	
	/**
	 * Set any data uri if within the message.
	 * @param uri
	 */
	public void setUri(String uri){
		this.mUri = uri;
	}
	
	/**
	 * Set the media variable
	 * @param media
	 */
	public void setMedia(String media){
		this.mMedia = media;
	}
	
	/**
	 * Set manually the message id 
	 * @param messageId
	 */
	public void setMessageId(String messageId){
		this.mMessageId = messageId;
	}
	
	/**
	 * Set the topic this message is designated to be sent upon.
	 * @param topic
	 */
	public void setTopic(String topic){
		this.mTopic = topic;
	}
	
	/**
	 * Set this message to be a sync or not a sync message
	 * @param issync
	 */
	public void setIsSync(boolean issync){
		this.mIsSync = issync;
	}
	
	/**
	 * Put any extra information that you might need on this jsonobject when it is generated.
	 * @param extras
	 */
	public void setExtras(String extras){
		this.mExtras = extras;
	}
	
	/**
	 * SET/GET try to encrypt the current message before deliver the payload
	 * @param encrypt
	 */
	public void setEncryptMessage(boolean encrypt){
		this.mEncryptedMessage = encrypt;
	}
	
	/**
	 * Set the source language for this message, it should contain the original language
	 * @param srclang
	 */
	public void setSourceLanguage(String srclang){
		this.mSrclang = srclang;
	}
	
	/**
	 * Set the destination language for this message.
	 * @param destlang
	 */
	public void setDestinationLanguage(String destlang){
		this.mDestlang = destlang;
	}
	
	//
	// ** GETTERS **
	//
	public int getId(){
		return this.mId;
	}
	
	public String getMessageText(){
		return this.mMessageText;
	}
	
	public String getAddress(){
		return this.mAddress;
	}
	
	public String getSender(){
		return this.mSender;
	}
	
	public Date getDate(){
		return this.mDate;
	}
	
	public int getStatus(){
		return this.mStatus;
	}
	
	public int getType(){
		return this.mType;
	}
	
	public int getMediaType(){
		return this.mMediaType;
	}
	
	public String getUri(){
		return this.mUri;
	}
	
	public String getMedia(){
		return this.mMedia;
	}
	
	public String getMessageId(){
		return this.mMessageId;
	}
	
	public boolean isSync(){
		return this.mIsSync;
	}
	
	public boolean isNew(){
		return this.mIsNew;
	}
	
	public String getSenderId(){
		return this.mSenderId;
	}
	
	/**
	 * Returns any extra information that might have been added to this message
	 * @return
	 */
	public String getExtras(){
		return this.mExtras;
	}
	
	/**
	 * This writes the current fields into the cached JSON object, so keys from setData or parsing
	 * stay unless overwritten here.
	 */
	public String getData(){
		if(mDataObject == null)
			this.mDataObject = new JSONObject();
		// add order
		try {
			this.mDataObject.put(kTagKeyMessageParser_sender, this.mSender);
			this.mDataObject.put(kTagKeyMessageParser_address, this.mAddress);
			// ** FOR THE ENCRYPTION
			// If this is supposed to encrypt the message, encrypt it and set to the surrounded data
			if(this.mEncryptedMessage){
				//
				Logger.log("Will encrypt the message tet before sending the message");
				byte[] encap = this.mMessageText.getBytes("UTF-8");
				String standardString = Base64.encodeToString(encap, Base64.DEFAULT);		
				//
				AES256Crypt ac = new AES256Crypt();
				String publicKey = Security.generateKeyFor(MessagingConfiguration.getInstance().getContext(), this.mAddress, mMessageId);
				String ciphertag = ac.encrypt(standardString, publicKey);
				//
				this.mDataObject.put(kTagKeyMessageParser_message, ciphertag.trim());
			}
			else
				this.mDataObject.put(kTagKeyMessageParser_message, this.mMessageText);
			this.mDataObject.put(kTagKeyMessageParser_mediatype, this.mMediaType);
			this.mDataObject.put(kTagKeyMessageParser_media, this.mMedia);
			this.mDataObject.put(kTagKeyMessageParser_messageid, this.mMessageId);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			this.mDataObject.put(kTagKeyMessageParser_date, sdf.format(this.mDate));
			// With org.json, putting a null topic removes the key instead of writing a null.
			this.mDataObject.put(kTagKeyMessageParser_topic, this.mTopic);
			this.mDataObject.put(kTagKeyMessageParser_payload, this.mPayload);
			this.mDataObject.put(kTagKeyMessageParser_issync, this.mIsSync);
			this.mDataObject.put(kTagKeyMessageParser_senderid, this.mSenderId);
			// Extras and the translation languages are written only when they are non-empty.
			if(!StrUtils.isNullOrEmpty(mExtras))
				this.mDataObject.put(kTagKeyMessageParser_extras, this.mExtras);
			// These subsequencies onwards will only be added if the values exists not empty
			if(!StrUtils.isNullOrEmpty(mSrclang))
				this.mDataObject.put(kTagKeyMessageParser_srclang, this.mSrclang);
			if(!StrUtils.isNullOrEmpty(mDestlang))
				this.mDataObject.put(kTagKeyMessageParser_destlang, this.mDestlang);
		} catch (Exception e) {
			Logger.log("Unable to construct the message object");
		}
		// retunr the generated data;
		return mDataObject.toString();
	}
	
	/**
	 * Sets and generate the following message id so they can be compared to each other
	 * @return
	 */
	private String generateId(){
		// The id joins brand, model, serial and millisecond time with dashes, then strips all
		// whitespace. For example, brand "b", model "m 2", serial "s" and time 123 give
		// "b-m2-s-123". Two messages built in the same millisecond on one device get the same id.
		return String.format("%s-%s-%s-%s", Build.BRAND, Build.MODEL, Build.SERIAL, currentTimestamp()).replaceAll("\\s","");
	}
	
	/**
	 * Generate the current timestamp associated to the message
	 * @return
	 */
	private String currentTimestamp(){
		// Milliseconds since the epoch as a decimal string.
		return "" + new Date().getTime();
	}
	
	/**
	 * Should anyway always check if the message was well formed
	 * @return
	 */
	public boolean isWellFormed(){
		return this.mIsWellFormed;
	}
	
	/**
	 * Add an override to the toString method
	 */
	@Override
	public String toString() {
		// Status uses %s and prints as its number. getData runs here, so printing fills the JSON
		// object and encrypts again if encryption is on.
		return String.format("Address: %s, Type: %d, Status: %s, data: %s", 
				this.getAddress(), this.getType(), this.getStatus(), this.getData()); 
	}
}
