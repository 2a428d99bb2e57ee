/*
 * Callback for a SoundService's recording lifecycle: start, cancel, stop, failure with a message,
 * and readiness with the recorded audio bytes.
 */
package com.alvalix.velvalin.messaging.mqsdk.delegate;

import com.alvalix.velvalin.messaging.mqsdk.service.SoundService;

public interface OnSoundServiceRecordingListener{
	void onRecordingStarted(SoundService ss);
	void onRecordingCanceled(SoundService ss);
	void onRecordingFailed(SoundService ss, String message);
	void onRecordingReady(SoundService ss, byte[] audiodata);
	void onRecordingStopped(SoundService ss);
}
