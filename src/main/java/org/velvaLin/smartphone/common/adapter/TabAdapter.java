/*
 * Builds the five pages of a fragment pager: friends, messaging, dialer, history and a "more"
 * menu, each a PageItem holding its localized title, its tab constant and a new controller
 * instance. PagerAdapter calls getPageItems() from its own constructor and keeps the list, so the
 * pages are created once per adapter. Titles come from the application instance's resources, since
 * mContext is not set through the one-argument constructor used here.
 */
package org.velvaLin.smartphone.common.adapter;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.controller.FriendsController;
import org.velvaLin.smartphone.common.controller.SlideMenuController;
import org.velvaLin.smartphone.common.model.PageItem;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.messaging.controller.MessageController;
import org.velvaLin.smartphone.voip.controller.DialerController;
import org.velvaLin.smartphone.voip.controller.HistoryController;

/**
 * The slideover general pager adapter
 *
 */
public class TabAdapter extends PagerAdapter {

    /**
     * Items are added in constant order, so each constant also equals the pager position at which
     * getItem() and getPageTitle() find that page.
     */
    public static final int TAB_FRIENDS = 0;
    public static final int TAB_MESSAGING = 1;
    public static final int TAB_DIALER = 2;
    public static final int TAB_HISTORY = 3;
    public static final int TAB_MORE = 4;

    /**
     * The parent constructor runs getPageItems() before this body, so instance fields of
     * TabAdapter would not be set yet there; only the static constants are safe to use.
     */
    public TabAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    protected List<PageItem> getPageItems() {

        // A new list and new controllers are built on each call; the parent stores the list from
        // its constructor call.
        List<PageItem> pageItems = new ArrayList<PageItem>();

        Logger.log("Will build the pager (TABs) for VoIP");

        PageItem item = new PageItem(TalkApplication.getInstance().getResources().getString(R.string.string_tab_teams), TAB_FRIENDS, new FriendsController());
        pageItems.add(item);

        item = new PageItem(TalkApplication.getInstance().getResources().getString(R.string.string_tab_messaging), TAB_MESSAGING, new MessageController());
        pageItems.add(item);

        item = new PageItem(TalkApplication.getInstance().getResources().getString(R.string.string_tab_dialer), TAB_DIALER, new DialerController());
        pageItems.add(item);

        item = new PageItem(TalkApplication.getInstance().getResources().getString(R.string.string_tab_history), TAB_HISTORY, new HistoryController());
        pageItems.add(item);

        item = new PageItem(TalkApplication.getInstance().getResources().getString(R.string.string_tab_more), TAB_MORE, new SlideMenuController());
        pageItems.add(item);

        return pageItems;
    }
}
