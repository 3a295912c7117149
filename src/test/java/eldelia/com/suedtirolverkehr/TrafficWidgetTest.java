/*
 * Checks the home-screen widget end to end. Rows are inserted into the feed provider, and the
 * configure activity runs for a widget id with a category chosen by spinner position. The list
 * factory that the widget's RemoteViews bind to is then pulled out and asked for its rows. The
 * factory is reached through the adapter's service intent, so the test follows the path a host
 * would take.
 */
package eldelia.com.suedtirolverkehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import eldelia.com.suedtirolverkehr.provider.FeedContract;
import eldelia.com.suedtirolverkehr.service.widget.Traffic_WidgetService;

@RunWith(RobolectricTestRunner.class)
public class TrafficWidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(context);

    /**
     * Title and description are derived from the guid, so assertions can tell which rows the
     * factory returned.
     */
    private void insert(String guid, String category, boolean old) {
        ContentValues values = new ContentValues();
        values.put("guid", guid);
        values.put("category", category);
        values.put("title", "Titel " + guid);
        values.put("description", "Text " + guid);
        values.put("old", old);
        context.getContentResolver().insert(FeedContract.Entry.CONTENT_URI, values);
    }

    /** Configures a new widget for the spinner's entry at position, as the host would. */
    private Activity configure(int widgetId, int position) {
        // The id must be bound to the widget provider before the shadow manager can render views
        // for it.
        shadowOf(widgets).bindAppWidgetId(widgetId, new ComponentName(context, Traffic_Widget.class));
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity activity = Robolectric.buildActivity(Traffic_WidgetConfigureActivity.class, intent).setup().get();
        ((Spinner) activity.findViewById(R.id.spinner_category)).setSelection(position);
        // Position 5 selects the radar category in the first test, and position 2 a category with
        // no inserted rows in the second. The click ends the activity with RESULT_OK and the
        // widget id.
        activity.findViewById(R.id.add_button).performClick();
        return activity;
    }

    /** The factory that the host gets from the service bound to the widget's list. */
    private RemoteViewsService.RemoteViewsFactory factoryOf(int widgetId) {
        ListView list = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.listViewWidget);
        // The adapter sits in ListView's private mRemoteAdapter field and is read by reflection.
        // Its intent names the service the factory comes from.
        Intent bound = ((RemoteViewsAdapter) ReflectionHelpers.getField(list, "mRemoteAdapter"))
                .getRemoteViewsServiceIntent();
        assertEquals(Traffic_WidgetService.class.getName(), bound.getComponent().getClassName());
        return Robolectric.buildService(Traffic_WidgetService.class, bound).create().get().onGetViewFactory(bound);
    }

    @Test
    public void widgetListsTheCurrentReportsOfItsCategory() {
        insert("r1", "Radarkontrollen", true);
        insert("r2", "Radarkontrollen", false);
        insert("b1", "Baustellen", false);
        insert("r3", "Radarkontrollen", false);

        // Widget 11 is configured with spinner position 5, the radar category.
        Activity activity = configure(11, 5);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(11, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        RemoteViewsService.RemoteViewsFactory factory = factoryOf(11);
        // Only r2 and r3 qualify: r1 is old and b1 belongs to another category.
        assertEquals(2, factory.getCount());
        // The row inserted last is listed first.
        String[] expected = {"r3", "r2"};
        for (int i = 0; i < 2; i++) {
            // apply inflates the RemoteViews into a real view so the text can be read back.
            View row = factory.getViewAt(i).apply(context, null);
            assertEquals("Titel " + expected[i], ((TextView) row.findViewById(R.id.title_wd)).getText().toString());
            assertEquals("Text " + expected[i], ((TextView) row.findViewById(R.id.description_wd)).getText().toString());
        }
    }

    @Test
    public void configureWithoutIdCancelsAndEmptyCategoryGivesEmptyList() {
        // Started without EXTRA_APPWIDGET_ID, the activity finishes at once with RESULT_CANCELED.
        Activity withoutId = Robolectric.buildActivity(Traffic_WidgetConfigureActivity.class).setup().get();
        assertTrue(withoutId.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutId).getResultCode());

        insert("b1", "Baustellen", false);
        configure(12, 2);
        // The only row, b1, is in another category, so the factory reports no rows.
        assertEquals(0, factoryOf(12).getCount());
    }
}
