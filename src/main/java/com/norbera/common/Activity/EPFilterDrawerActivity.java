/*
 * Base activity for screens with an end-side filter drawer. It inflates the drawer layout, wires
 * the Done, Back and Clear controls, and fills an ExpandableListView with a FilterListAdapter over
 * the subclass's data source. Subclasses must supply getDataSource, which onCreate calls to build
 * the adapter. While the drawer is open, the keyboard is hidden and descendant focus is blocked.
 * On close, the selected secondary filter is cleared and the top-level adapter is restored. Window
 * insets pad the drawer, the button row and the header for system bars, and the title's visibility
 * decides whether the header or the button row gets the top padding.
 */
package com.norbera.common.Activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.norbera.common.Adapter.FilterListAdapter;
import com.norbera.common.App;
import com.norbera.common.DataSources.EPFilterDataSource;
import com.norbera.common.R;
import com.norbera.common.Utils.EPLocal;

public abstract class EPFilterDrawerActivity extends NorbeRaActivity implements EPFilterDataSource.EPFilterDataSourceInterface, DrawerLayout.DrawerListener, View.OnClickListener, View.OnApplyWindowInsetsListener {
    protected DrawerLayout          mDrawerLayout;
    protected ExpandableListView    mDrawerListView;
    protected FilterListAdapter     mFilterListAdapter;
    protected TextView              mFilterTitleTv;
    protected TextView              mBackTv;
    protected TextView              mDoneTv;
    protected LinearLayout          mButtonsLayout;
    protected LinearLayout          mFilterHeader;
    /**
     * Holds the top system-bar inset from the latest inset pass, and stays 0 until the first one.
     */
    protected int statusBarHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before any of the view lookups below.
        setContentView(R.layout.activity_filter_drawer);

        mDrawerLayout = findViewById(R.id.drawer);
        mDrawerLayout.setStatusBarBackgroundColor(Color.parseColor("#F7F7F7"));
        mDrawerLayout.setDescendantFocusability(DrawerLayout.FOCUS_AFTER_DESCENDANTS);
        mDrawerLayout.addDrawerListener(this);
        mDrawerLayout.setOnApplyWindowInsetsListener(this);

        mFilterTitleTv = mDrawerLayout.findViewById(R.id.filter_title);

        mDoneTv = mDrawerLayout.findViewById(R.id.filter_done);
        // Done and Back share one localized label, and showFilterBack and showFilterDone keep only
        // one of them visible.
        mDoneTv.setText(EPLocal.getString(26));
        mDoneTv.setTextColor(App.data().defines().BANNER_COLOR);
        mDoneTv.setOnClickListener(this);

        mBackTv = mDrawerLayout.findViewById(R.id.filter_back);
        mBackTv.setText(EPLocal.getString(26));
        mBackTv.setOnClickListener(this);
        mBackTv.setTextColor(App.data().defines().BANNER_COLOR);

        TextView clear = mDrawerLayout.findViewById(R.id.filter_clear);
        clear.setOnClickListener(this);
        clear.setTextColor(App.data().defines().BANNER_COLOR);

        mDrawerListView = (ExpandableListView)findViewById(R.id.drawer_list_view);
        // Returning true consumes group clicks, so tapping a group never collapses or expands it.
        mDrawerListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        mDrawerListView.setDivider(null);
        // getDataSource is called during this onCreate, so a subclass's implementation must work
        // before the subclass's own onCreate body runs.
        mFilterListAdapter = new FilterListAdapter(getDataSource());
        mDrawerListView.setAdapter(mFilterListAdapter);
        // The same adapter also handles child clicks.
        mDrawerListView.setOnChildClickListener(mFilterListAdapter);

        mButtonsLayout = (LinearLayout) findViewById(R.id.filter_buttons);
        mButtonsLayout.setOnApplyWindowInsetsListener(this);
        mFilterHeader = (LinearLayout) findViewById(R.id.filter_header);
        mFilterHeader.setOnApplyWindowInsetsListener(this);

        // The light status-bar appearance gives dark icons against the light #F7F7F7 status bar
        // background set above.
        WindowInsetsController insetsController = getWindow().getInsetsController();
        if (insetsController != null) {
            insetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }
    }

    protected abstract EPFilterDataSource getDataSource();

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) { }

    @Override
    public void onDrawerOpened(View drawerView) {
        // close keyboard when opening this
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);

        // Focus stays blocked only while the drawer is open. onDrawerClosed restores
        // FOCUS_AFTER_DESCENDANTS.
        mDrawerLayout.setDescendantFocusability(DrawerLayout.FOCUS_BLOCK_DESCENDANTS);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Clearing the secondary selection and resetting the adapter means the drawer reopens at
        // its top-level list.
        getDataSource().setSelectedSecondaryFilter(null);

        // return drawer to parent view when we close it
        mDrawerListView.setAdapter(mFilterListAdapter);
        mFilterListAdapter.notifyDataSetChanged();

        mDrawerLayout.setDescendantFocusability(DrawerLayout.FOCUS_AFTER_DESCENDANTS);
    }

    @Override
    public void onSearchDataEmpty() {

    }

    @Override
    public void closeFilterDrawer() {
        mDrawerLayout.closeDrawer(Gravity.END);
    }

    @Override
    public void onDrawerStateChanged(int state) {

    }

    // swap 'done' button to 'back' button
    @Override
    public void showFilterBack() {
        mDoneTv.setVisibility(View.GONE);
        mBackTv.setVisibility(View.VISIBLE);
    }

    @Override
    public void showFilterDone() {
        mDoneTv.setVisibility(View.VISIBLE);
        mBackTv.setVisibility(View.GONE);
    }

    // check for filter open, and close
    @Override
    public void onBackPressed() {
        // Back closes an open drawer and stops there.
        if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
            mDrawerLayout.closeDrawers();
            return;
        }

        if (App.data().showingEventInactive()) {
            // stay on the inactive event screen
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // The button row and the header are padded as alternatives: the button row when the title
        // is hidden, the header when it is shown. The drawer layout itself is always padded.
        if (view == mButtonsLayout) {
            if (mFilterTitleTv.getVisibility() == View.VISIBLE) return insets;
        }
        else if (view == mFilterHeader) {
            if (mFilterTitleTv.getVisibility() != View.VISIBLE) return insets;
        }

        // Only the drawer layout gets the bottom inset, and any other padded view has its bottom
        // padding set to 0. For example, with a top inset of 24 and a bottom inset of 48, the
        // drawer gets 24/48 and the header gets 24/0.
        statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        int navHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
        view.setPadding(view.getPaddingLeft(), statusBarHeight, view.getPaddingRight(), view == mDrawerLayout ? navHeight : 0);
        return insets;
    }
}
