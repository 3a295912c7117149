/*
 * Starts MainActivity fresh and checks what onCreate sets up: the Settings title and fragment, a
 * two-row drawer with row 0 highlighted, one sync account and one sync request.
 */
package eldelia.com.suedtirolverkehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import eldelia.com.suedtirolverkehr.accounts.GenericAccountService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsDrawerAndSettingsAndRequestsFirstSync() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("Einstellungen", activity.getActionBar().getTitle());
        ListView drawer = activity.findViewById(R.id.navigation_drawer);
        // One row per entry of mTitles.
        assertEquals(2, drawer.getAdapter().getCount());
        View first = drawer.getAdapter().getView(0, null, drawer);
        View second = drawer.getAdapter().getView(1, null, drawer);
        assertEquals("Einstellungen", ((TextView) first.findViewById(R.id.nv_title)).getText().toString());
        assertEquals("Entwickler", ((TextView) second.findViewById(R.id.nv_title)).getText().toString());
        int selected = activity.getResources().getColor(R.color.navigation_background_selcted);
        // Row 0 carries the selected colour because mSelectedPosition starts at 0 and
        // selectItem(0) runs on a fresh start; the other row's background colour is 0.
        assertEquals(selected, ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) second.getBackground()).getColor());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);

        AccountManager accountManager = AccountManager.get(activity);
        assertEquals(1, accountManager.getAccountsByType(GenericAccountService.ACCOUNT_TYPE).length);
        // getStatus keys on account and authority, so GetAccount's fresh Account copy finds the
        // same record as the account used at start.
        ShadowContentResolver.Status status =
                ShadowContentResolver.getStatus(GenericAccountService.GetAccount(), "eldelia.com.suedtirolverkehr");
        // One request, made during onCreate.
        assertEquals(1, status.syncRequests);
    }
}
