/*
 * A home-screen widget that sums up feed entries with old=1 in the MAP_V, MAP_O, MAP_R, MAP_G and
 * MAP_NET categories. getDataFromDB stores these counts in static fields. A renderer then turns
 * them into a percentage text, a background color, a network icon and a click action that opens
 * MainActivity. onReceive picks one of two paths: update re-queries and pushes one view to every
 * instance, while onUpdate queries once and then renders each id through updateAppWidget.
 * updateAppWidget never queries, so it shows whatever counts are already in the static fields,
 * which are 0 in a fresh process.
 */
package eldelia.com.suedtirolverkehr;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import eldelia.com.suedtirolverkehr.provider.FeedContract;

/**
 * Implementation of App Widget functionality.
 * App Widget Configuration implemented in {@link Pustertal_WidgetConfigureActivity Pustertal_WidgetConfigureActivity}
 */
public class Pustertal_Widget extends AppWidgetProvider {
    /**
     * onReceive checks whether this key is present as an extra to choose the update path over
     * onUpdate.
     */
    public static final String WIDGET_IDS_KEY = "eldelia.com.suedtirolverkehr.widgetpustertal";
    public static final String WIDGET_DATA_KEY =
            "eldelia.com.suedtirolverkehr.widgetpustertal";
    /**
     * Counts from the last getDataFromDB call. They are static so the static updateAppWidget and
     * every provider instance share them.
     */
    static private int map_o, map_r, map_g, map_v, map_net;
    static private RemoteViews views;
    static private String TAG = "Widget Pustertal";
    private static final String[] PROJECTION = new String[]{
            "_id",
            "guid",
            "read",
            "offline",
            "old",
            "category",
            "description",
            "pubdate",
            "title",
            "url",

    };

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        // The query runs once before the loop, so every id in one call is drawn from the same
        // counts.
        getDataFromDB(context);
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    private void getDataFromDB(Context context) {
        // get events from db
        Cursor mCursor;
        ContentResolver contentResolver = context.getContentResolver();
        // Each of the five queries counts rows with old=1 in one category. Only getCount is used,
        // and each cursor is closed before the next query.
        mCursor = contentResolver.query(FeedContract.Entry.CONTENT_URI,
                PROJECTION,
                "old=1 AND category='MAP_V'",
                null,
                null
        );
        map_v = mCursor.getCount();
        mCursor.close();
        mCursor = contentResolver.query(FeedContract.Entry.CONTENT_URI,
                PROJECTION,
                "old=1 AND category='MAP_O'",
                null,
                null
        );
        map_o = mCursor.getCount();
        mCursor.close();
        mCursor = contentResolver.query(FeedContract.Entry.CONTENT_URI,
                PROJECTION,
                "old=1 AND category='MAP_R'",
                null,
                null
        );
        map_r = mCursor.getCount();
        mCursor.close();
        mCursor = contentResolver.query(FeedContract.Entry.CONTENT_URI,
                PROJECTION,
                "old=1 AND category='MAP_G'",
                null,
                null
        );
        map_g = mCursor.getCount();
        mCursor.close();
        mCursor = contentResolver.query(FeedContract.Entry.CONTENT_URI,
                PROJECTION,
                "old=1 AND category='MAP_NET'",
                null,
                null
        );
        map_net = mCursor.getCount();
        mCursor.close();
        Log.d(TAG, "V: " + map_v + ", O: " + map_o + ", R: " + map_r + ", G: " + map_g + ", NET: " + map_net);
    }

    @Override
    public void onEnabled(Context context) {
        // send analytics
        Tracker t = ((AnalyticsActivity) context.getApplicationContext()).getTracker(
                AnalyticsActivity.TrackerName.APP_TRACKER);
        t.setScreenName("Pustertal Widget");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }


    @Override
    public void onDisabled(Context context) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // update appwidget
        if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
            //get extra appWidget ids
            int[] appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);

            if (intent.hasExtra(WIDGET_IDS_KEY)) {
                // The ids and the null last argument are not used by update, which targets every
                // instance by ComponentName.
                update(context, AppWidgetManager.getInstance(context), appWidgetIds, null);

            } else {
                onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * update widget from outside intent
     */
    public void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Object o) {
        views = new RemoteViews(context.getPackageName(), R.layout.pustertal__widget);
        getDataFromDB(context);
        // MAP_G and MAP_NET counts are left out of the total.
        float total = map_o + map_r + map_v;
        // update text field
        if (total > 0) {
            // MAP_V counts fully, MAP_O counts half and MAP_R counts nothing. Example: v=6, o=2,
            // r=2 gives total 10 and (6+1)/10*100 = 70, shown as "70%". The float cast keeps the
            // half, so o=1 adds 0.5 instead of 0.
            int total_int = Math.round((map_v + map_o / (float) 2) / total * 100);
            views.setTextViewText(R.id.tv_widget_pustertal, total_int + "%");
        } else {
            // With no counted entries, a placeholder is shown instead of dividing by zero.
            views.setTextViewText(R.id.tv_widget_pustertal, "-- %");
        }
        // find color
        if (map_net > 990) {
            views.setInt(R.id.rl_widget, "setBackgroundResource", R.drawable.widget_shape_map_g);
            Log.d(TAG, "Refresh widget gray (Network Problem)");

        } else if (map_r > 0) {
            views.setInt(R.id.rl_widget, "setBackgroundResource", R.drawable.widget_shape_map_r);
            Log.d(TAG, "Refresh widget red");
        } else if (map_o > 0) {
            views.setInt(R.id.rl_widget, "setBackgroundResource", R.drawable.widget_shape_map_o);
            Log.d(TAG, "Refresh widget orange");
        } else if (map_v > 0) {
            views.setInt(R.id.rl_widget, "setBackgroundResource", R.drawable.widget_shape_map_v);
            Log.d(TAG, "Refresh widget green");
        } else {
            views.setInt(R.id.rl_widget, "setBackgroundResource", R.drawable.widget_shape_map_g);
            Log.d(TAG, "Refresh widget gray");
        }
        // show logo network error
        if (map_net > 0) {
            views.setImageViewResource(R.id.iv_logo_mapwidget, R.drawable.ic_action_network_cell);
        } else {
            views.setImageViewResource(R.id.iv_logo_mapwidget, R.drawable.ic_trasparent);
        }
        // open app activity on click
        Intent intent = new Intent(context, MainActivity.class);
        // Both the text and the background open MainActivity when tapped, through a pending intent
        // with request code 0 and no flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.tv_widget_pustertal, pendingIntent);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        // Update widget
        ComponentName widget = new ComponentName(context, Pustertal_Widget.class);
        // The same views go to every instance of this provider, whatever ids were passed in.
        AppWidgetManager.getInstance(context).updateAppWidget(widget, views);
    }

    /**
     * Renders one widget id from the current static counts without querying, using the same
     * percentage and color rules as update. It also fills appwidget_text from a string resource.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        CharSequence widgetText = context.getString(R.string.appwidget_text);
        // Construct the RemoteViews object
        views = new RemoteViews(context.getPackageName(), R.layout.pustertal__widget);
        views.setTextViewText(R.id.appwidget_text, widgetText);
        float total = map_o + map_r + map_v;
        // total_int stays 0 when there are no entries, so the log reads 0% while the widget shows
        // "-- %".
        int total_int = 0;
        // update text field
        if (total > 0) {
            total_int = Math.round((map_v + map_o / (float) 2) / total * 100);
            views.setTextViewText(R.id.tv_widget_pustertal, total_int + "%");
        } else {
            views.setTextViewText(R.id.tv_widget_pustertal, "-- %");
        }
        Log.d(TAG, "Refresh widget. Traffic: " + total_int + "%");
        // find color
        if (map_net > 990) {
            views.setInt(R.id.rl_widget, "setBackgroundResource", R.drawable.widget_shape_map_g);
            Log.d(TAG, "Refresh widget gray (Network Problem)");
        } else if (map_r > 0) {
            views.setInt(R.id.rl_widget, "setBackgroundResource", R.drawable.widget_shape_map_r);
            Log.d(TAG, "Refresh widget red");
        } else if (map_o > 0) {
            views.setInt(R.id.rl_widget, "setBackgroundResource", R.drawable.widget_shape_map_o);
            Log.d(TAG, "Refresh widget orange");
        } else if (map_v > 0) {
            views.setInt(R.id.rl_widget, "setBackgroundResource", R.drawable.widget_shape_map_v);
            Log.d(TAG, "Refresh widget green");
        } else {
            views.setInt(R.id.rl_widget, "setBackgroundResource", R.drawable.widget_shape_map_g);
            Log.d(TAG, "Refresh widget gray");
        }
        // show logo network error
        if (map_net > 0) {
            views.setImageViewResource(R.id.iv_logo_mapwidget, R.drawable.ic_action_network_cell);
        } else {
            views.setImageViewResource(R.id.iv_logo_mapwidget, R.drawable.ic_trasparent);
        }
        // open app activity on click
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.tv_widget_pustertal, pendingIntent);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
