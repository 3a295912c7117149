package eldelia.com.suedtirolverkehr;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * The configuration screen for the {@link Traffic_Widget Traffic_Widget} AppWidget.
 */
public class Traffic_WidgetConfigureActivity extends Activity {
    /**
     * Each widget's category is stored under PREF_PREFIX_KEY plus the widget id. For example,
     * widget 42 uses the key "appwidget_traffic42".
     */
    private static final String PREFS_NAME = "eldelia.com.suedtirolverkehr.Traffic_Widget";
    private static final String PREF_PREFIX_KEY = "appwidget_traffic";

    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    EditText mAppWidgetText;
    Spinner mCatSpinner;
    /**
     * On confirm, the category is saved before the widget is updated, because TrafficListProvider
     * reads it through loadTitlePref. The result then returns the same id, and an update broadcast
     * is sent only for this id.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = Traffic_WidgetConfigureActivity.this;
            // Get widget category from Spinner
            final String widgetText =  String.valueOf(mCatSpinner.getSelectedItem());
            Log.d("Widget", "Spinner text: " + widgetText);
            // Store the text
            saveTitlePref(context, mAppWidgetId, widgetText);
            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            Traffic_Widget.updateAppWidget(context, appWidgetManager, mAppWidgetId);
            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            // The broadcast targets Traffic_Widget explicitly, so only that provider receives this
            // update.
            Intent myIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null,
                    Traffic_WidgetConfigureActivity.this, Traffic_Widget.class);
            myIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    new int[] { mAppWidgetId });
            sendBroadcast(myIntent);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.traffic__widget_configure);
        mAppWidgetText = (EditText) findViewById(R.id.appwidget_text);
        mCatSpinner = (Spinner) findViewById(R.id.spinner_category);
        findViewById(R.id.add_button).setOnClickListener(mOnClickListener);
        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras, mAppWidgetId stays INVALID_APPWIDGET_ID. The check below then finishes
        // with the RESULT_CANCELED set above.
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
    }

    // Write the category to the SharedPreferences object for this widget
    static void saveTitlePref(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        // commit() writes synchronously, so the value is stored before onClick goes on to update
        // the widget.
        prefs.commit();
    }

    // Read the category value from the SharedPreferences object for this widget.
    // If there is no preference saved, get the default from a resource
    static String loadTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (titleValue != null) {
            return titleValue;
        } else {
            return context.getString(R.string.appwidget_text);
        }
    }

    /**
     * After removal, loadTitlePref falls back to the default resource string for this id.
     */
    static void deleteTitlePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        prefs.commit();
    }
}
