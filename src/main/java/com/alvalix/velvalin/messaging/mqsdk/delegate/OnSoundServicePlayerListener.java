/*
 * Callback for playback pause, failure, stop and start; every method passes the SoundService
 * involved, and the start event also passes its MediaPlayer.
 */
package com.alvalix.velvalin.messaging.mqsdk.delegate;

import android.media.MediaPlayer;

import com.alvalix.velvalin.messaging.mqsdk.service.SoundService;

public interface OnSoundServicePlayerListener {
	void onPlayerPaused(SoundService ss, boolean paused);
	void onPlayerFailed(SoundService ss, String message);
	void onPlayerStopped(SoundService ss);
	void onPlayerStarted(SoundService ss, MediaPlayer mp);
}
