/*
 * Exercises the map sync end to end with Robolectric: a served map page is synced into provider
 * rows, a notification and the Pustertal widget, and the configure screen's result is checked. The
 * shadow below replaces the system's delivery of widget updates, and serve, sync and context are
 * inherited.
 */
package eldelia.com.suedtirolverkehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import eldelia.com.suedtirolverkehr.provider.FeedContract;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PustertalWidgetTest.ShadowWidgetHost.class)
public class PustertalWidgetTest extends SyncTestBase {
    private static final String MAP_URL = "http://www.previsionetraffico.bz.it/index_de.php";

    /**
     * The system's part that Robolectric lacks: an update for a provider reaches its widgets, and
     * an update for an id without a widget is skipped.
     */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Expands a provider-wide update into one update per bound id of that provider.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            // Reads the superclass's private widgetInfos map by name, so this depends on that
            // field keeping its name.
            Map<Integer, ?> widgetInfos = ReflectionHelpers.getField(this, "widgetInfos");
            if (widgetInfos.containsKey(appWidgetId)) {
                super.updateAppWidget(appWidgetId, views);
            }
        }
    }

    private AppWidgetManager widgets;
    private NotificationManager notifications;

    @Before
    public void enableMapSync() throws Exception {
        widgets = AppWidgetManager.getInstance(context);
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Turns on background sync, map sync and notifications, which the map path and the
        // notification checks depend on.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_BackgroundSync", true)
                .putBoolean("pref_BackgroundSync_Map", true)
                .putBoolean("pref_notification", true).commit();
        serveFeed();
    }

    /** A map page over 100000 characters showing these images. */
    private void serveMap(String... images) throws Exception {
        StringBuilder page = new StringBuilder("<html><body>");
        // The padding comment pushes the page past 100000 characters; shortPageLeavesTheMapAsItWas
        // shows that a short page is not applied.
        page.append("<!--").append("-".repeat(100000)).append("-->");
        for (String image : images) {
            // Each image name ends in its segment's state letter, e.g. t5o; the next test maps v,
            // o and r to MAP_V, MAP_O and MAP_R.
            page.append("<img src=\"map/").append(image).append(".png\">");
        }
        serve(MAP_URL, page.append("</body></html>").toString());
    }

    private String categoryOf(String guid) {
        try (Cursor c = context.getContentResolver().query(FeedContract.Entry.CONTENT_URI,
                new String[]{"category"}, "guid=?", new String[]{guid}, null)) {
            // Null when no row has this guid.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String notificationText() {
        // Text of the first posted notification; throws if none is posted.
        return shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text");
    }

    @Test
    public void mapPageDrivesRowsNotificationAndWidget() throws Exception {
        ShadowLog.clear();
        // Creating the widget is expected to log an Analytics entry naming the Pustertal widget.
        int widgetId = shadowOf(widgets).createWidget(Pustertal_Widget.class, R.layout.pustertal__widget);
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("Pustertal Widget"));

        serveMap("t1v", "pusteria_net2", "t3v", "t4v", "t5o", "t6o", "t7r");
        sync();

        // T2 has no t2 image on the page and is expected as MAP_G; pusteria_net2 feeds the MAP_NET
        // row instead, and LastSyncMap holds the last-sync row.
        String[] expected = {"MAP_V", "MAP_G", "MAP_V", "MAP_V", "MAP_O", "MAP_O", "MAP_R"};
        for (int i = 0; i < 7; i++) {
            assertEquals(expected[i], categoryOf("T" + (i + 1)));
        }
        assertEquals("MAP_NET", categoryOf("MAP_NET"));
        assertEquals("LastSyncMap", categoryOf("LastSyncMap"));
        // Red text, matching the one red segment, T7.
        assertEquals(context.getString(R.string.notification_text_red), notificationText());

        // The system hands each of the sync's broadcasts to the receiver it names
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            ((BroadcastReceiver) Class.forName(broadcast.getComponent().getClassName())
                    .getDeclaredConstructor().newInstance()).onReceive(context, broadcast);
        }
        View view = shadowOf(widgets).getViewFor(widgetId);
        assertEquals("67%", ((TextView) view.findViewById(R.id.tv_widget_pustertal)).getText().toString());
        GradientDrawable background = (GradientDrawable) view.findViewById(R.id.rl_widget).getBackground();
        assertEquals(context.getColor(R.color.widget_bg_red), background.getColor().getDefaultColor());
    }

    @Test
    public void notificationFollowsTheWorstNewColour() throws Exception {
        serveMap("t1r");
        sync();
        assertEquals(context.getString(R.string.notification_text_red), notificationText());

        // An orange map after a red one keeps the red text.
        serveMap("t1o");
        sync();
        assertEquals(context.getString(R.string.notification_text_red), notificationText());

        // An all-green map leaves no notification.
        serveMap("t1v");
        sync();
        assertEquals(0, shadowOf(notifications).size());

        // Orange after green shows the orange text.
        serveMap("t1o");
        sync();
        assertEquals(context.getString(R.string.notification_text_orange), notificationText());
    }

    @Test
    public void shortPageLeavesTheMapAsItWas() throws Exception {
        // The first sync stores T1 as red and T2 as green; the second page lacks the padding and
        // images, and the rows keep those states.
        serveMap("t1r");
        sync();
        serve(MAP_URL, "<html>Wartung</html>");
        sync();

        assertEquals("MAP_R", categoryOf("T1"));
        assertEquals("MAP_G", categoryOf("T2"));
    }

    @Test
    public void configureScreenAddsTheWidget() {
        // Started without EXTRA_APPWIDGET_ID, the screen finishes at once with RESULT_CANCELED.
        Activity withoutId = Robolectric.buildActivity(Pustertal_WidgetConfigureActivity.class).setup().get();
        assertTrue(withoutId.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutId).getResultCode());

        int widgetId = 7;
        // The id is bound to Pustertal_Widget first so the shadow's updateAppWidget does not skip
        // it.
        shadowOf(widgets).bindAppWidgetId(widgetId, new ComponentName(context, Pustertal_Widget.class));
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity activity = Robolectric.buildActivity(Pustertal_WidgetConfigureActivity.class, intent).setup().get();
        // Adding returns RESULT_OK with the same id and draws the widget with the Pustertal label.
        activity.findViewById(R.id.add_button_pustertal).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        View view = shadowOf(widgets).getViewFor(widgetId);
        assertEquals("Pustertal", ((TextView) view.findViewById(R.id.appwidget_text)).getText().toString());
    }
}
