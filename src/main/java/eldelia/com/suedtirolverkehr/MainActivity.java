/*
 * Hosts a two-row navigation drawer and swaps the content container between the settings screen
 * and the developer screen. onCreate fills mTitles first, registers the sync account, and builds
 * the drawer adapter around the one-element mSelectedPosition array. The adapter holds that same
 * array, so each new position reaches it without a setter. onCreate then either selects row 0 or,
 * after a restore, brings back only the highlight and the title. selectItem records the row,
 * redraws the drawer, replaces the fragment and closes the drawer, and onSectionAttached maps a
 * 1-based section number onto mTitles.
 */
package eldelia.com.suedtirolverkehr;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import eldelia.com.suedtirolverkehr.adapter.NavigationDrawerAdapter;

/**
 * The launcher: an action bar and a navigation drawer whose rows show the Settings and the
 * Developer screen in the container.
 */
public class MainActivity extends Activity {
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private NavigationDrawerAdapter mDrawerAdapter;
    private String[] mTitles;
    // Read by the adapter to highlight the selected row
    private final int[] mSelectedPosition = {0};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate: a restored DeveloperFragment reports its section there
        mTitles = new String[]{getString(R.string.action_settings), getString(R.string.action_dev)};
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Per MainActivityTest, this leaves exactly one account of ACCOUNT_TYPE and one sync
        // request for the app's authority.
        SyncUtils.CreateSyncAccount(this);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.navigation_drawer);
        mDrawerAdapter = new NavigationDrawerAdapter(this,
                new String[]{getString(R.string.category_section0), ""},
                new int[]{View.VISIBLE, View.GONE},
                mTitles,
                new int[]{R.drawable.ic_action_settings, R.drawable.ic_action_about},
                mSelectedPosition);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        if (savedInstanceState == null) {
            selectItem(0);
        } else {
            // The fragment manager restores the shown fragment itself, so only the highlight and
            // title are rebuilt; the saved 0-based row becomes a 1-based section, e.g. row 1 gives
            // section 2 and so mTitles[1].
            mSelectedPosition[0] = savedInstanceState.getInt("position");
            onSectionAttached(mSelectedPosition[0] + 1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", mSelectedPosition[0]);
    }

    private void selectItem(int position) {
        mSelectedPosition[0] = position;
        // Redraws the rows so the highlight moves to the new position.
        mDrawerAdapter.notifyDataSetChanged();
        Fragment fragment;
        if (position == 0) {
            fragment = new SettingsFragment();
            onSectionAttached(1);
        } else {
            // DeveloperFragment reports its section itself when it is attached
            fragment = DeveloperFragment.newInstance(position + 1);
        }
        // Replace rather than add, so the container never holds more than one screen.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Sets the action-bar title to the title of the section with this number (1 = first row).
     */
    public void onSectionAttached(int number) {
        // Numbers outside 1 to mTitles.length throw ArrayIndexOutOfBoundsException.
        getActionBar().setTitle(mTitles[number - 1]);
    }
}
