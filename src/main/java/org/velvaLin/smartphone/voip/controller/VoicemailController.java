/*
 * Shows the user's voicemails in a one-section list and lets them play a clip, call the caller
 * back or delete a voicemail with a long press. Lists come from VoicemailService on every resume
 * and on pull to refresh, and arrive through the delegate callbacks, which replace mItems and
 * rebind the adapter. Playing a clip whose bytes are not yet loaded first asks the service for its
 * audio; once the bytes are on the item they are written to one temp cache file and played by a
 * single shared MediaPlayer. currentlyPlayingVoicemailRow is the shared state that marks the
 * playing row, drives how cells bind and keeps a 100 ms progress poll alive. init must run after
 * setContentView so its view lookups succeed.
 */
package org.velvaLin.smartphone.voip.controller;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.tamir7.contacts.Contact;
import com.velvalin.ntvoipsdk.model.NtVoicemailItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.controller.cell.EmptyCell;
import org.velvaLin.smartphone.common.delegate.RecycleAdapterDelegate;
import org.velvaLin.smartphone.common.formatter.Formatter;
import org.velvaLin.smartphone.common.model.DisplayItem;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.ContactService;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.messaging.utils.MessagingUtils;
import org.velvaLin.smartphone.voip.controller.cell.VoicemailCell;
import org.velvaLin.smartphone.voip.controller.cell.VoicemailCellDelegate;
import org.velvaLin.smartphone.voip.service.VoicemailService;
import org.velvaLin.smartphone.voip.service.VoicemailServiceDelegate;

/**
 * The controller is its own list delegate, service delegate, cell delegate and completion
 * listener, so every callback from the adapter, service, cells and player lands in this class.
 */
