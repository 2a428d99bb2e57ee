/*
 * Shows one conversation and sends into it. onCreate reads the RecordItem from the intent, and
 * init builds the list and registers this screen as a messaging delegate. Each resume marks the
 * chat read and rebuilds the parallel mDays and mSections lists from stored messages, which the
 * adapter reads through the section and row callbacks. Broker callbacks for this address switch to
 * the UI thread and rebuild the same lists, so the table always mirrors storage instead of being
 * patched in place. Audio playback state lives in mPlayingCell, the play button's tag and a
 * Handler task that moves the seek bar while a recording plays.
 */
package org.velvaLin.smartphone.messaging.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvalix.velvalin.messaging.mqsdk.app.VelvalinMessaging;
import com.alvalix.velvalin.messaging.mqsdk.delegate.MessagingDelegate;
import com.alvalix.velvalin.messaging.mqsdk.delegate.OnMediaManagerImageSelectedListener;
import com.alvalix.velvalin.messaging.mqsdk.delegate.OnSoundServicePlayerListener;
import com.alvalix.velvalin.messaging.mqsdk.delegate.OnSoundServiceRecordingListener;
import com.alvalix.velvalin.messaging.mqsdk.model.IQItem;
import com.alvalix.velvalin.messaging.mqsdk.model.MessageItem;
import com.alvalix.velvalin.messaging.mqsdk.model.RecordItem;
import com.alvalix.velvalin.messaging.mqsdk.service.SoundService;
import com.github.tamir7.contacts.Contact;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.delegate.RecycleAdapterDelegate;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.ContactService;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.messaging.controller.cell.ChatCell;
import org.velvaLin.smartphone.messaging.controller.cell.ChatCellDelegate;
import org.velvaLin.smartphone.messaging.controller.cell.ChatHeaderCell;
import org.velvaLin.smartphone.messaging.utils.MessagingUtils;
import org.velvaLin.smartphone.voip.controller.ContactDetailController;

/**
 * The conversation with one address or group: the messages in one section per day, sent ones in
 * outgoing bubbles, and a bar to send text, a photo or a recording. While on screen it is the app's
 * current message address, so no push notification is posted for it.
 */
