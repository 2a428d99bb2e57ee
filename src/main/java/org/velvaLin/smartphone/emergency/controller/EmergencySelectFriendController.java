/*
 * Shows FriendsController as the whole screen and, once handleSelection is called with a friend,
 * returns that friend's name and account to the caller and closes. The caller,
 * EmergencyListController, reads them under the two extra keys below.
 */
package org.velvaLin.smartphone.emergency.controller;

import android.content.Intent;
import android.os.Bundle;

import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.controller.FriendsController;
import org.velvaLin.smartphone.common.model.FriendItem;

/**
 * Hosts the friends list for a result: the friend tapped there is handed back to the caller as
 * name and account extras.
 */
public class EmergencySelectFriendController extends BaseController {

    /**
     * Extra keys that EmergencyListController reads back from the result.
     */
    public static final String kTagSelectedName = "kTagSelectedName";
    public static final String kTagSelectedAccount = "kTagSelectedAccount";

    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment fills the activity's content view, so no layout of its own is set.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new FriendsController())
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    public void handleSelection(FriendItem item) {
        Intent intent = new Intent();
        intent.putExtra(kTagSelectedName, item.getName());
        intent.putExtra(kTagSelectedAccount, item.getAccount());
        // RESULT_OK with both extras delivers the pick to the caller's mSelectFriend callback.
        setResult(RESULT_OK, intent);
        finish();
    }
}
