package eldelia.com.suedtirolverkehr;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

/**
 * The configuration screen for the {@link Pustertal_Widget Pustertal_Widget} AppWidget.
 */
public class Pustertal_WidgetConfigureActivity extends Activity {

    private static final String PREFS_NAME = "eldelia.com.suedtirolverkehr.Pustertal_Widget";
    private static final String PREF_PREFIX_KEY = "appwidget_pustertal";
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public Pustertal_WidgetConfigureActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Set first, so leaving before the button is pressed makes the host discard the new
        // widget.
        setResult(RESULT_CANCELED);
        // Set the view layout resource to use.
        setContentView(R.layout.pustertal__widget_configure);
        // Set the click listener for the button widget.
        findViewById(R.id.add_button_pustertal).setOnClickListener(mOnClickListener);
        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID,
        // finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Without a widget ID the screen closes with RESULT_CANCELED still set.
            finish();
        }

    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = Pustertal_WidgetConfigureActivity.this;

            String widgetText = "Pustertal Widget";
            // Store the title prefs
            saveTitlePref(context, mAppWidgetId, widgetText);

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Draws at once from the cached counts; the broadcast below then refreshes them from
            // the database.
            Pustertal_Widget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            // The host expects the same ID back in the result to keep the widget.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            // broadcast an update for the new widget
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null,
                    Pustertal_WidgetConfigureActivity.this, Pustertal_Widget.class);
            // With no WIDGET_IDS_KEY extra, onReceive routes this to onUpdate, which queries the
            // database before drawing.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{mAppWidgetId});
            sendBroadcast(intent);
            // end activity
            finish();
        }
    };


    // Write the title pref to the SharedPreferences object for this widget
    static void saveTitlePref(Context context, int appWidgetId, String text) {
        // Keys are the prefix plus the widget ID, e.g. "appwidget_pustertal42" for ID 42. commit()
        // writes synchronously.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        prefs.commit();
    }

    // Read the title pref from the SharedPreferences object for this widget
    // If there is no preference saved, get the default from a resource
    static String loadTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        // The null default separates a missing key from a stored title, which then falls back to
        // the resource text.
        String titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (titleValue != null) {
            return titleValue;
        } else {
            return context.getString(R.string.appwidget_text);
        }
    }

    static void deleteTitlePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        prefs.commit();
    }

}
