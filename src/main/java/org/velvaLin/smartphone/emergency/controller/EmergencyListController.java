/*
 * Shows the user's emergency contacts and lets the user add and remove them through
 * EmergencyService. Each request this screen starts first makes it the service's delegate, so the
 * replies come back to the callbacks at the bottom. Those callbacks are posted to the UI thread.
 * Adding, removing and resuming all end in fetchEmergencyContacts, whose result replaces mItems
 * and redraws the list. A phone number is added only after the server confirms which account's
 * device it belongs to. A friend picked in EmergencySelectFriendController is saved with the name
 * and account it returns.
 */
package org.velvaLin.smartphone.emergency.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.delegate.RecycleAdapterDelegate;
import org.velvaLin.smartphone.common.service.FriendsService;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.emergency.controller.cell.EmergencyListCell;
import org.velvaLin.smartphone.emergency.controller.cell.EmergencyListEmptyCell;
import org.velvaLin.smartphone.emergency.controller.cell.EmergencyListHeaderCell;
import org.velvaLin.smartphone.emergency.model.EmergencyItem;
import org.velvaLin.smartphone.emergency.service.EmergencyService;
import org.velvaLin.smartphone.emergency.service.EmergencyServiceDelegate;

/**
 * The user's emergency contacts in two sections: section 0 is the snooze header and section 1
 * holds one row per contact, or the empty row. Contacts are added from the friends list or by a
 * phone number the server knows, and removed by tapping their row.
 */
public class EmergencyListController extends BaseController implements RecycleAdapterDelegate, EmergencyServiceDelegate {

    /**
     * Each view type is tied to a cell class and layout in init; getItemViewType picks one per
     * row.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_CELL = 1;
    private static final int VIEW_TYPE_EMPTY = 2;

    private RecycleAdapter mAdapter;
    private EditText mPhone;
    /**
     * Replaced wholesale by each fetch result; it starts empty, so the empty row shows until the
     * first fetch returns.
     */
    private List<EmergencyItem> mItems = new ArrayList<>();

    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        RecyclerView recyclerView = findViewById(R.id.emergency_list_controller_recycleview);
        mAdapter = new RecycleAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        mAdapter.registerViewHolderLayout(VIEW_TYPE_HEADER, EmergencyListHeaderCell.class, R.layout.emergency_list_header_cell);
        mAdapter.registerViewHolderLayout(VIEW_TYPE_CELL, EmergencyListCell.class, R.layout.emergency_list_cell);
        mAdapter.registerViewHolderLayout(VIEW_TYPE_EMPTY, EmergencyListEmptyCell.class, R.layout.emergency_list_empty_cell);

        mPhone = findViewById(R.id.emergency_list_controller_phone);

