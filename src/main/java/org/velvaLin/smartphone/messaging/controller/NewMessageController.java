/*
 * Fills mItems once in init, from the friends first and then from every phone number of each
 * loaded contact, so one contact with two numbers gives two rows. Taps on section 1 toggle
 * addresses in mSelected, and the delegate methods draw each row from mItems and its selection
 * state. The scan and dialer screens answer through onActivityResult. Every path ends in openChat,
 * which starts the chat and closes this screen. Typed and contact numbers both become addresses
 * through formatNumberForSMS and addressForNumber.
 */
package org.velvaLin.smartphone.messaging.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvalix.velvalin.messaging.mqsdk.account.MessagingAccount;
import com.alvalix.velvalin.messaging.mqsdk.model.QRItem;
import com.alvalix.velvalin.messaging.mqsdk.model.RecordItem;
import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.controller.ScanController;
import org.velvaLin.smartphone.common.delegate.RecycleAdapterDelegate;
import org.velvaLin.smartphone.common.formatter.Formatter;
import org.velvaLin.smartphone.common.model.FriendItem;
import org.velvaLin.smartphone.common.service.ContactService;
import org.velvaLin.smartphone.common.service.FriendsService;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.messaging.controller.cell.NewMessageCell;
import org.velvaLin.smartphone.messaging.controller.cell.NewMessageScanCell;
import org.velvaLin.smartphone.messaging.utils.MessagingUtils;
import org.velvaLin.smartphone.voip.controller.DialerController;

/**
 * Starts a conversation: section 0 is the QR scan row, section 1 lists the friends and every phone
 * number of the device contacts. Tapped rows are selected and "Done" opens the chat, a group chat
 * when more than one is selected. A scanned QR code or a typed number opens its chat at once.
 */
public class NewMessageController extends BaseController implements RecycleAdapterDelegate {

    /**
     * Service of the SMS gateway: a chat with a phone number has the address "<number>@" this.
     */
    public static final String kTagSMSService = "sys.velvalin.com";

    /**
     * Request codes that tell onActivityResult which screen is answering; they must differ from
     * each other.
     */
    private static final int kTagRequestScan = 400;
    private static final int kTagRequestDialer = 401;

    /**
     * View types registered with their layouts in init; section 0 uses the scan type and section 1
     * the cell type.
     */
    private static final int VIEW_TYPE_SCAN = 0;
    private static final int VIEW_TYPE_CELL = 1;

    protected RecyclerView mRecyclerView;
    protected RecycleAdapter mAdapter;

    /**
     * Row r of section 1 is mItems.get(r); the list is never changed after init.
     */
    private final List<RecordItem> mItems = new ArrayList<>();
    /**
     * Holds addresses, not row indexes, so rows that share an address are selected together. Tap
     * order is kept and becomes the member order of a group.
     */
    private final List<String> mSelected = new ArrayList<>();

