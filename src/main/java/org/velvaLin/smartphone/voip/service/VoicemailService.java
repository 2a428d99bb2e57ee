/*
 * Lists, downloads and deletes voicemails for the signed-in account through WSRest. Each request
 * carries the device id and account email and is tagged with one of three payload constants.
 * WSRESTRequestDidFinish runs on the UI thread, which needs an Activity context. It tells the
 * delegate the request finished, then acts on the tag. A list response becomes NtVoicemailItem
 * objects, an audio response gets its base64 audio decoded and attached, and a successful delete
 * starts a new list fetch. getVoicemailItemFromMetadata turns each metadata object into an item
 * for both the list and the audio paths.
 */
package org.velvaLin.smartphone.voip.service;

import android.app.Activity;
import android.content.Context;

import com.velvalin.ntvoipsdk.model.NtVoicemailItem;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.model.Settings;
import org.velvaLin.smartphone.common.service.BaseService;
import org.velvaLin.smartphone.common.utils.Base64;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.common.ws.WSRest;
import org.velvaLin.smartphone.common.ws.WSRestDelegate;
import org.velvaLin.smartphone.common.ws.json.VoicemailData;

public class VoicemailService extends BaseService implements WSRestDelegate {
	/**
	 * These tags are public because the delegate gets them back in its start and finish callbacks
	 * and can compare against them.
	 */
	public static final String kTagRESTPayload_voicemail = "kTagRESTPayload_voicemail";
	public static final String kTagRESTPayload_voicemail_audio = "kTagRESTPayload_voicemail_audio";
	public static final String kTagRESTPayload_voicemail_delete = "kTagRESTPayload_voicemail_delete";
	
	private VoicemailServiceDelegate mDelegate;
	/**
	 * Replaced on each request, so it refers only to the most recent one.
	 */
	private WSRest mRestRequest;
	
	public VoicemailService(Context context, VoicemailServiceDelegate delegate) {
		super(context);
		mDelegate = delegate;
	}
	
	public void fetchVoicemails() {
		VoicemailData voicemailData = new VoicemailData();
		voicemailData.setDeviceId(AccountDAO.getInstance().getDeviceId());
		voicemailData.setUsername(AccountDAO.getInstance().getEmail());
		String wsURL = Settings.API_VOICEMAIL_LIST + voicemailData.url();
		
		mRestRequest = new WSRest();
		
		mRestRequest
			.withURL(wsURL)
			.withDelegate(this)
			.withHeaderKey(Settings.API_KEY_VOICEMAIL)
			.withDefaultHeaders()
			.withOldBasicAuthentication()
			.execute(kTagRESTPayload_voicemail);
	}
	
	public void fetchAudioForVoicemailId(int voicemailId) {
		VoicemailData voicemailData = new VoicemailData();
		voicemailData.setDeviceId(AccountDAO.getInstance().getDeviceId());
		voicemailData.setUsername(AccountDAO.getInstance().getEmail());
		voicemailData.setVoicemailId(voicemailId + "");
		// Asks the server for the audio in mp3 format.
		voicemailData.setFormat("mp3");
		
		String wsURL = Settings.API_VOICEMAIL_AUDIO + voicemailData.url();
		
		mRestRequest = new WSRest();
		
		mRestRequest
			.withURL(wsURL)
			.withDelegate(this)
			.withHeaderKey(Settings.API_KEY_VOICEMAIL)
			.withDefaultHeaders()
			.withOldBasicAuthentication()
			.execute(kTagRESTPayload_voicemail_audio);
	}
	
	public void deleteVoicemail(int voicemailId) {
		VoicemailData voicemailData = new VoicemailData();
		voicemailData.setDeviceId(AccountDAO.getInstance().getDeviceId());
		voicemailData.setUsername(AccountDAO.getInstance().getEmail());
		// The id goes into the query through setIds, and the same data is also sent as the JSON
		// body of the DELETE request.
		voicemailData.setIds(voicemailId + "");
		
		String wsURL = Settings.API_VOICEMAIL_AUDIO_DELETE + voicemailData.url();
		
		mRestRequest = new WSRest();
		
		mRestRequest
			.withURL(wsURL)
			.withDelegate(this)
			.withRequestType(WSRest.WSType.kWsRestTypeDELETE)
			.withDeleteBody(voicemailData.json())
			.withHeaderKey(Settings.API_KEY_VOICEMAIL)
			.withDefaultHeaders()
			.withOldBasicAuthentication()
			.execute(kTagRESTPayload_voicemail_delete);
	}
	
