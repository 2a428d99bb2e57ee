/*
 * Lists every country from CountryService in a one-section recycler list, filters it by name from
 * a search view in the action bar, and returns the tapped country's name, code and prefix to the
 * calling screen as an activity result. A caller may pass a country code under
 * kTagIntentExtra_selection, and that country is then shown with a check mark. mOriginalList keeps
 * the full list while mItems holds whatever rows are currently displayed; the search listener
 * swaps mItems and notifies the adapter. The controller is also the adapter's delegate, so row
 * counts, view types and binding all come from mItems.
 */
package org.velvaLin.smartphone.common.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.SearchView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.controller.cell.CountrySelectCell;
import org.velvaLin.smartphone.common.delegate.RecycleAdapterDelegate;
import org.velvaLin.smartphone.common.model.CountryItem;
import org.velvaLin.smartphone.common.service.CountryService;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;

public class CountrySelectController extends BaseController implements RecycleAdapterDelegate {

    private boolean mIsSearching;
    /**
     * Rows currently shown: either the full list or a filtered copy; every delegate method indexes
     * into this list.
     */
    private List<CountryItem> mItems;
    /**
     * The complete list built in init; filtering always reads from it and never changes it, so
     * clearing the search can restore it.
     */
    private List<CountryItem> mOriginalList;
    /**
     * Position in mOriginalList of the preselected country, or -1 when no code was passed or none
     * matched.
     */
    private int mSelectionIndex;

    /**
     * Keys for the extras put on the result intent; the selection key is the only one read from
     * the incoming intent.
     */
    public static final String kTagIntentExtra_name = "kTagIntentExtra_name";
    public static final String kTagIntentExtra_code = "kTagIntentExtra_code";
    public static final String kTagIntentExtra_prefix = "kTagIntentExtra_prefix";
    public static final String kTagIntentExtra_selection = "kTagIntentExtra_selection";
    public static final int SELECT_REQUEST = 100;

    // Let's define the country recycle adapter
    protected RecycleAdapter mAdapter;
    protected RecyclerView mRecyclerView;

    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mRecyclerView = findViewById(R.id.country_select_controller_recycleview);
        mAdapter = new RecycleAdapter(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        // View type 0 is the only type registered, matching the 0 returned by both view type
        // methods below.
        mAdapter.registerViewHolderLayout(0, CountrySelectCell.class, R.layout.country_select_cell);

        // Let's grab the list of countries
        mItems = new ArrayList<>();
        // The three CountryService arrays are treated as parallel: entry i of names, codes and
        // prefixes describes one country, so codes and prefixes must be at least as long as names
        // or this loop throws.
        for (int i = 0; i < CountryService.countryNames().length; i++) {
            mItems.add(new CountryItem(CountryService.countryNames()[i],
                    CountryService.countryCodes()[i], CountryService.countryPrefixes()[i]));
        }

        // Both fields point at the same list for now; searchForQuery later builds a new list for
        // mItems rather than editing this one, so the full list stays intact.
        mOriginalList = mItems;

        // Let's see of the selection is set
        mSelectionIndex = -1;
        // The first entry whose code matches ignoring case wins, so a code differing only in
        // letter case still selects it; a null or empty code leaves the index at -1.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(kTagIntentExtra_selection)) {
            String code = getIntent().getExtras().getString(kTagIntentExtra_selection);
            for (int i = 0; i < mItems.size(); i++) {
                if (!StrUtils.isNullOrEmpty(code)) {
                    if (code.equalsIgnoreCase(mItems.get(i).getCode())) {
                        mSelectionIndex = i;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.country_select_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.country_select_controller_menu_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the search view's default handling;
                // filtering already happens on every change of the text.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Logger.log("Searching for %s", newText);
                // Clearing the query restores the full list rather than filtering with an empty
                // string.
                if (StrUtils.isNullOrEmpty(newText)) {
                    mIsSearching = false;
                    mItems = mOriginalList;
                } else {
                    mIsSearching = true;
                    mItems = searchForQuery(newText);
                }

                // Always update the adapter
                mAdapter.notifyDataSetChanged();
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_select_controller);

        init();
    }

    /**
     * Keeps countries whose lowercased name contains the lowercased query, in original order; a
     * query of "an" keeps both "Canada" and "France". Lowercasing with Locale.US keeps matching
     * the same whatever the device locale is. It assigns mItems itself as well as returning it, so
     * the caller's assignment stores the same list.
     */
    private List<CountryItem> searchForQuery(String query) {
        String lowerQuery = query.toLowerCase(Locale.US);
        mItems = new ArrayList<>();
        for (CountryItem item : mOriginalList) {
            if (item.getName().toLowerCase(Locale.US).contains(lowerQuery)) {
                mItems.add(item);
            }
        }

        return mItems;
    }

    @Override
    public int getSectionCount() {
        // A single section without a header, so relative positions are plain indexes into mItems.
        return 1;
    }

    @Override
    public int getItemCount(int section) {
        return mItems.size();
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return 0;
    }

    @Override
    public int getItemViewType(int section, int relativePosition) {
        return 0;
    }

    @Override
    public boolean isSectionHeaderDisplayed(int section) {
        return false;
    }

    @Override
    public void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int relativePosition) {
        // Binding is skipped while the list is empty, which happens when a search matches nothing.
        if (mItems.size() > 0) {
            CountryItem item = mItems.get(relativePosition);
            CountrySelectCell cell = (CountrySelectCell) holder;
            cell.mTitle.setText(item.getName());
            // mSelectionIndex is a position in the full list, so the row's item is looked up
            // there; a search's filtered positions differ.
            cell.showCheck(mOriginalList.indexOf(item) == mSelectionIndex);
        }
    }

    @Override
    public void onHeaderClicked(int section) {

    }

    /**
     * Returns the tapped row's country with RESULT_OK; if the list is empty the result is
     * RESULT_CANCELED. The screen closes in both cases.
     */
    @Override
    public void onItemClicked(int section, int relativePosition) {
        if (mItems.size() > 0) {
            CountryItem item = mItems.get(relativePosition);

            // Return the selected country to the caller
            Intent intent = new Intent();
            intent.putExtra(kTagIntentExtra_name, item.getName());
            intent.putExtra(kTagIntentExtra_code, item.getCode());
            intent.putExtra(kTagIntentExtra_prefix, item.getPrefix());
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }

        // And let's hide the keyboard
        dismissKeyboard();
        finish();
    }

    @Override
    public void onItemLongClicked(int section, int relativePosition) {

    }

    @Override
    public void onBackPressed() {
        dismissKeyboard();
        super.onBackPressed();
    }
}
