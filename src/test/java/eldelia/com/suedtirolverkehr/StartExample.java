/*
 * Launches MainActivity through Robolectric with the launcher's main intent and prints the action
 * bar title and the title of every navigation drawer row. It makes no assertions; it only shows
 * what the start screen would display.
 */
package eldelia.com.suedtirolverkehr;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher would and prints what it shows. Left out of the default test
 * run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Action bar: " + activity.getActionBar().getTitle());
        ListView drawer = activity.findViewById(R.id.navigation_drawer);
        ListAdapter rows = drawer.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row view is built fresh from the adapter, with no recycled view passed in, and
            // its title is then read from nv_title.
            TextView title = rows.getView(i, null, drawer).findViewById(R.id.nv_title);
            System.out.println("Drawer row " + (i + 1) + ": " + title.getText());
        }
    }
}