public class ChatController extends BaseController implements RecycleAdapterDelegate, ChatCellDelegate,
        MessagingDelegate, OnSoundServiceRecordingListener, OnSoundServicePlayerListener,
        OnMediaManagerImageSelectedListener {

    /**
     * Extras key under which startActivity stores the serialized RecordItem.
     */
    public static final String kTagRecord_key = "kTagRecord_key";

    /**
     * Request code matched in onRequestPermissionsResult, which retries toggleRecording so the tap
     * that asked for access still starts a recording once it is granted.
     */
    private static final int kTagPermissionRequestAudio = 2001;

    /**
     * View types registered in init: headers use ChatHeaderCell, and both message kinds use
     * ChatCell with a different layout each.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_INCOMING = 1;
    private static final int VIEW_TYPE_OUTGOING = 2;

    // Indexed by MessageItem's status values, sending (0) to provider problem (8).
    private static final String[] STATUS_TEXT = {"Sending", "Sent", "Delivered", "Received", "Failed", "Read",
            "Invalid phone", "No credit", "Provider problem"};

    protected RecyclerView mRecyclerView;
    protected RecycleAdapter mAdapter;

    private EditText mMessageField;
    private TextView mTypingView;
    private ImageButton mAudioButton;

    /**
     * Set in onCreate before init runs; nearly every helper reads its address, which is why
     * onCreate finishes without going further when it is null.
     */
    private RecordItem mRecord;
    /**
     * Parallel lists: mDays.get(i) is the header text of section i, whose messages are
     * mSections.get(i); reloadTable clears and refills both together so the indexes stay aligned.
     */
    private final List<String> mDays = new ArrayList<>();
    private final List<List<MessageItem>> mSections = new ArrayList<>();
    /**
     * The formatted day string decides where sections break, so it must differ between calendar
     * days; month, day and year are all included for that reason.
     */
    private final SimpleDateFormat mDayFormat = new SimpleDateFormat("MMM d, yyyy", Locale.US);
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("h:mm a", Locale.US);

    /**
     * Last typing state sent, so that only a change between typing and not typing produces an IQ.
     */
    private boolean mIsTyping;
    /**
     * Cell whose recording was last started; its playButton tag holds the ChatCell audio state,
     * and mPlayer is the player reported for it by onPlayerStarted.
     */
    private ChatCell mPlayingCell;
    private MediaPlayer mPlayer;
    /**
     * Bound to the main looper, so mProgressTask runs on the UI thread where the seek bar may be
     * changed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Called from onCreate after setContentView, so the views exist and mRecord is already set for
     * the title.
     */
    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(MessagingUtils.getDisplayNameForRecordGroup(mRecord).getName());

        mRecyclerView = findViewById(R.id.chat_controller_recycleview);
        // The adapter calls back into this class's RecycleAdapterDelegate methods for section
        // counts, view types and binding.
        mAdapter = new RecycleAdapter<>(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.registerViewHolderLayout(VIEW_TYPE_HEADER, ChatHeaderCell.class, R.layout.chat_header_cell);
        mAdapter.registerViewHolderLayout(VIEW_TYPE_INCOMING, ChatCell.class, R.layout.chat_cell_incoming);
        mAdapter.registerViewHolderLayout(VIEW_TYPE_OUTGOING, ChatCell.class, R.layout.chat_cell_outgoing);

        mMessageField = findViewById(R.id.chat_controller_message);
        mTypingView = findViewById(R.id.chat_controller_typing);
        mAudioButton = findViewById(R.id.chat_controller_audio);

        mMessageField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // The far end hears only the changes: started typing, or the field emptied.
                setTyping(text.length() > 0);
            }
        });

        findViewById(R.id.chat_controller_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });

        findViewById(R.id.chat_controller_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image comes back through onActivityResult to the media service,
                // which calls onMediaManagerImageSelected.
                messaging().getMediaService().selectImage(ChatController.this, ChatController.this);
            }
        });

        mAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecording();
            }
        });

        // Paired with removeMessagingDelegate in onDestroy; while registered, every sent or
        // received message and every IQ reaches this screen, and the message callbacks filter them
        // with isForThisChat.
        VelvalinMessaging.addMessagingDelegate(this);
    }

    /**
     * The record travels as a Serializable extra under kTagRecord_key, which onCreate reads back.
     */
    public static void startActivity(Activity activity, RecordItem record) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(kTagRecord_key, record);
        activity.startActivity(new Intent(activity, ChatController.class).putExtras(bundle));
    }

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRecord = (RecordItem) getIntent().getSerializableExtra(kTagRecord_key);
        if (mRecord == null) {
            // Without a record there is no conversation to show.
            finish();
            return;
        }
        setContentView(R.layout.chat_controller);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared again in onPause, so the current address names this chat only while it is in
        // front; onMessageReceived checks it before marking new messages read.
        TalkApplication.getInstance().setMessageCurrentAddress(mRecord.getAddress());
        markAsRead();
        reloadTable();
    }

    @Override
    public void onPause() {
        // Sending done-typing and cancelling any recording here keeps neither going once another
        // screen covers the chat.
        TalkApplication.getInstance().setMessageCurrentAddress(null);
        setTyping(false);
        messaging().getSoundService().cancelRecording();
        if (mPlayingCell != null) {
            messaging().getSoundService().stopPlayer();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        VelvalinMessaging.removeMessagingDelegate(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_menu, menu);
        // Participants exist only for group records, so the item is hidden for one-to-one chats.
        menu.findItem(R.id.chat_menu_participants).setVisible(mRecord.isGroup());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.chat_menu_participants) {
            ParticipantController.startActivity(this, mRecord);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, so the media service can pick out its own image-picker result
        // and answer through onMediaManagerImageSelected.
        messaging().getMediaService().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant retries; a denial or an empty result array leaves the audio button as it
        // was.
        if (requestCode == kTagPermissionRequestAudio && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            toggleRecording();
        }
    }

    //endregion

    //region Helpers

    private VelvalinMessaging messaging() {
        return TalkApplication.getInstance().getMessagingService();
    }

    /**
     * Chats with a phone number go through the SMS service: their messages are sent as SMS and
     * take no IQs.
     */
    private boolean isSMS() {
        // Decided by suffix alone: an address ending in "@" followed by the SMS service name
        // counts as SMS.
        return mRecord.getAddress().endsWith("@" + NewMessageController.kTagSMSService);
    }

    /**
     * Typing and read IQs name only their sender, so they are sent in one-to-one chats only.
     */
    private boolean acceptsIQ() {
        return !mRecord.isGroup() && !isSMS();
    }

    private boolean isForThisChat(MessageItem message) {
        // Case-insensitive, so an address that differs from this chat's only in letter case still
        // matches.
        return mRecord.getAddress().equalsIgnoreCase(message.getAddress());
    }

    private boolean isIncoming(MessageItem message) {
        // Any type other than outgoing, whatever its value, is shown as incoming.
        return message.getType() != MessageItem.kTagMessageTypeOutgoing;
    }

    /**
     * Maps a row given to ChatCell.setRow, a global adapter position, back to its message.
     */
    private MessageItem itemAt(int row) {
        // The adapter turns the global position into a pair of section and row within that
        // section, the same pair mSections is indexed by.
        int[] position = mAdapter.computeRelativePosition(row);
        return mSections.get(position[0]).get(position[1]);
    }

    /**
     * Rebuilds everything from storage on each call. For example, two messages on one day and one
     * on the next give two entries in mDays and sections of sizes 2 and 1. The list then scrolls
     * to its last position so the newest message shows; with no messages nothing is scrolled.
     */
    private void reloadTable() {
        mDays.clear();
        mSections.clear();
        // Messages come oldest first, so a new day starts a new section.
        for (MessageItem item : messaging().fetchMessagesForAddress(mRecord.getAddress())) {
            String day = mDayFormat.format(item.getDate());
            // Only the last day is compared, which relies on the oldest-first order; a date that
            // came out of order would open a second section for a day already shown.
            if (mDays.isEmpty() || !mDays.get(mDays.size() - 1).equals(day)) {
                mDays.add(day);
                mSections.add(new ArrayList<MessageItem>());
            }
            mSections.get(mSections.size() - 1).add(item);
        }
        mAdapter.notifyDataSetChanged();
        if (mAdapter.getItemCount() > 0) {
            mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
        }
    }

    /**
     * Clears the unread count of this chat and tells the far end its messages were read.
     */
    private void markAsRead() {
        // With nothing unread, neither the count is touched nor a read IQ sent, so resuming a read
        // chat costs no traffic.
        if (messaging().fetchMessageUnreadCountForAddress(mRecord.getAddress()) > 0) {
            messaging().clearMessageUnreadCountForAddress(mRecord.getAddress());
            if (acceptsIQ()) {
                messaging().updateMessageStatusFor(mRecord.getAddress(), MessageItem.kTagMessageStatusRead);
            }
        }
    }

    /**
     * Repeated keystrokes while text is present send nothing, because only a change from mIsTyping
     * sends an IQ. In group and SMS chats the flag still changes but no IQ goes out.
     */
    private void setTyping(boolean typing) {
        if (typing != mIsTyping) {
            mIsTyping = typing;
            if (acceptsIQ()) {
                messaging().updateTypingStatusFor(mRecord.getAddress(),
                        typing ? IQItem.kTagIQStatus_typing : IQItem.kTagIQStatus_donetyping);
            }
        }
    }

    private void sendText() {
        // Trimming first means input made only of whitespace counts as empty and is dropped
        // without clearing the field.
        String text = mMessageField.getText().toString().trim();
        if (StrUtils.isNullOrEmpty(text)) {
            return;
        }

        MessageItem message = new MessageItem(mRecord.getAddress(), text);
        if (isSMS()) {
            message.setMediaType(MessageItem.kTagMessageMediaTypeSMS);
        } else {
            // Only the text is encrypted; the receiver derives the key from address and message id.
            message.setEncryptMessage(true);
        }
        messaging().sendMessage(message, mRecord);
        // The list is not refreshed here; the stored message shows up once onMessageSent reloads
        // the table.
        mMessageField.setText("");
    }

    /**
     * Photos and recordings travel Base64 encoded in the message's media.
     */
    private void sendMedia(int mediaType, byte[] data) {
        // Media messages carry empty text; NO_WRAP keeps the Base64 string on one line without
        // line breaks.
        MessageItem message = new MessageItem(mRecord.getAddress(), "");
        message.setMediaType(mediaType);
        message.setMedia(Base64.encodeToString(data, Base64.NO_WRAP));
        messaging().sendMessage(message, mRecord);
    }

    /**
     * Three cases: while recording, a tap stops it; without microphone permission, it asks and
     * waits for onRequestPermissionsResult; otherwise it starts recording with this screen as the
     * listener for the recording callbacks.
     */
    private void toggleRecording() {
        SoundService sound = messaging().getSoundService();
        if (sound.isRecording()) {
            // Stopping hands the recording to onRecordingReady, which sends it.
            sound.stopRecording();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, kTagPermissionRequestAudio);
        } else {
            sound.startRecording(this);
        }
    }

    /**
     * The button's tag is the one place a cell's audio state is kept, read back by playAudioAtRow
     * and mProgressTask. Only the stopped state rewinds the seek bar, so a paused cell keeps its
     * position.
     */
    private void setAudioState(ChatCell cell, int state) {
        cell.playButton.setTag(state);
        cell.playButton.setImageResource(state == ChatCell.AUDIO_PLAYING ? R.drawable.icon_voicemail_pause : R.drawable.icon_voicemail_play);
        if (state == ChatCell.AUDIO_STOPPED) {
            cell.audioSeekBar.setProgress(0);
        }
    }

    /**
     * Reposts itself every 200 milliseconds while the playing cell's tag says playing. Once that
     * cell is paused, stopped or gone it stops posting, and onPlayerStarted or onPlayerPaused post
     * it again.
     */
    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            if (mPlayingCell != null && mPlayer != null && (Integer) mPlayingCell.playButton.getTag() == ChatCell.AUDIO_PLAYING) {
                mPlayingCell.audioSeekBar.setProgress(mPlayer.getCurrentPosition());
                mHandler.postDelayed(this, 200);
            }
        }
    };

    //endregion

    //region RecycleAdapterDelegate

    @Override
    public int getSectionCount() {
        // One section per day built by reloadTable.
        return mSections.size();
    }

    @Override
    public int getItemCount(int section) {
        return mSections.get(section).size();
    }

    @Override
    public int getItemViewType(int section, int row) {
        return isIncoming(mSections.get(section).get(row)) ? VIEW_TYPE_INCOMING : VIEW_TYPE_OUTGOING;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return VIEW_TYPE_HEADER;
    }

    @Override
    public boolean isSectionHeaderDisplayed(int section) {
        // Every day section shows its date header.
        return true;
    }

    @Override
    public void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
        ((ChatHeaderCell) holder).message.setText(mDays.get(section));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int row) {
        MessageItem item = mSections.get(section).get(row);
        ChatCell cell = (ChatCell) holder;
        boolean incoming = isIncoming(item);
        // Counts as failed for the failed status and for every status from invalid phone upward.
        boolean failed = item.getStatus() == MessageItem.kTagMessageStatusFailed
                || item.getStatus() >= MessageItem.kTagMessageStatusInvalidphone;

        // Sent messages show their delivery status after the time, e.g. "3:05 PM - Delivered".
        String timestamp = mTimeFormat.format(item.getDate());
        // The bounds check keeps an unknown status from indexing past STATUS_TEXT; such a message
        // shows only its time.
        if (!incoming && item.getStatus() < STATUS_TEXT.length) {
            timestamp += " - " + STATUS_TEXT[item.getStatus()];
        }

        cell.setDelegate(this);
        // The global position is stored so that the cell's delegate calls can hand it back to
        // itemAt.
        cell.setRow(mAdapter.computeGlobalPosition(section, row));
        cell.setBackground(incoming ? R.drawable.chat_bubble_incoming : R.drawable.chat_bubble_outgoing);
        // Cells are recycled, so whatever the previous message showed is hidden before one kind of
        // content is shown.
        cell.hideEverything();
        cell.showAvatar(incoming);
        if (incoming) {
            cell.avatarView.setTitleName(MessagingUtils.getDisplayNameForAddress(MessagingUtils.parseAddress(item.getSender())).getName());
        }

        if (item.getMediaType() == MessageItem.kTagMessageMediaTypePhoto) {
            cell.setImageCell(messaging().getMediaService().getFromInternalStorage(item.getUri()), timestamp, failed, incoming);
        } else if (item.getMediaType() == MessageItem.kTagMessageMediaTypeAudio
                || item.getMediaType() == MessageItem.kTagMessageMediaTypeTranslationAudio) {
            cell.setAudioCell(messaging().getSoundService().getDurationFromPath(item.getUri()), timestamp, failed, incoming);
            // Every audio cell binds as stopped, including after a reload.
            setAudioState(cell, ChatCell.AUDIO_STOPPED);
        } else {
            cell.setTextCell(item.getMessageText(), timestamp, failed, incoming);
        }
    }

    @Override
    public void onHeaderClicked(int section) {
    }

    @Override
    public void onItemClicked(int section, int row) {
    }

    @Override
    public void onItemLongClicked(int section, int row) {
    }

    //endregion

    //region ChatCellDelegate

    @Override
    public void playAudioAtRow(ChatCell cell, int row) {
        // A tap on the cell that already started playback toggles pause, calling pausePlayer(true)
        // while playing and pausePlayer(false) while paused. A tap on any other cell, or on this
        // one once stopped, makes it mPlayingCell and starts its file.
        int state = (Integer) cell.playButton.getTag();
        if (cell == mPlayingCell && state != ChatCell.AUDIO_STOPPED) {
            messaging().getSoundService().pausePlayer(state == ChatCell.AUDIO_PLAYING);
        } else {
            // startPlayer stops the recording playing before and reports it through
            // onPlayerStopped, by then for the new cell, so the old one is reset here.
            if (mPlayingCell != null) {
                setAudioState(mPlayingCell, ChatCell.AUDIO_STOPPED);
            }
            mPlayingCell = cell;
            messaging().getSoundService().startPlayer(itemAt(row).getUri(), this);
        }
    }

    @Override
    public void showImageAtRow(int row) {
        // Loads the full bitmap from internal storage for the message's uri; adjustViewBounds
        // keeps the image's aspect ratio inside the dialog.
        ImageView imageView = new ImageView(this);
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(messaging().getMediaService().getFromInternalStorage(itemAt(row).getUri()));
        new AlertDialog.Builder(this).setView(imageView).setPositiveButton("Close", null).show();
    }

    @Override
    public void openContactDetails(int row) {
        // The sender is parsed and looked up as a phone number; when no contact matches, the tap
        // does nothing.
        Contact contact = ContactService.getInstance().loadContactWithPhone(MessagingUtils.parseAddress(itemAt(row).getSender()));
        if (contact != null) {
            startActivity(new Intent(this, ContactDetailController.class).putExtra(ContactDetailController.kTagContact_id, contact.getId()));
        }
    }

    //endregion

    //region MessagingDelegate (called on the broker's threads)

    @Override
    public void onMessageSent(final MessageItem message) {
        // Messages for other addresses are ignored; the reload is moved to the UI thread because
        // the lists and adapter are changed there.
        if (isForThisChat(message)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadTable();
                }
            });
        }
    }

    @Override
    public void onMessageReceived(final MessageItem message) {
        if (isForThisChat(message)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A new message from the far end also ends its typing indicator.
                    mTypingView.setVisibility(View.GONE);
                    // Read at once only while the chat is on screen.
                    if (mRecord.getAddress().equalsIgnoreCase(TalkApplication.getInstance().getMessageCurrentAddress())) {
                        markAsRead();
                    }
                    reloadTable();
                }
            });
        }
    }

    @Override
    public void onMessageSentFailed(MessageItem message, String error) {
        // A failed send is shown like a sent one: the table reloads and the bubble takes its
        // stored status, marked failed when that status says so.
        onMessageSent(message);
    }

    @Override
    public void onIQReceived(final IQItem iq) {
        // Unlike the message callbacks, every IQ is handled here without an address filter.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Typing IQs only toggle the indicator, and only in a one-to-one chat when the
                // sender matches this address; every other IQ reloads the table.
                if (iq.getType() == IQItem.kTagIQType_typingstatuschange) {
                    if (acceptsIQ() && MessagingUtils.compareEqualAddresses(iq.getSender(), mRecord.getAddress())) {
                        mTypingView.setVisibility(iq.getStatus() == IQItem.kTagIQStatus_typing ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // Status IQs have already updated the stored messages.
                    reloadTable();
                }
            }
        });
    }

    //endregion

    //region Sound and media listeners

    @Override
    public void onRecordingStarted(SoundService ss) {
        // While recording the button shows a checkmark, since the next tap stops and sends.
        mAudioButton.setImageResource(R.drawable.checkmark_64);
    }

    @Override
    public void onRecordingStopped(SoundService ss) {
        mAudioButton.setImageResource(R.drawable.icon_incall_mute_gray);
    }

    @Override
    public void onRecordingCanceled(SoundService ss) {
    }

    @Override
    public void onRecordingFailed(SoundService ss, String message) {
        mAudioButton.setImageResource(R.drawable.icon_incall_mute_gray);
        showOkDialog("Oops...", message);
    }

    /**
     * Reached after stopRecording; null data means the recording could not be read, so nothing is
     * sent.
     */
    @Override
    public void onRecordingReady(SoundService ss, byte[] audiodata) {
        if (audiodata == null) {
            showOkDialog("Oops...", "Unable to read the recording.");
            return;
        }
        sendMedia(MessageItem.kTagMessageMediaTypeAudio, audiodata);
    }

    @Override
    public void onPlayerStarted(SoundService ss, MediaPlayer mp) {
        // The player is kept for mProgressTask. The seek bar's maximum is set to the duration, so
        // the player's position can be passed straight to the bar.
        mPlayer = mp;
        if (mPlayingCell != null) {
            mPlayingCell.audioSeekBar.setMax(mp.getDuration());
            setAudioState(mPlayingCell, ChatCell.AUDIO_PLAYING);
            mHandler.post(mProgressTask);
        }
    }

    @Override
    public void onPlayerPaused(SoundService ss, boolean paused) {
        if (mPlayingCell != null) {
            setAudioState(mPlayingCell, paused ? ChatCell.AUDIO_PAUSED : ChatCell.AUDIO_PLAYING);
            // Posting again restarts updates after a resume; after a pause the task finds the
            // paused state and stops on its first run.
            mHandler.post(mProgressTask);
        }
    }

    /**
     * Reached both when a recording ends and when startPlayer replaces one, which is why
     * playAudioAtRow resets the old cell itself.
     */
    @Override
    public void onPlayerStopped(SoundService ss) {
        if (mPlayingCell != null) {
            setAudioState(mPlayingCell, ChatCell.AUDIO_STOPPED);
        }
    }

    @Override
    public void onPlayerFailed(SoundService ss, String message) {
        showOkDialog("Oops...", message);
    }

    @Override
    public void onMediaManagerImageSelected(boolean ok, byte[] data, Uri uri) {
        // A false ok and a null data array show the same message.
        if (ok && data != null) {
            sendMedia(MessageItem.kTagMessageMediaTypePhoto, data);
        } else {
            showOkDialog("Oops...", "Unable to read the selected photo.");
        }
    }

    //endregion
}