public class VoicemailController extends BaseController
        implements RecycleAdapterDelegate, VoicemailServiceDelegate, VoicemailCellDelegate, MediaPlayer.OnCompletionListener {

    /* Views */
    protected RecyclerView mRecyclerView;
    /**
     * The adapter asks this controller, through RecycleAdapterDelegate, for section and row
     * counts, view types and bindings.
     */
    protected RecycleAdapter mAdapter;

    /* Refresh Layout */
    private SwipeRefreshLayout mRefreshLayout;

    /* Manager and services */
    private VoicemailService mVoicemailService;

    /* Data Storage */
    private List<NtVoicemailItem> mItems;

    /* Playback */
    private MediaPlayer mPlayer;
    /**
     * Null while nothing plays; otherwise the index in mItems of the playing clip. With a single
     * section, adapter rows and list indexes are the same.
     */
    private Integer currentlyPlayingVoicemailRow = null;
    /**
     * Percent of the clip played, set by progressRunnable and reset to 0 whenever playback starts
     * or stops.
     */
    private int currentlyPlayingVoicemailProgress;

    /**
     * Built with the controller, so its runnables run on the thread that created the activity, the
     * UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Initial activity setup
     */
    @Override
    protected void init() {

        /* Setup Action Bar */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // These lookups need the layout that onCreate sets just before calling init.
        mRefreshLayout = findViewById(R.id.voicemail_controller_refresh);
        /* Setup Recycler */
        mRecyclerView = findViewById(R.id.voicemail_controller_recycleview);
        mAdapter = new RecycleAdapter(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        mItems = new ArrayList<>();

        // The service reports starts, results and failures back to this controller as its
        // delegate.
        mVoicemailService = new VoicemailService(this, this);

        // View type 0 is a voicemail row and 1 the empty placeholder, matching getItemViewType.
        mAdapter.registerViewHolderLayout(0, VoicemailCell.class, R.layout.voicemail_cell);
        mAdapter.registerViewHolderLayout(1, EmptyCell.class, R.layout.empty_cell);

        // Player
        mPlayer = new MediaPlayer();
        // Completion routes to onCompletion, which stops playback and so ends the progress poll.
        mPlayer.setOnCompletionListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetching on every resume keeps the list current when the user returns to the screen.
        mVoicemailService.fetchVoicemails();
    }

    @Override
    public void onDestroy() {
        // Clearing the playing row ends the progress poll; the player goes with the screen.
        stopPlayback();
        // stopPlayback resets the player, so it has to run before release; a released MediaPlayer
        // cannot be used again.
        mPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Main xml Layout */
        setContentView(R.layout.voicemail_controller);

        /* Initialize the activity */
        init();

        /* Setup Recycle Cells */
        mAdapter.registerViewHolderLayout(0, VoicemailCell.class, R.layout.voicemail_cell);
        mAdapter.registerViewHolderLayout(1, EmptyCell.class, R.layout.empty_cell);

        /* Setup pull to refresh */
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.log("User will try to refresh...");
                // The pull spinner is turned off in onVoicemailServiceRequestDidFinish.
                mVoicemailService.fetchVoicemails();
            }
        });

    }

    /**
     * Example: 45 gives the seconds string with 45; 125 gives 125 / 60 = 2 minutes and 125 % 60 =
     * 5 seconds.
     */
    private String formatDuration(int seconds) {
        if (seconds < 60) {
            return getResources().getString(R.string.nt_number_seconds, seconds);
        }

        int secondsAfter = seconds % 60;
        int mins = (seconds / 60) % 60;
        return getResources().getString(R.string.nt_number_mins, mins, secondsAfter);
    }

    /**
     * RECYCLER VIEW IMPLEMENTATION
     */

    @Override
    public int getSectionCount() {
        return 1;
    }

    @Override
    public int getItemCount(int section) {

        // A null or empty list still reports one row, so the empty placeholder cell is shown.
        if (mItems != null && mItems.size() > 0) {
            return mItems.size();
        }

        return 1;
    }

    @Override
    public int getItemViewType(int section, int row) {
        // Uses the same test as getItemCount, so the single placeholder row always gets type 1.
        if (mItems != null && mItems.size() > 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int row) {

        if (mItems != null && mItems.size() > 0) {

            // The row indexes mItems directly because the list has one section.
            NtVoicemailItem voicemailObject = mItems.get(row);

            VoicemailCell cell = (VoicemailCell) holder;
            cell.row = row;
            cell.delegate = this;
            cell.setTitleText(voicemailObject.getCallerId());
            DisplayItem item = MessagingUtils.getDisplayNameForAddress(voicemailObject.getCallerId());
            // The display name from MessagingUtils replaces the raw caller id set just above.
            cell.setTitleText(item.getName());
            if (!StrUtils.isNullOrEmpty(item.getPhotoURI())) {
                cell.setAvatar(item.getPhotoURI());
            }

            // The subtitle has two lines: the formatted duration, then the display date.
            cell.setSubtitleText(String.format("%s\n%s", formatDuration(voicemailObject.getDuration()),
                    Formatter.formatDisplayDate(voicemailObject.getTimeStamp())));

            // Only the row that matches currentlyPlayingVoicemailRow shows the playing state.
            if (currentlyPlayingVoicemailRow != null && row == currentlyPlayingVoicemailRow) {
                cell.showPlaying();
                cell.progressBar.setProgress(currentlyPlayingVoicemailProgress);
            } else {
                cell.hidePlaying();
                cell.progressBar.setProgress(currentlyPlayingVoicemailProgress);
            }
        } else {
            EmptyCell cell = (EmptyCell) holder;
            cell.mTitle.setText(R.string.string_you_have_no_voicemails);
            cell.setSubtitle("Swipe down to refresh", true);
        }

    }

    @Override
    public void onItemClicked(int section, int row) {

    }

    @Override
    public void onItemLongClicked(int section, int row) {
        // The guard makes a long press on the empty placeholder do nothing.
        if (mItems != null && mItems.size() > 0) {
            NtVoicemailItem voicemail = mItems.get(row);
            handleItemDelete(voicemail, section, row);
        }
    }

    /**
     * CUSTOM CALLBACKS
     */

    private int setAudioToItem(NtVoicemailItem item) {
        // Matches by id and copies the downloaded bytes onto the listed item, so replaying that
        // row later needs no new fetch. Returns the first matching index, or -1.
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getId() == item.getId()) {
                mItems.get(i).setData(item.getData());
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onVoicemailServiceRequestDidStart(String tag) {
        // Audio and delete requests show the blocking progress; list fetches rely on the pull
        // spinner instead.
        if (tag.equalsIgnoreCase(VoicemailService.kTagRESTPayload_voicemail_audio)) {
            showProgress(true);
        } else if (tag.equalsIgnoreCase(VoicemailService.kTagRESTPayload_voicemail_delete)) {
            showProgress(true);
        }
    }

    @Override
    public void onVoicemailServiceRequestDidFinish(String tag) {
        // Runs for every tag, so a finished list fetch also ends a pull to refresh.
        mRefreshLayout.setRefreshing(false);

        if (tag.equalsIgnoreCase(VoicemailService.kTagRESTPayload_voicemail_audio)) {
            showProgress(false);
        } else if (tag.equalsIgnoreCase(VoicemailService.kTagRESTPayload_voicemail_delete)) {
            showProgress(false);
        }
    }

    @Override
    public void onVoicemailServiceVoicemailsAvailable(List<NtVoicemailItem> voicemails) {
        Logger.log("Voicemails available: %s", voicemails);

        // A null result keeps the current list. A non-null list replaces it and is then owned by
        // this controller; a clip keeps playing only while its voicemail stays on the same row.
        if (voicemails != null) {
            // Example: with row 3 playing, a new list of three items (rows 0 to 2) stops playback,
            // and so does a list whose row 3 holds a different id.
            if (currentlyPlayingVoicemailRow != null && (currentlyPlayingVoicemailRow >= voicemails.size()
                    || voicemails.get(currentlyPlayingVoicemailRow).getId() != mItems.get(currentlyPlayingVoicemailRow).getId())) {
                stopPlayback();
            }
            mItems = voicemails;
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onVoicemailServiceVoicemailAudioAvailable(NtVoicemailItem voicemailAudio) {
        Logger.log("Voicemail audio available: %s", voicemailAudio);
        // The audio is matched back to the list by id, not by row, because mItems may have been
        // replaced by a refresh while the download ran. The result is -1 when the item is no
        // longer listed, and then nothing plays; nor once the screen and its player are gone.
        int audioForRow = setAudioToItem(voicemailAudio);
        if (audioForRow >= 0 && !isDestroyed()) {
            voicemailCellPlayForRow(audioForRow);
        }
    }

    @Override
    public void onVoicemailServiceRequestFailed(String error, boolean showAlert) {
        if (showAlert) {
            // Alerts appear only when the service asks for them; otherwise the failure is silent
            // here.
            TalkApplication.getInstance().getAlertItem().showError(this, "Oops..", error);
        }
    }

    @Override
    public void voicemailCellPlayForRow(int row) {

        Logger.log("Voicemail Will play audio for row: %d", row);

        // Tapping the row that is already playing toggles playback off.
        if (currentlyPlayingVoicemailRow != null && row == currentlyPlayingVoicemailRow) {
            Logger.log("Will stop audio because user wants to stop");
            stopPlayback();
            return;
        }

        Logger.log("Will stop audio to play another");
        // Any other clip is stopped first, so the shared player is reset before it gets a new data
        // source.
        stopPlayback();
        NtVoicemailItem voicemail = mItems.get(row);

        if (voicemail.getData() == null) {
            Logger.log("Will request the audio now because still don't have it");
            // Playback continues later in onVoicemailServiceVoicemailAudioAvailable, which calls
            // back into this method with the row found by id.
            mVoicemailService.fetchAudioForVoicemailId(voicemail.getId());
            return;
        }

        Logger.log("Already have the audio, will play it");
        // Every clip is written to the same temp file, overwriting the previous one.
        saveTmpVoicemail(getTempFileName(), voicemail.getData());
        handleVoicemailPlayForItem(row);

    }

    @Override
    public void voicemailCellHandleCallForRow(int row) {
        Logger.log("Will handle the call for row: %d", row);
        // Guards the case where the list is empty and only the placeholder is shown.
        if (mItems != null && mItems.size() > 0) {
            NtVoicemailItem voicemail = mItems.get(row);
            TalkApplication.getInstance().makeCall(this, voicemail.getCallerId());
        }
    }

    /* Voicemail specific methods */
    void handleVoicemailPlayForItem(int row) {

        // The row is marked and redrawn before preparing, so the cell shows the playing state; on
        // an IOException stopPlayback clears it again.
        currentlyPlayingVoicemailRow = row;
        currentlyPlayingVoicemailProgress = 0;
        mAdapter.notifyRowChanged(0, row);

        String fileName = getTempFileName();
        File audioFile = new File(getTmpFilePath(), fileName);

        // The player keeps its own copy of the descriptor, so the stream can close once prepared.
        try (FileInputStream in = new FileInputStream(audioFile)) {
            mPlayer.setDataSource(in.getFD());
            mPlayer.prepare();
        } catch (IOException e) {
            Logger.log("Error", e);
            stopPlayback();
            return;
        }
        mPlayer.start();
        // Starts the progress poll only after the player has started.
        updateProgressBar();
    }

    void stopPlayback() {

        // The old row is kept so its cell can be redrawn after the field is cleared.
        Integer previousRow = currentlyPlayingVoicemailRow;

        currentlyPlayingVoicemailProgress = 0;
        currentlyPlayingVoicemailRow = null;

        if (previousRow != null) {
            mAdapter.notifyRowChanged(0, previousRow);
        }
        // reset returns the MediaPlayer to its idle state, which setDataSource requires before the
        // next clip.
        mPlayer.reset();
    }

    public void updateProgressBar() {
        // Posts once; the runnable posts itself again for as long as a row is marked as playing.
        handler.postDelayed(progressRunnable, 100);
    }

    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            // Once stopPlayback clears the row, this check fails and the poll stops.
            if (currentlyPlayingVoicemailRow != null && mItems != null) {

                NtVoicemailItem item = mItems.get(currentlyPlayingVoicemailRow);
                int duration = item.getDuration();
                // A zero duration becomes 1 so the division below cannot fail.
                if (duration == 0) {
                    duration = 1;
                }
                // Position is in milliseconds and duration is treated as seconds, as in
                // formatDuration, so position / duration / 10 gives a percent. Example: a 20 s
                // clip at 5000 ms gives 5000 / 20 = 250, then 25.
                int currentPosition = mPlayer.getCurrentPosition();

                // Calculating percentage
                currentlyPlayingVoicemailProgress = (currentPosition / duration) / 10;
                mAdapter.notifyRowChanged(0, currentlyPlayingVoicemailRow);

                // Running this again after 100 milliseconds
                updateProgressBar();

            }
        }
    };


    private String getTmpFilePath() {
        // A subfolder of the app cache directory, created when missing.
        return createFilePath(getCacheDir().getAbsolutePath() + "/Talk/tmp/");
    }

    private String getTempFileName() {
        // One fixed name, so only one voicemail's audio is kept on disk at a time.
        return "tmp_voicemail.mp3";
    }

    public void saveTmpVoicemail(String fileName, byte[] data) {

        // getTmpFilePath ends with a slash, so plain concatenation builds a valid path.
        String fullPath = getTmpFilePath() + fileName;
        File file = new File(fullPath);

        try {
            FileOutputStream os = new FileOutputStream(file);
            os.write(data);
            os.flush();
            os.close();
        } catch (Exception e) {
            Logger.log("Unable to make tmp dir: %s", e.getMessage());

            String message = getResources().getString(R.string.nt_error_unable_to_process_request);
            // Runtime permissions exist only from Android M, so the hint about storage permission
            // is added only there and only when WRITE_EXTERNAL_STORAGE is not granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    Logger.log("Not permission for storage, will prompt the user");
                    message = message + ". Make sure the permissions are turned on.";
                }
            }

            TalkApplication.getInstance().getAlertItem().showError(this, "Oops...", message);
        }
    }

    private String createFilePath(String filePath) {
        // Returns null for a null or empty path; otherwise it creates any missing directories and
        // returns the path unchanged.
        if (StrUtils.isNullOrEmpty(filePath)) {
            return null;
        } else {
            File newDirectories = new File(filePath);
            if (!newDirectories.exists()) {
                newDirectories.mkdirs();
            }

            return filePath;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Natural end of a clip clears the playing row and resets the player, just like a manual
        // stop.
        stopPlayback();
    }

    /* Delete the voicemail */
    private void handleItemDelete(NtVoicemailItem voicemail, int section, int row) {
        /* Build the name on the item */
        String title = voicemail.getCallerId();
        // The title falls back to the raw caller id when no contact matches the number.
        Contact contact = ContactService.getInstance().loadContactWithPhone(voicemail.getCallerId());
        if (contact != null) {
            title = contact.getDisplayName();
        }

        String alertMsg =  getResources().getString(R.string.string_voicemail_delete_prompt, title);
        AlertController controller = new AlertController(this);

        String positive = getResources().getString(R.string.string_delete);
        String negative = getResources().getString(R.string.string_cancel);

        // Only the positive button starts the delete; the cancel button is given no listener.
        controller.show(true,
                getResources().getString(R.string.string_delete),
                alertMsg,
                positive,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Logger.log("User accepted the delete, will proceed with it.");
                        // The service is asked to delete by id; the voicemail is the one captured
                        // when the long press happened.
                        mVoicemailService.deleteVoicemail(voicemail.getId());
                    }
                },
                negative,
                null);
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return 0;
    }

    /**
     * The single section never shows a header, so the header callbacks around this one do nothing.
     */
    @Override
    public boolean isSectionHeaderDisplayed(int section) {
        return false;
    }

    @Override
    public void onHeaderClicked(int section) {
    }

    @Override
    public void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
    }

}
