/*
 * Builds voicemail requests: the setters add a message id, a format, a sync flag or a batch of
 * ids, each as one key in the inherited JSON object. No constructor is declared, so an instance
 * starts with only the brand domain from RequestData and carries no type.
 */
package org.velvaLin.smartphone.common.ws.json;

import org.velvaLin.smartphone.common.utils.StrUtils;

public class VoicemailData extends RequestData
{
	//----------------format----------------------------------
	public final static String DEFAULT_FORMAT_MP3= "mp3";
	/**
	 * This is a string value, while setSync stores a JSON boolean, so this constant is not what
	 * that setter writes.
	 */
	public final static String DEFAULT_SYNC_YES  = "yes";

	//-------------------------------------------------------	 
	/**
	 * JSON request fields
	 */
	public final static String FIELD_REQUEST_VOICEMAILID= "messageid";
	public final static String FIELD_REQUEST_FORMAT= "format";
	public final static String FIELD_REQUEST_SYNC= "sync";
	/**
	 * The ids text is stored under batch as one string, not as an array.
	 */
	public final static String FIELD_REQUEST_IDS= "batch";
	//-------------------------------------------------------
	
	/**
	 * JSON response fields
	 */
	public final static String FIELD_RESPONSE_ID= "id";
	/**
	 * These response keys are constants only; no method in this class reads them.
	 */
	public final static String FIELD_RESPONSE_CALLER_ID= "callerid";
	public final static String FIELD_RESPONSE_TIMESTAMP= "timestamp";
	public final static String FIELD_RESPONSE_DURATION= "duration";
	public final static String FIELD_RESPONSE_TRANSCRIPTION= "transcription";
    public final static String FIELD_RESPONSE_AUDIO= "audio";
    public final static String FIELD_RESPONSE_AUDIO_URL= "url";
    public final static String FIELD_RESPONSE_LANGUAGE= "language";
    public final static String FIELD_RESPONSE_TRANSCRIPT= "transcript";
    public final static String FIELD_RESPONSE_ACCURACY= "accuracy";
    public final static String FIELD_RESPONSE_CREATION_TIMESTAMP= "creation_timestamp";
    public final static String FIELD_RESPONSE_VOICEMAIL = "voicemail";
    public final static String FIELD_RESPONSE_ORIGTIME = "origtime";
    public final static String FIELD_RESPONSE_TEXT = "text";
    public final static String FIELD_RESPONSE_METADATA = "metadata";
    public final static String FIELD_RESPONSE_MESSAGE_ID= "message_id";
    public final static String FIELD_RESPONSE_CONTENT_TYPE= "contentType";
    public final static String FIELD_RESPONSE_CONTACT_NAME= "contactName";
    
   
    
	/*
	 * FIELD_REQUEST_VOICEMAILID
	 */
	public boolean setVoicemailId(String voicemailId)
	{
		if (!StrUtils.isNullOrEmpty(voicemailId))
			return putString(FIELD_REQUEST_VOICEMAILID, voicemailId);
		else 
			return false;
	}// setVoicemailId
	

	/*
	 * 	FIELD_REQUEST_FORMAT
	 */
	public boolean setFormat(String format)
	{
		if (!StrUtils.isNullOrEmpty(format))
			return putString(FIELD_REQUEST_FORMAT, format);
		else 
			return false;
	}//setFormat
	
	/*
	 * FIELD_REQUEST_SYNC
	 */
	public boolean setSync(boolean sync)
	{
		 // No null check is needed for a primitive. json() emits the value unquoted, and url()
		 // renders it as true or false.
		 return putBoolean(FIELD_REQUEST_SYNC, sync);
	}//setSync
	
	public boolean setIds(String ids)
	{
		// A caller passing 12,13 gets batch=12%2C13 in url(), because the comma is encoded.
		if ( !StrUtils.isNullOrEmpty(ids))
			return putString(FIELD_REQUEST_IDS	, ids);
		else 
			return false;
	}
	
}
