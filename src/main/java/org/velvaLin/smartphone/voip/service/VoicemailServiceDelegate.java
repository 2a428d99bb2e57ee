/*
 * Callbacks that VoicemailService delivers on the UI thread. Start and finish carry the request's
 * payload tag, and results arrive as a list of items or as one item with its audio attached.
 */
package org.velvaLin.smartphone.voip.service;

import com.velvalin.ntvoipsdk.model.NtVoicemailItem;

import java.util.List;

public interface VoicemailServiceDelegate {
	public void onVoicemailServiceRequestDidStart(String requestPayloadType);
	public void onVoicemailServiceRequestDidFinish(String requestPayloadType);
	public void onVoicemailServiceRequestFailed(String errorMessage, boolean shouldHidePage);
	public void onVoicemailServiceVoicemailsAvailable(List<NtVoicemailItem> voicemails);
	public void onVoicemailServiceVoicemailAudioAvailable(NtVoicemailItem voicemail);
}