    @Override
    protected void init() {
        // Needs the content view set first, so onCreate calls setContentView before init.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRecyclerView = findViewById(R.id.new_message_controller_recycleview);
        // The adapter asks this controller, as its delegate, for sections, rows and bindings.
        mAdapter = new RecycleAdapter<>(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        // Both view types must be registered before the first bind, or the adapter has no layout
        // for them.
        mAdapter.registerViewHolderLayout(VIEW_TYPE_SCAN, NewMessageScanCell.class, R.layout.new_message_scan_cell);
        mAdapter.registerViewHolderLayout(VIEW_TYPE_CELL, NewMessageCell.class, R.layout.new_message_cell);

        for (FriendItem friend : FriendsService.getInstance().fetchAll()) {
            mItems.add(new RecordItem(friend.getName(), friend.getAccount()));
        }
        // Contacts are loaded in the background at start; until then only friends are listed.
        List<Contact> contacts = ContactService.getInstance().getContacts();
        if (contacts != null) {
            for (Contact contact : contacts) {
                for (PhoneNumber number : contact.getPhoneNumbers()) {
                    // A contact number "(555) 123-0101" becomes "15551230101@" + kTagSMSService; a
                    // short extension keeps its digits alone.
                    mItems.add(new RecordItem(contact.getDisplayName(), addressForNumber(number.getNumber())));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_message_controller);
        // init runs after setContentView because it looks up the recycler view in that layout.
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_message_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.new_message_menu_dialer) {
            // The dialer in input mode returns the typed number under DialerController.kTagNumber.
            startActivityForResult(new Intent(this, NewMessageDialerController.class), kTagRequestDialer);
            return true;
        } else if (item.getItemId() == R.id.new_message_menu_done) {
            openSelectedChat();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen or a missing intent leaves this screen open with nothing changed.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        if (requestCode == kTagRequestScan) {
            try {
                // Any exception while reading the scanned text as a QR item ends in the dialog,
                // and the screen stays open.
                QRItem item = new QRItem(data.getStringExtra(ScanController.kTagScannedResult));
                openChat(new RecordItem(item.getAccount()));
            } catch (Exception e) {
                showOkDialog("Oops...", "Unable to read QR code.");
            }
        } else if (requestCode == kTagRequestDialer) {
            String number = data.getStringExtra(DialerController.kTagNumber);
            // A null or empty typed number is ignored and the screen stays open.
            if (!StrUtils.isNullOrEmpty(number)) {
                openChat(new RecordItem(addressForNumber(number)));
            }
        }
    }

    /**
     * Digits only, a 10-digit North American number with its leading "1": "(555) 123-0101" gives
     * "15551230101".
     */
    public static String formatNumberForSMS(String number) {
        // Drops every non-digit, so "(555) 123-0101" gives "5551230101" before the length check.
        String digits = number.replaceAll("[^\\d]", "");
        // Only exactly 10 digits gains the "1"; "555-0101" stays "5550101".
        return digits.length() == 10 ? "1" + digits : digits;
    }

    /**
     * A phone number (11 digits from "1", or international from "011") is texted through the SMS
     * service; a shorter number is an account name, such as a friend's extension.
     */
    private static String addressForNumber(String number) {
        String formatted = formatNumberForSMS(number);
        // "15551230101" and "01144..." go through the SMS service; "101" has 3 digits and stays a
        // bare account name.
        if ((formatted.length() == 11 && formatted.startsWith("1")) || formatted.startsWith("011")) {
            return formatted + "@" + kTagSMSService;
        }
        return formatted;
    }

    /**
     * One selected address opens its chat; several open a group chat that includes us, as the
     * group address lists every member.
     */
    private void openSelectedChat() {
        // With nothing selected, Done does nothing and the screen stays open.
        if (mSelected.isEmpty()) {
            return;
        }
        if (mSelected.size() == 1) {
            openChat(new RecordItem(mSelected.get(0)));
        } else {
            // Copied so our own name is not added to mSelected.
            List<String> members = new ArrayList<>(mSelected);
            // Our full username goes last, after the members in tap order.
            members.add(MessagingAccount.getInstance().getFullUsername());
            openChat(new RecordItem(members));
        }
    }

    private void openChat(RecordItem record) {
        ChatController.startActivity(this, record);
        // Finishing means Back from the chat does not return to this picker.
        finish();
    }

    //region RecycleAdapterDelegate

    @Override
    public int getSectionCount() {
        return 2;
    }

    @Override
    public int getItemCount(int section) {
        // Section 0 always has exactly one row, the scan row.
        return section == 0 ? 1 : mItems.size();
    }

    @Override
    public int getItemViewType(int section, int row) {
        return section == 0 ? VIEW_TYPE_SCAN : VIEW_TYPE_CELL;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        // Headers are never shown, so this type is never used.
        return 0;
    }

    @Override
    public boolean isSectionHeaderDisplayed(int section) {
        return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int row) {
        // The scan row has fixed content and needs no data.
        if (section == 0) {
            return;
        }
        RecordItem item = mItems.get(row);
        NewMessageCell cell = (NewMessageCell) holder;
        cell.mTitle.setText(item.getName());
        cell.mNumber.setText(Formatter.formatPhoneNumber(MessagingUtils.parseAddress(item.getAddress())));
        // Selection is read from mSelected on every bind, so a recycled cell never keeps another
        // row's state.
        cell.setSelected(mSelected.contains(item.getAddress()));
    }

    @Override
    public void onItemClicked(int section, int row) {
        if (section == 0) {
            // The scanned text comes back in onActivityResult under kTagRequestScan.
            ScanController.startActivityForResult(this, "Scan the QR code of a contact to start a conversation.", kTagRequestScan);
            return;
        }
        String address = mItems.get(row).getAddress();
        // remove returns false when the address was absent, so one tap toggles it and it can never
        // be added twice.
        if (!mSelected.remove(address)) {
            mSelected.add(address);
        }
        // Only the tapped row is redrawn.
        mAdapter.notifyRowChanged(section, row);
    }

    @Override
    public void onHeaderClicked(int section) {
    }

    @Override
    public void onItemLongClicked(int section, int row) {
    }

    //endregion
}
