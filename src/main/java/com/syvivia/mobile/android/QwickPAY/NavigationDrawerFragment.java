/*
 * Shows the app menu as a list in the navigation drawer, reports each pick to the hosting activity
 * and opens or closes the drawer from the action bar's home button. onCreateView builds the list.
 * setUp is called by the activity with the drawer layout and wires the callbacks and the toggle,
 * so before setUp selectItem only marks the row. setDrawerState and onOptionsItemSelected share
 * the toggle: when its indicator is off, the home button acts as back. initialize only stores the
 * session manager.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's menu in the navigation drawer. Its positions are those MainActivity handles; the
 * headers between the groups (0, 1, 5 and 8) cannot be picked.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the hosting activity. setUp casts the activity to this interface, so an
     * activity that does not implement it fails there with a ClassCastException.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * List rows that isEnabled reports as disabled, so they ignore taps and never reach selectItem
     * through a click.
     */
    private static final int[] HEADER_POSITIONS = {0, 1, 5, 8};

    /**
     * Stored by initialize; nothing in this class reads it.
     */
    private SessionManager mSessionManager;
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer's own view inside the activity, found by the id passed to setUp. It is used both
     * to ask whether the drawer is open and to close it.
     */
    private View mFragmentContainerView;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerListView;

    public void initialize(SessionManager sessionManager) {
        mSessionManager = sessionManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onOptionsItemSelected is not called, and the home button would not reach
        // the toggle logic below.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a ListView, or this cast fails.
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // The activated row layout highlights the row that selectItem marks as checked.
        mDrawerListView.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.navigation_drawer_items)) {
            @Override
            public boolean isEnabled(int position) {
                // A linear scan of the four header positions. For example, position 5 returns
                // false and position 6 returns true.
                for (int header : HEADER_POSITIONS) {
                    if (header == position) {
                        return false;
                    }
                }
                return true;
            }
        });
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    public void setUp(Activity activity, LayoutInflater inflater, int fragmentId, DrawerLayout drawerLayout) {
        // The activity must also be an AppCompatActivity, because the toggle below casts it to
        // one.
        mCallbacks = (NavigationDrawerCallbacks) activity;
        mFragmentContainerView = activity.findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle((AppCompatActivity) activity, mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Matches the home indicator to the drawer's current open or closed state, for example
        // after the activity is restored.
        mDrawerToggle.syncState();
    }

    public boolean isDrawerOpen() {
        // False before setUp has run, because the layout is still null then.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Each step is null-guarded, so this can run before onCreateView or setUp and does only what
     * the set fields allow. The callback runs last, after the drawer has begun to close.
     */
    public void selectItem(int position) {
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * With the drawer off it stays shut and the bar's home button goes back instead.
     */
    public void setDrawerState(boolean enabled) {
        if (mDrawerLayout != null) {
            // LOCK_MODE_LOCKED_CLOSED also blocks the edge swipe. Turning the indicator off makes
            // onOptionsItemSelected treat home as back.
            mDrawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mDrawerToggle.setDrawerIndicatorEnabled(enabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled, and only once setUp has made the toggle; every other
        // item goes to the base class.
        if (item.getItemId() == android.R.id.home && mDrawerToggle != null) {
            if (mDrawerToggle.isDrawerIndicatorEnabled()) {
                if (isDrawerOpen()) {
                    // Opening and closing use GravityCompat.START, so the drawer must sit at the
                    // start edge to agree with the view that isDrawerOpen checks.
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            } else {
                // With the indicator off, home behaves like the back key.
                getActivity().onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
