/*
 * Supplies the rows of a home-screen widget's list with traffic entries read from the feed content
 * provider. The constructor does all the work: it reads the category saved for this widget through
 * Traffic_WidgetConfigureActivity.loadTitlePref, queries entries of that category not marked old
 * (newest `_id` first) into `listItemList`, and records the title of the newest 'LastSyncTraffic'
 * row. The host then calls getCount and getViewAt, which only read that list. The lifecycle
 * callbacks are empty, so the list reflects the database as it was when the factory was built.
 */
package eldelia.com.suedtirolverkehr;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

import eldelia.com.suedtirolverkehr.provider.FeedContract;
import eldelia.com.suedtirolverkehr.rss.domain.Article;

public class TrafficListProvider implements RemoteViewsService.RemoteViewsFactory {
    private ArrayList<Article> listItemList = new ArrayList<>();
    private Context context = null;
    private int appWidgetId;
    private String widgetText;
    /**
     * Static, so one value is shared by every factory instance, and each constructor overwrites
     * it.
     */
    private static String listItemTitle = "---";
    /**
     * cursorToArticle looks columns up by name, so every name it reads must appear here; the order
     * does not matter.
     */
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
            "url"
    };
    public TrafficListProvider(Context context, Intent intent) {
        this.context = context;
        // Falls back to INVALID_APPWIDGET_ID when the extra is missing; loadTitlePref then returns
        // the default string resource instead of a saved category.
        appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        widgetText = Traffic_WidgetConfigureActivity.loadTitlePref(context, appWidgetId);
        Log.d("Widget TraffListProv", "Widget text: " + widgetText);
        ContentResolver resolver = context.getContentResolver();
        Uri table = FeedContract.Entry.CONTENT_URI;
        // The total and the count of non-old rows are used only in the log line below.
        Cursor c = resolver.query(table, PROJECTION, null, null, null);
        assert c != null;
        int CountArticle = c.getCount();
        c.close();
        c = resolver.query(table, PROJECTION, "old=0", null, "_id DESC");
        assert c != null;
        int CountArticleCurrent = c.getCount();
        c.close();

        Log.d("Widget TrafListProv", "Searching DB for GUID: " + CountArticleCurrent + "/" + CountArticle);
        // get articles
        c = resolver.query(table, PROJECTION, "old=0 AND category=?", new String[]{widgetText}, "_id DESC");
        assert c != null;
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop adds
        // nothing and getCount returns 0.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Article a = cursorToArticle(c);
            listItemList.add(a);
            c.moveToNext();
        }
        c.close();

        ArrayList<Article> lastSyncList = new ArrayList<>();
        c = resolver.query(table, PROJECTION, "old=1 AND category='LastSyncTraffic'" , null, "_id DESC");
        assert c != null;
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Article a = cursorToArticle(c);
            lastSyncList.add(a);
            c.moveToNext();
        }
        c.close();
        // The first row is the one with the highest `_id`; when no such row exists the title is
        // reset to "---".
        if (lastSyncList.size() >0) {
            Article listItem = lastSyncList.get(0);
            listItemTitle = listItem.getTitle();
        } else {
            listItemTitle = "---";
        }
    }

    /**
     * Maps the cursor's current row to an Article. Integer flags become true when greater than 0,
     * so a stored 1 gives true and 0 gives false.
     */
    private Article cursorToArticle(Cursor cursor) {
        Article a = new Article();
        a.setGuid(cursor.getString(cursor.getColumnIndex("guid")));
        a.setRead(cursor.getInt(cursor.getColumnIndex("read")) > 0);
        a.setDbId(cursor.getLong(cursor.getColumnIndex("_id")));
        a.setOffline(cursor.getInt(cursor.getColumnIndex("offline")) > 0);
        a.setOld(cursor.getInt(cursor.getColumnIndex("old")) > 0);
        a.setCategory(cursor.getString(cursor.getColumnIndex("category")));
        a.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        a.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        a.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        a.setPubDate(cursor.getString(cursor.getColumnIndex("pubdate")));
        return a;
    }

    @Override
    public void onCreate() {
    }

    /**
     * Does not query again, so the widget keeps showing the rows loaded by the constructor.
     */
    @Override
    public void onDataSetChanged() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return listItemList.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // For example, with three matching rows, position 0 shows the newest entry's title and
        // description.
        final RemoteViews remoteView = new RemoteViews(
                context.getPackageName(), R.layout.list_row__widget);
        Log.d("Widget TrafListProv", "Widget RemoteViews refresh: " + position);
        Article listItem = listItemList.get(position);
        remoteView.setTextViewText(R.id.title_wd, listItem.getTitle());
        remoteView.setTextViewText(R.id.description_wd, listItem.getDescription());
        return remoteView;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The list position doubles as the id, which hasStableIds reports as stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
