/*
 * Records microphone audio to a fixed temporary file, plays files or a bundled beep, saves base64
 * audio to disk and reads clip lengths, reporting progress through listener callbacks. One
 * recorder and one player live in fields and are replaced for each session. startRecording must
 * run before stopRecording or cancelRecording, which act only while mIsRecording is set.
 * startPlayer and playRadioBeep stop and release the current player before building another.
 * Storage folders are chosen by Android version and created on demand, and onCompletion reports
 * the natural end of playback as a stop.
 */
package com.alvalix.velvalin.messaging.mqsdk.service;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.alvalix.velvalin.messaging.mqsdk.R;
import com.alvalix.velvalin.messaging.mqsdk.delegate.OnSoundServicePlayerListener;
import com.alvalix.velvalin.messaging.mqsdk.delegate.OnSoundServiceRecordingListener;
import com.alvalix.velvalin.messaging.mqsdk.utils.Logger;
import com.alvalix.velvalin.messaging.mqsdk.utils.MessagingConfiguration;
import com.alvalix.velvalin.messaging.mqsdk.utils.StrUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class SoundService extends BaseService
        implements MediaPlayer.OnCompletionListener {

    /**
     * Both are created up front, so the first startRecording has a recorder to release and the
     * null checks pass before any session.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private MediaRecorder mMediaRecorder = new MediaRecorder();
    /**
     * Set only after start() succeeds and cleared before stop(), so stopRecording and
     * cancelRecording do nothing unless a session is running.
     */
    private boolean mIsRecording;

    /**
     * Holds the listener from the latest startRecording; stopRecording and cancelRecording report
     * to it.
     */
    private OnSoundServiceRecordingListener mRecordingListener;
    private OnSoundServicePlayerListener mPlayerListener;

    private static final String RECORDING_FILE_NAME = "tmp.mp3";

    private static final String UTILS_CUSTOM_FOLDER_NAME = "Messaging";
    private static final String FOLDER_RECORDINGS = "Recordings";
    private static final String FOLDER_AUDIO = "Audio";

    public SoundService(Context context) {
        super(context);
    }

    /**
     * Start recording
     *
     * @param listener listener for the callbacks
     */
    public void startRecording(OnSoundServiceRecordingListener listener) {
        if(mMediaRecorder == null) {
            listener.onRecordingFailed(this, "Media Recorder not initialized");
            return;
        }

        mRecordingListener = listener;
        // Removing the previous session's file first means the new recording never appends to old
        // data; getRecordingPath also creates the folder if needed.
        deleteFileFromPath(getRecordingPath() + RECORDING_FILE_NAME);
        String recordingPath = getRecordingPath() + RECORDING_FILE_NAME;

        try {
            // A fresh recorder is built for every session, so each session begins from the initial
            // state; the previous one is released first.
            mMediaRecorder.release();
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setOutputFile(recordingPath);
            mMediaRecorder.setAudioSamplingRate(16000);
            mMediaRecorder.setAudioChannels(1);
            // The cap is 30000 ms, that is 30 seconds, mono at 16 kHz.
            mMediaRecorder.setMaxDuration(30000);
            mMediaRecorder.prepare();
            mMediaRecorder.start();

            mIsRecording = true;

            mRecordingListener.onRecordingStarted(this);
        } catch (Exception error) {
            Logger.log("Unable to start the recording: %s", error.getMessage());

            // mIsRecording stays false on this path, so a later stop or cancel returns early.
            mRecordingListener.onRecordingFailed(this, "Unable to start the recording");
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    /**
     * Stop recording
     */
    public void stopRecording() {
        if(mMediaRecorder == null ||
                !mIsRecording) {
            return;
        }

        try {
            // The flag is cleared before stop(), so even when stop() throws, the session counts as
            // ended and repeat calls return early.
            mIsRecording = false;

            // MediaRecorder.stop throws a RuntimeException when no audio data was captured, for
            // example when it is called right after start, which is the case the failure message
            // describes.
            mMediaRecorder.stop();
            mMediaRecorder.release();

            mRecordingListener.onRecordingStopped(this);

            // The finished clip is read fully into memory; the byte array is null if the read
            // fails.
            mRecordingListener.onRecordingReady(this, getFileFromPath(getRecordingPath() + RECORDING_FILE_NAME));
        } catch (Exception error) {
            Logger.log("Unable to stop recording: %s", error.getMessage());

            mRecordingListener.onRecordingFailed(this, "Recorder stopped too soon");
        }
    }

    /**
     * Cancel recording
     */
    public void cancelRecording() {
        if(mMediaRecorder == null ||
                !mIsRecording) {
            return;
        }

        try {
            mIsRecording = false;

            mMediaRecorder.stop();
            mMediaRecorder.release();

            mRecordingListener.onRecordingStopped(this);

            // The temporary file stays on disk after a cancel and is deleted by the next
            // startRecording.
            mRecordingListener.onRecordingCanceled(this);
        } catch (Exception error) {
            Logger.log("Unable to cancel recording: %s", error.getMessage());

            mRecordingListener.onRecordingFailed(this, "Recorder canceled too soon");
        }
    }

    /**
     * Play Radio beep sound
     *
     * @param listener player listener
     */
    public void playRadioBeep(OnSoundServicePlayerListener listener) {
        // stopPlayer fires onPlayerStopped on the previous listener before this call replaces it
        // with the new one.
        stopPlayer();

        mPlayerListener = listener;

        try {
            // MediaPlayer.create returns null if it can't prepare the resource. The resulting
            // exception is caught and only logged. The stopped player is released before it is
            // replaced.
            if(mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = MediaPlayer.create(MessagingConfiguration.getInstance().getContext(), R.raw.nextel_chirp);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.start();

            mPlayerListener.onPlayerStarted(this, mMediaPlayer);
        } catch (Exception error) {
            error.printStackTrace();

            Logger.log("Unable to play file: %s", error.getMessage());
        }
    }

    /**
     * Play the recording by using file path
     *
     * @param path     path of the recording
     * @param listener listener for the callbacks
     */
    public void startPlayer(String path, OnSoundServicePlayerListener listener) {
        // An empty path fails at once and leaves any current playback untouched.
        if(StrUtils.isNullOrEmpty(path)) {
            listener.onPlayerFailed(this, "Invalid path provided");
            return;
        }

        stopPlayer();

        mPlayerListener = listener;

        try {
            // the stopped player is released before it is replaced
            if(mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(this);

            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepare();
            mMediaPlayer.start();

            mPlayerListener.onPlayerStarted(this, mMediaPlayer);
        } catch (Exception error) {
            // Failures are only logged, so after the stop callback the listener receives nothing
            // more.
            Logger.log("Unable to play file: %s", error.getMessage());
        }
    }

    /**
     * Pause player
     *
     * @param pause flag of the pause
     */
    public void pausePlayer(boolean pause) {
        if(mMediaPlayer == null) {
            return;
        }

        // Pausing acts only while playing, and false always resumes through start(); the listener
        // is told the flag either way, even if nothing changed.
        if(pause &&
                mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        } else if(!pause) {
            mMediaPlayer.start();
        }

        if(mPlayerListener != null) {
            mPlayerListener.onPlayerPaused(this, pause);
        }
    }

    /**
     * Stop the player
     */
    public void stopPlayer() {
        if(mMediaPlayer == null) {
            return;
        }

        // The player is only stopped here; it is released when startPlayer or playRadioBeep
        // replaces it.
        mMediaPlayer.stop();

        if(mPlayerListener != null) {
            mPlayerListener.onPlayerStopped(this);
        }
    }

    /**
     * Saving the audio file from base64String
     *
     * @param base64String base 64 String of file
     * @param fileName     name of the file
     */
    public String saveToSdCard(String base64String, String fileName) {
        // ".mp3" is appended to the given name, and an existing file of that name is replaced.
        File file = new File(getAudioPath(), fileName + ".mp3");
        if (file.exists()) {
            file.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(file.getPath());
            // The whole payload is decoded into memory before it is written.
            out.write(Base64.decode(base64String, Base64.DEFAULT));
            out.close();
        } catch (Exception error) {
            Logger.log("Unable to save the audio file: %s", error.getMessage());
        }

        // The path is returned even if the write failed, so it may point to a missing or partial
        // file.
        return file.getPath();
    }

    /**
     * Get duration from the audio file
     *
     * @param path path to get duration
     * @return seconds part of the duration
     */
    public long getDurationFromPath(String path) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            Logger.log("time %s", time);

            //time is milliseconds
            long timeInmillisec = Long.parseLong(time);

            // Minutes are dropped: 75000 ms gives 75000 % 60000 = 15000, then 15000 / 1000 = 15
            // seconds. Recordings capped at 30 seconds stay under a minute, so their full length
            // comes back.
            return (timeInmillisec % 60000) / 1000;
        } catch (Exception error) {
            Logger.log("Unable to get duration from the audi file");
        }

        // Any failure gives 0, including missing duration metadata, because parsing a null string
        // throws.
        return 0;
    }

    /**
     * Get path for recording
     */
    private String getRecordingPath() {
        File file;

        // Before Android 10 the shared external storage root is used; from Android 10 on, the
        // app-specific external files directory is used.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + UTILS_CUSTOM_FOLDER_NAME + "/" + FOLDER_RECORDINGS;
            file = new File(path);
        } else {
            file = new File(mContext.getExternalFilesDir(null), "/" + UTILS_CUSTOM_FOLDER_NAME + "/" + FOLDER_RECORDINGS);
        }

        // The trailing slash lets callers append a file name directly.
        return createFilePath(file.getPath()) + "/";
    }

    /**
     * Get path for audio
     */
    private String getAudioPath() {
        File file;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + UTILS_CUSTOM_FOLDER_NAME + "/" + FOLDER_AUDIO;
            file = new File(path);
        } else {
            file = new File(mContext.getExternalFilesDir(null), "/" + UTILS_CUSTOM_FOLDER_NAME + "/" + FOLDER_AUDIO);
        }

        return createFilePath(file.getPath()) + "/";
    }

    /**
     * Create file path or check if exists
     *
     * @param path path to create or check
     */
    private String createFilePath(String path) {
        if(StrUtils.isNullOrEmpty(path)) {
            return null;
        }

        File file = new File(path);
        if(!file.exists()) {
            // mkdirs also creates any missing parent folders.
            file.mkdirs();
        }

        return path;
    }

    /**
     * Delete file from path
     *
     * @param path path of the file
     */
    private void deleteFileFromPath(String path) {
        if(StrUtils.isNullOrEmpty(path)) {
            return;
        }

        File file = new File(path);
        if(file.exists()) {
            file.delete();
        }
    }

    /**
     * Get byte array from file path
     *
     * @param path path to the file
     * @return byte array data of the file
     */
    private byte[] getFileFromPath(String path) {
        byte[] data = null;

        try {
            RandomAccessFile f = new RandomAccessFile(new File(path), "r");
            f.seek(0);

            // The buffer is sized from the file length cast to int and filled in one readFully
            // call.
            data = new byte[(int) f.length()];
            f.readFully(data);
            f.close();
        } catch (Exception error) {
            Logger.log("Unable to read the file");
        }

        return data;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A natural end uses the same callback as stopPlayer, so the listener cannot tell the two
        // apart.
        if(mPlayerListener != null) {
            mPlayerListener.onPlayerStopped(this);
        }
    }
}