	/**
	 * getString and getInt throw when "callerid", "id" or "duration" is missing, and the caller's
	 * catch turns that into a failure callback. origtime is in seconds and is multiplied by 1000
	 * for Date. A missing origtime gives 0, which is the epoch.
	 */
	private NtVoicemailItem getVoicemailItemFromMetadata(JSONObject metadata) throws Exception {
		String sender = metadata.getString("callerid");
		
		// A caller id such as "Name <5551234>" becomes "5551234", and one without both brackets is
		// kept as it is.
		if(!StrUtils.isNullOrEmpty(sender) && sender.contains("<") && sender.contains(">"))
			sender = sender.substring(sender.indexOf("<") + 1, sender.indexOf(">"));
		
		return new NtVoicemailItem(
				metadata.getInt("id"), 
				sender, 
				new Date(metadata.optLong("origtime") * 1000), 
				metadata.getInt("duration"));
	}
	
	@Override
	public void WSRESTRequestDidStart(final String payload) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			public void run() {
				if(mDelegate != null)
					mDelegate.onVoicemailServiceRequestDidStart(payload);
			} 
		});
	}
	
	@Override
	public void WSRESTRequestDidFinish(final int statusCode, final Object responseData, final String payload) {
		// Logs the raw response on the calling thread, before the switch to the UI thread.
		Logger.log("----------------- response: %s", responseData);
		
		((Activity)mContext).runOnUiThread(new Runnable() {
			public void run() {
				if(mDelegate != null)
					mDelegate.onVoicemailServiceRequestDidFinish(payload);
				
				try {
					if(payload.equalsIgnoreCase(kTagRESTPayload_voicemail)) {
						// A list response that is not 200 gets no callback beyond the finish
						// callback.
						if(statusCode == HttpURLConnection.HTTP_OK) {
							NtVoicemailItem voicemailItem = null;
							List<NtVoicemailItem> voicemails = new ArrayList<NtVoicemailItem>();
							JSONObject rootObject = new JSONObject((String)responseData);
							
							JSONArray metadataArray = rootObject.optJSONArray("metadata");
							// A missing metadata list sends no callback; an empty one tells the
							// delegate there are no voicemails left.
							if(metadataArray != null) {
								for(int i=0; i<metadataArray.length(); i++) {
									JSONObject metadataObj = metadataArray.optJSONObject(i);
									// If any entry fails to parse, the whole list is abandoned
									// through the catch below.
									voicemailItem = getVoicemailItemFromMetadata(metadataObj);
									voicemails.add(voicemailItem);
								}
								
								if(mDelegate != null)
									mDelegate.onVoicemailServiceVoicemailsAvailable(voicemails);
							}
						}
					} else if(payload.equalsIgnoreCase(kTagRESTPayload_voicemail_audio)) {
						if(statusCode == HttpURLConnection.HTTP_OK) {
							JSONObject rootObject = new JSONObject((String)responseData);
							
							JSONObject metadataObj = rootObject.optJSONObject("metadata");
							JSONObject audioObj = rootObject.optJSONObject("audio");
							
							NtVoicemailItem voicemailItem = getVoicemailItemFromMetadata(metadataObj);
							
							if(voicemailItem != null) {
								String base64Audio = audioObj.optString("audio");
								
								// An empty audio string leaves the item without data, and the item
								// is still passed to the delegate.
								if(!StrUtils.isNullOrEmpty(base64Audio)) {
									voicemailItem.setData(Base64.decode(base64Audio));
								}
							}
							
							if(mDelegate != null)
								mDelegate.onVoicemailServiceVoicemailAudioAvailable(voicemailItem);
						}
					} else if(payload.equalsIgnoreCase(kTagRESTPayload_voicemail_delete)) {
						// A failed delete reports a fixed English message. A successful one
						// refetches the list, so the delegate learns of the change through
						// onVoicemailServiceVoicemailsAvailable.
						if(statusCode != HttpURLConnection.HTTP_OK) {
							if(mDelegate != null)
								mDelegate.onVoicemailServiceRequestFailed("Unable to remove voicemail", true);
						} else {
							// FETCH THE VOICEMAIL LIST AGAIN
							fetchVoicemails();
						}
					}
				} catch (Exception e) {
					// A parse failure is told to the delegate like any failed request.
					Logger.log("Unable to process voicemmail request....: %s", e.getMessage());
					if(mDelegate != null)
						mDelegate.onVoicemailServiceRequestFailed(mContext.getString(R.string.nt_error_unable_to_process_request), true);
				}
			}
		});
	}
}
