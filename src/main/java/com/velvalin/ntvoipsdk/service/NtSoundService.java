package com.velvalin.ntvoipsdk.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.velvalin.ntvoipsdk.util.Logger;

/**
 * The call sounds: the phone's ring tone and vibration for an incoming call, the ring-back tone
 * while an outgoing call rings, and the beep at the end of a call.
 */
public class NtSoundService extends BaseService {

    // vibrate one second, pause one second, repeated until stopped
    private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};
    private static final int BEEP_DURATION_MS = 300;

    private Ringtone mRingtone;
    private ToneGenerator mRingBackTone;
    private ToneGenerator mBeepTone;
    private boolean mRingBackSpeaker;
    private Vibrator mVibrator;

    public NtSoundService(Context context) {
        super(context);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public synchronized void startRingTone() {
        // Stopping first means a repeated call never leaves an unreferenced ringtone playing. It
        // also cancels vibration, so startVibrating must come after startRingTone, not before.
        stopRingTone();
        try {
            mRingtone = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            // getRingtone can return null; then no ring tone plays.
            if (mRingtone != null) {
                mRingtone.play();
            }
        } catch (Exception e) {
            Logger.log("Unable to play the ring tone: %s", e.getMessage());
        }
    }

    /**
     * Also stops the vibration that rings along with the ring tone.
     */
    public synchronized void stopRingTone() {
        if (mRingtone != null) {
            mRingtone.stop();
            mRingtone = null;
        }
        // Runs even when no ringtone was playing, so vibration started on its own is ended too.
        mVibrator.cancel();
    }

    public void startVibrating() {
        // Repeat index 0 loops the whole pattern until cancel is called.
        mVibrator.vibrate(VIBRATE_PATTERN, 0);
    }

    /**
     * Plays on the earpiece, or on the speaker once enableRingBackSpeaker(true) is set.
     */
    public synchronized void startRingBackTone() {
        // Releases the previous generator first, since each ToneGenerator holds native resources
        // until it is released.
        stopRingBackTone();
        try {
            mRingBackTone = new ToneGenerator(mRingBackSpeaker ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
            // This tone keeps playing until stopRingBackTone; it has no set duration.
            mRingBackTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } catch (Exception e) {
            Logger.log("Unable to play the ring back tone: %s", e.getMessage());
        }
    }

    public synchronized void stopRingBackTone() {
        if (mRingBackTone != null) {
            mRingBackTone.stopTone();
            mRingBackTone.release();
            mRingBackTone = null;
        }
    }

    /**
     * A ring-back tone already playing moves to the chosen output.
     */
    public synchronized void enableRingBackSpeaker(boolean enable) {
        mRingBackSpeaker = enable;
        // Only a tone already playing is restarted; otherwise the flag takes effect at the next
        // startRingBackTone.
        if (mRingBackTone != null) {
            startRingBackTone();
        }
    }

    public void playBeepSound() {
        playBeep(AudioManager.STREAM_VOICE_CALL);
    }

    public void playBeepSoundSpeaker() {
        playBeep(AudioManager.STREAM_MUSIC);
    }

    private synchronized void playBeep(int streamType) {
        // a beep's generator is released when the next beep starts, so it is never cut short
        if (mBeepTone != null) {
            mBeepTone.release();
        }
        try {
            mBeepTone = new ToneGenerator(streamType, ToneGenerator.MAX_VOLUME);
            mBeepTone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
        } catch (Exception e) {
            // The old generator was already released above; clearing the field keeps the next call
            // from releasing it a second time.
            mBeepTone = null;
            Logger.log("Unable to play the beep: %s", e.getMessage());
        }
    }
}