        findViewById(R.id.emergency_list_controller_add_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked friend comes back through mSelectFriend.
                mSelectFriend.launch(new Intent(EmergencyListController.this, EmergencySelectFriendController.class));
            }
        });

        findViewById(R.id.emergency_list_controller_add_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are trimmed; a blank field gets an error mark and no request
                // is sent.
                String phone = mPhone.getText().toString().trim();
                if (StrUtils.isNullOrEmpty(phone)) {
                    mPhone.setError("Required");
                    return;
                }
                // The number becomes a contact only once the server knows whose device it is.
                EmergencyService.getInstance().setDelegate(EmergencyListController.this);
                // The answer arrives in onEmergencyServiceRequestDidFinishedValidatingDID.
                EmergencyService.getInstance().validatePhone(phone);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergency_list_controller);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers on every resume, so the list is fetched again after returning from the
        // picker or any other screen.
        EmergencyService.getInstance().setDelegate(this);
        EmergencyService.getInstance().fetchEmergencyContacts();
    }

    /**
     * Handles the friend picked in EmergencySelectFriendController
     */
    ActivityResultLauncher<Intent> mSelectFriend = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled pick, or one without data, changes nothing.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Intent data = result.getData();
                        EmergencyService.getInstance().setDelegate(EmergencyListController.this);
                        // Saved with the friend's name and account, without the validation step
                        // used for typed numbers.
                        EmergencyService.getInstance().saveEmergency(
                                data.getStringExtra(EmergencySelectFriendController.kTagSelectedName),
                                data.getStringExtra(EmergencySelectFriendController.kTagSelectedAccount));
                    }
                }
            });

    /**
     * RecyclerView Methods
     */
    @Override
    public int getSectionCount() {
        // Section 0 holds the snooze header row; section 1 holds the contacts.
        return 2;
    }

    @Override
    public int getItemCount(int section) {
        // With no contacts, section 1 still has one row for the empty cell; with three contacts it
        // has three rows.
        if (section == 0 || mItems.isEmpty()) return 1;
        return mItems.size();
    }

    @Override
    public int getItemViewType(int section, int row) {
        if (section == 0) return VIEW_TYPE_HEADER;
        return mItems.isEmpty() ? VIEW_TYPE_EMPTY : VIEW_TYPE_CELL;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return VIEW_TYPE_HEADER;
    }

    @Override
    public boolean isSectionHeaderDisplayed(int section) {
        // No separate section headers are drawn; the header is the single row of section 0.
        return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int row) {
        // The holder class, chosen by the view type, decides how the row is filled.
        if (holder instanceof EmergencyListHeaderCell) {
            ((EmergencyListHeaderCell) holder).update();
        } else if (holder instanceof EmergencyListCell) {
            EmergencyListCell cell = (EmergencyListCell) holder;
            // Only section 1 uses the cell view type, so row indexes mItems directly.
            EmergencyItem item = mItems.get(row);
            cell.name.setText(item.getName());
            cell.phone.setText(item.getContactTn());
            // The icon marks contacts who are also on the friends list.
            cell.showFriendsIcon(item.getContactDevice() != null && FriendsService.getInstance().fetch(item.getContactDevice()) != null);
        }
    }

    @Override
    public void onHeaderClicked(int section) {

    }

    @Override
    public void onItemClicked(int section, int row) {
        // Taps on the header row or the empty row are ignored.
        if (section != 1 || mItems.isEmpty()) return;
        final EmergencyItem item = mItems.get(row);
        // Removal runs only when the user confirms; Cancel has no listener and just closes the
        // dialog.
        new AlertController(this).show(true, "Remove contact",
                String.format("Remove %s from your emergency contacts?", item.getName()),
                "Remove", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EmergencyService.getInstance().setDelegate(EmergencyListController.this);
                        EmergencyService.getInstance().remove(item);
                    }
                }, "Cancel", null);
    }

    @Override
    public void onItemLongClicked(int section, int row) {

    }

    /**
     * EmergencyServiceDelegate Methods
     */
    @Override
    public void onEmergencyServiceRequestDidFailWithError(final String errorMessage, final boolean showAlert) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When showAlert is false the failure passes silently, although the progress
                // indicator is still handled by the other callbacks.
                if (showAlert) showOkDialog("Oops...", errorMessage);
            }
        });
    }

    @Override
    public void onEmergencyServiceRequestDidStart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);
            }
        });
    }

    @Override
    public void onEmergencyServiceRequestDidFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
            }
        });
    }

    @Override
    public void onEmergencyServiceRequestDidFinishedValidatingDID(final boolean result, final String phoneNumber, final String contactDevice) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On a match the field is cleared and the contact saved with the phone number as
                // its name and the owning device as its account.
                if (result) {
                    Logger.log("The number %s belongs to %s, will add it", phoneNumber, contactDevice);
                    mPhone.setText("");
                    EmergencyService.getInstance().saveEmergency(phoneNumber, contactDevice);
                } else {
                    showOkDialog("Oops...", "This number does not belong to any account. Only numbers of our users can be emergency contacts.");
                }
            }
        });
    }

    @Override
    public void onEmergencyServiceSuccessfullyAddedAContact(final EmergencyItem contact, final boolean itemExists) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A duplicate only gets a dialog; a new contact triggers a refetch, so the list
                // shows it.
                if (itemExists) {
                    showOkDialog("Already added", String.format("%s is already one of your emergency contacts.", contact.getName()));
                } else {
                    EmergencyService.getInstance().fetchEmergencyContacts();
                }
            }
        });
    }

    @Override
    public void onEmergencyServiceSuccessfullyFetchContacts(final List<EmergencyItem> contacts) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is swapped for the server's and the whole adapter redrawn.
                mItems = contacts;
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onEmergencyServiceSuccessfullyRemoveItem() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is refetched rather than the removed row being dropped locally.
                EmergencyService.getInstance().fetchEmergencyContacts();
            }
        });
    }
}
