/*
 * Drives MainActivity's drawer to the developer row and checks the screen's three buttons: posting
 * a notification, cancelling it, and counting provider rows shown in a toast.
 */
package eldelia.com.suedtirolverkehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import eldelia.com.suedtirolverkehr.provider.FeedContract;

@RunWith(RobolectricTestRunner.class)
public class DeveloperFragmentTest {

    @Test
    public void developerScreenFromDrawerNotifiesCancelsAndCounts() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView drawer = activity.findViewById(R.id.navigation_drawer);
        // Clicks row 1; the listener calls selectItem(1), which commits the fragment transaction
        // asynchronously.
        drawer.performItemClick(null, 1, 1);
        // Runs the pending transaction so DeveloperFragment is attached before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof DeveloperFragment);
        // The title comes from DeveloperFragment reporting section 2, and so mTitles[1], when it
        // is attached.
        assertEquals("Entwickler", activity.getActionBar().getTitle());

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        activity.findViewById(R.id.btn_sendNotification).performClick();
        assertEquals("ST Verkehr", shadowOf(manager).getNotification(2014).extras.getString("android.title"));
        activity.findViewById(R.id.btn_cancelNotification).performClick();
        assertEquals(0, shadowOf(manager).size());

        // Three rows, one marked old; the expected toast 2/3 matches the two rows not marked old
        // out of three.
        for (boolean old : new boolean[]{false, true, false}) {
            ContentValues values = new ContentValues();
            values.put("old", old);
            activity.getContentResolver().insert(FeedContract.Entry.CONTENT_URI, values);
        }
        activity.findViewById(R.id.btn_dbcount).performClick();
        assertEquals("Searching DB: 2/3", ShadowToast.getTextOfLatestToast());
    }
}
