/*
 * Lists every conversation stored by the messaging service in one section, one row per record. The
 * whole list is refetched on resume and after each sent, received or failed message; broker
 * callbacks switch to the UI thread first. Each row queries its latest message and unread count
 * when it is bound, so no counts are cached. With no records a single empty row replaces the list,
 * and taps on it are ignored. The screen registers as a messaging delegate when its view is
 * created and removes itself when the view is destroyed.
 */
package org.velvaLin.smartphone.messaging.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvalix.velvalin.messaging.mqsdk.app.VelvalinMessaging;
import com.alvalix.velvalin.messaging.mqsdk.delegate.MessagingDelegate;
import com.alvalix.velvalin.messaging.mqsdk.model.IQItem;
import com.alvalix.velvalin.messaging.mqsdk.model.MessageItem;
import com.alvalix.velvalin.messaging.mqsdk.model.RecordItem;

import java.util.ArrayList;
import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.base.BaseRecycleFragment;
import org.velvaLin.smartphone.common.controller.cell.EmptyCell;
import org.velvaLin.smartphone.common.formatter.Formatter;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.messaging.controller.cell.MessageCell;
import org.velvaLin.smartphone.messaging.utils.MessagingUtils;

/**
 * Messaging tab: one row per conversation with its latest message and unread count, newest
 * conversation first. Tapping a row opens the chat; the menu starts a new message.
 */
public class MessageController extends BaseRecycleFragment implements MessagingDelegate {

    private static final int VIEW_TYPE_EMPTY = 0;
    private static final int VIEW_TYPE_CELL = 1;

    /**
     * Set in onCreateView before init runs, because init looks up the recycler view inside it.
     */
    private View mRootView;
    /**
     * Replaced as a whole on each reload, never edited in place; the adapter reads it through the
     * delegate methods.
     */
    private List<RecordItem> mItems = new ArrayList<>();

    @Override
    protected void init() {
        mRecyclerView = mRootView.findViewById(R.id.message_controller_recycleview);
        mAdapter = new RecycleAdapter<>(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.registerViewHolderLayout(VIEW_TYPE_EMPTY, EmptyCell.class, R.layout.empty_cell);
        mAdapter.registerViewHolderLayout(VIEW_TYPE_CELL, MessageCell.class, R.layout.message_cell);

        // Messages come in on the broker's threads; the list reloads on each one.
        VelvalinMessaging.addMessagingDelegate(this);
    }

    private void reloadTable() {
        // Only the record list is cached; the latest message and unread count of each row are
        // fetched again when the row is bound.
        mItems = TalkApplication.getInstance().getMessagingService().fetchRecords();
        mAdapter.notifyDataSetChanged();
    }

    private void reloadTableOnUiThread() {
        // The fragment may already be detached when a broker callback arrives.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadTable();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.message_controller, container, false);
        // Without this the fragment's onCreateOptionsMenu is never called and the new-message item
        // does not appear.
        setHasOptionsMenu(true);
        init();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unread counts change while a chat is open on top of this tab.
        reloadTable();
    }

    @Override
    public void onDestroyView() {
        // Removed with the view it updates, so broker callbacks stop once the view is gone.
        VelvalinMessaging.removeMessagingDelegate(this);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.message_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.message_menu_new) {
            startActivity(new Intent(getActivity(), NewMessageController.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //region RecycleAdapterDelegate

    @Override
    public int getSectionCount() {
        return 1;
    }

    /**
     * This count and getItemViewType rest on the same emptiness test and must agree: with no
     * records there is one row of the empty type; with three records there are three rows of the
     * cell type.
     */
    @Override
    public int getItemCount(int section) {
        // Without conversations a single empty row is shown.
        return mItems.isEmpty() ? 1 : mItems.size();
    }

    @Override
    public int getItemViewType(int section, int row) {
        return mItems.isEmpty() ? VIEW_TYPE_EMPTY : VIEW_TYPE_CELL;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        // Unused, since isSectionHeaderDisplayed is false.
        return 0;
    }

    @Override
    public boolean isSectionHeaderDisplayed(int section) {
        return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int row) {
        if (mItems.isEmpty()) {
            EmptyCell cell = (EmptyCell) holder;
            cell.mTitle.setText("There are no messages");
            cell.setSubtitle("Tap the new message button to start a conversation", true);
            return;
        }

        RecordItem record = mItems.get(row);
        MessageCell cell = (MessageCell) holder;
        VelvalinMessaging messaging = TalkApplication.getInstance().getMessagingService();

        String name = MessagingUtils.getDisplayNameForRecordGroup(record).getName();
        cell.titleTextView.setText(name);
        cell.avatarView.setTitleName(name);

        // Only the first element of the returned list is used; an empty list leaves the preview
        // blank and the info text empty.
        List<MessageItem> latest = messaging.fetchLatestMessageForAddress(record.getAddress());
        String info = "";
        if (!latest.isEmpty()) {
            MessageItem message = latest.get(0);
            cell.messageTextView.setText(previewText(message));
            info = Formatter.formatDisplayDate(message.getDate());
        } else {
            cell.messageTextView.setText("");
        }

        int unread = messaging.fetchMessageUnreadCountForAddress(record.getAddress());
        if (unread > 0) {
            // With 2 unread the info reads as the formatted date followed by " (2 unread)";
            // without a latest message the date part is empty, so the text starts with a space.
            info = String.format("%s (%d unread)", info, unread);
        }
        cell.messageInfoTextView.setText(info);
    }

    /**
     * Photos and recordings have no text of their own, so the row names the media instead.
     */
    private String previewText(MessageItem message) {
        if (message.getMediaType() == MessageItem.kTagMessageMediaTypePhoto) {
            return "Photo";
        } else if (message.getMediaType() == MessageItem.kTagMessageMediaTypeAudio) {
            return "Audio message";
        }
        // Media types other than photo and audio, translation audio among them, show their message
        // text.
        return message.getMessageText();
    }

    @Override
    public void onItemClicked(int section, int row) {
        // Guards the empty row, which has no record to open.
        if (!mItems.isEmpty()) {
            ChatController.startActivity(getActivity(), mItems.get(row));
        }
    }

    @Override
    public void onHeaderClicked(int section) {
    }

    @Override
    public void onItemLongClicked(int section, int row) {
    }

    //endregion

    //region MessagingDelegate

    @Override
    public void onMessageSent(MessageItem message) {
        // All three message callbacks reload the list whatever the address, since any message can
        // change a row's preview, order or unread count.
        reloadTableOnUiThread();
    }

    @Override
    public void onMessageReceived(MessageItem message) {
        reloadTableOnUiThread();
    }

    @Override
    public void onMessageSentFailed(MessageItem message, String error) {
        reloadTableOnUiThread();
    }

    /**
     * IQs leave the list as it is; it refreshes only on messages and on resume.
     */
    @Override
    public void onIQReceived(IQItem iq) {
    }

    //endregion
}
