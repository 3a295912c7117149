/*
 * Fills each widget with a remote list whose rows come from Traffic_WidgetService. onUpdate calls
 * updateAppWidget for every id the system passes, and each call builds a service intent tagged
 * with that id and pushes a fresh RemoteViews for the list.
 */
package eldelia.com.suedtirolverkehr;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import eldelia.com.suedtirolverkehr.service.widget.Traffic_WidgetService;

/**
 * Implementation of App Widget functionality: a list of the current reports of one category.
 * App Widget Configuration implemented in {@link Traffic_WidgetConfigureActivity Traffic_WidgetConfigureActivity}
 */
public class Traffic_Widget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Binds the widget's list to Traffic_WidgetService for this widget id, so TrafficListProvider
     * reads the category saved for it.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Intent intent = new Intent(context, Traffic_WidgetService.class);
        // Carries this widget's id over to the service side.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The data makes the intent differ per widget, so each widget gets its own factory
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.traffic__widget);
        // The list view's rows are produced by the service named in the intent, not set here.
        views.setRemoteAdapter(R.id.listViewWidget, intent);
        // Replaces the whole layout of this one widget.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
