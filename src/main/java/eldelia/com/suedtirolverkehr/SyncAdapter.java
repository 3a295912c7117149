/*
 * Background sync job that downloads a traffic RSS feed and a traffic-map web page, stores both in
 * the FeedContract content provider, raises notifications and then asks two home-screen widgets to
 * refresh. onPerformSync reads the preferences and may skip the feed outside a daily time window
 * when it was already fetched after the window closed. It then calls downloadandparseUrl and
 * updateLocalFeedData for the feed, and downloadUrl and updateLocalFeedData_Map for the map. All
 * state lives in rows of one provider table: feed articles keyed by guid, seven map-section rows
 * whose category holds a colour code, and rows with guid LastSyncTraffic and LastSyncMap whose
 * title holds the time of the last download that brought back data. The next sync reads the feed's
 * row back to make its time-window decision.
 */
package eldelia.com.suedtirolverkehr;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import eldelia.com.suedtirolverkehr.provider.FeedContract;
import eldelia.com.suedtirolverkehr.rss.domain.Article;
import eldelia.com.suedtirolverkehr.rss.parser.RssHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * AbstractThreadedSyncAdapter calls onPerformSync on a background thread, so the blocking network
 * and provider calls below do not run on the main thread.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    public static final String TAG = "SyncAdapter Verkehr";
    private final ContentResolver mContentResolver;
    public static final String READ_ACTION = "eldelia.com.suedtirolverkehr.ACTION_CARMESSAGE_READ";
    public static final String REPLY_ACTION = "eldelia.com.suedtirolverkehr.ACTION_CARMESSAGE_REPLY";
    public static final String CONVERSATION_ID = "conversation_id";
    public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";

    // Saving date before sync
    private Long mLastSyncDate_long;
    /**
     * Formatted time of the latest sync-time write, shared by setLastSyncDate and
     * setLastSyncDate_Map; each of them overwrites it before using it.
     */
    private String mLastSyncDate_str = "";
    private NotificationManagerCompat mNotificationManager;
    /**
     * Row count above which rows still flagged old are deleted after an update; the count covers
     * every row in the table, sync-time and map rows included.
     */
    private final int DB_Limit = 1000;
    /**
     * Milliseconds for the URLConnection connect and read timeouts, used by both download methods.
     */
    private final int ConnectTimeout = 5000;
    private final int ReadTimeout = 10000;

    /**
     * Column list for every query here. Only COLUMN_TITLE is read by index, and the other queries
     * just count rows, so reordering this array means updating COLUMN_TITLE.
     */
    private static final String[] PROJECTION = new String[] { "_id",
                "guid",
                "read",
                "offline",
                "old",
                "category",
                "description",
                "pubdate",
                "title",
                "url"};

    // Constants representing column positions from PROJECTION.
    public static final int COLUMN_TITLE = 8;


    /**
     * Set up the sync adapter
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        // Get a content resolver from the incoming Context
        mContentResolver = context.getContentResolver();
    }
    /**
     * Set up the sync adapter, optionally allowing parallel syncs
     */
    public SyncAdapter(
            Context context,
            boolean autoInitialize,
            boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        /*
         * Get a content resolver from the incoming Context
         */
        mContentResolver = context.getContentResolver();
    }

    /**
     * Runs one sync pass: it decides from the preferences and the time window which downloads to
     * do, performs them, then broadcasts widget updates. Network and malformed-URL errors are
     * counted in syncResult.stats and return early, so the widgets are then not refreshed. SAX
     * errors and provider RemoteExceptions do not stop the pass.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        Boolean traffic_sync = prefs.getBoolean("pref_BackgroundSync", false);
        Boolean map_sync = prefs.getBoolean("pref_BackgroundSync_Map", false);
        Boolean notification = prefs.getBoolean("pref_notification", false);
        Boolean notificationRadar = prefs.getBoolean("pref_notificationRadar", false);
        Boolean dev_notification = prefs.getBoolean("pref_dev_notification", false);
        Boolean car_notification = prefs.getBoolean("pref_car_notification", true);
        Boolean officeTime_check = prefs.getBoolean("pref_BackgroundSyncOffice", false);

        // With the main background-sync preference off, the map download and map notifications are
        // forced off; the radar, developer and car preferences are left as read.
        if(traffic_sync==false){
            map_sync = false;
            notification = false;
        }
        // Traffic data is always synced unless the office time check says otherwise
        traffic_sync = true;

        Boolean time_BeforeOffice;
        Boolean time_AfterOffice;
        Boolean time_LastSyncAfterOffice;

        // Time window check. Before opening or after closing, the feed is fetched only if the
        // stored feed sync is older than the most recent closing time, so outside the window at
        // most one fetch that returns articles happens after each closing.
        if(officeTime_check){
            // Get current time for decision
            Time current_time = new Time(Time.getCurrentTimezone());
            current_time.setToNow();
            Time officetime_open = new Time(Time.getCurrentTimezone());
            officetime_open.setToNow();
            Time officetime_close = new Time(Time.getCurrentTimezone());
            officetime_close.setToNow();

            // On sunday its different
            if(current_time.weekDay==Time.SUNDAY){
                // Time.set takes second, minute, hour, day, month and year. Sundays open at 07:30
                // and other days at 06:00, and every day closes at 20:00, all on today's date.
                officetime_open.set(0,30,7,current_time.monthDay,current_time.month,current_time.year);
                officetime_close.set(0,0,20,current_time.monthDay,current_time.month,current_time.year);
            } else {
                officetime_open.set(0,0,6,current_time.monthDay,current_time.month,current_time.year);
                officetime_close.set(0,0,20,current_time.monthDay,current_time.month,current_time.year);
            }

            // if current time is after midnight compare to time from before
            // if current time is before midnight compare to time from today
            Time officetime_close_yesterday = new Time(Time.getCurrentTimezone());
            officetime_close_yesterday.setToNow();
            // Yesterday's 20:00 is built as today's 20:00 with the day decremented;
            // normalize(true) carries day 0 back into the last day of the previous month, so the
            // first of a month works.
            officetime_close_yesterday.set(0,0,20,current_time.monthDay,current_time.month,current_time.year);
            officetime_close_yesterday.monthDay = officetime_close_yesterday.monthDay-1;
            officetime_close_yesterday.normalize(true);

            // Get Last Sync date as time object
            Time lastSyncTime = new Time(Time.getCurrentTimezone());
            // Without a stored LastSyncTraffic row this year-0 time stays, so the after() check
            // below is false and the feed is fetched.
            lastSyncTime.set(0,0,0,0,0,0);
            ContentResolver contentResolver = getContext().getContentResolver();
            Cursor c = contentResolver.query(FeedContract.Entry.CONTENT_URI, PROJECTION,
                    "guid='LastSyncTraffic'", null, null);
            assert c != null;
            if(c.getCount()>0){
                c.moveToFirst();
                // COLUMN_TITLE is PROJECTION's "title", where setLastSyncDate stores the "dd.mm.yyyy
                // HH:MM" string. The substrings read the day at 0-2, the month at 3-5, the year at
                // 6-10, the hour at 11-13 and the minute at 14-16. Changing the format in
                // setLastSyncDate breaks this parse with a NumberFormatException or an index
                // error.
                String TIME_LastSyncTraffic = c.getString(COLUMN_TITLE);
                int tyear = Integer.parseInt(TIME_LastSyncTraffic.substring(6, 10));
                int tmonth = Integer.parseInt(TIME_LastSyncTraffic.substring(3, 5));
                int tmonthday = Integer.parseInt(TIME_LastSyncTraffic.substring(0, 2));
                int thour = Integer.parseInt(TIME_LastSyncTraffic.substring(11, 13));
                int tminute = Integer.parseInt(TIME_LastSyncTraffic.substring(14, 16));
                // Time months run from 0 to 11, so the stored month, 1 to 12, is reduced by one.
                lastSyncTime.set(0, tminute, thour, tmonthday, tmonth-1, tyear);
                Log.d(TAG, "Converted Last Date before Sync: "+lastSyncTime.format("%d.%m.%Y %H:%M"));
            }
            c.close();

            // Conditions
            time_BeforeOffice = current_time.before(officetime_open);
            time_AfterOffice  = current_time.after(officetime_close);
            // After noon the latest closing is today's 20:00; up to noon it is yesterday's.
            // Example: at 05:00 with the last sync at 21:30 the previous evening, 21:30 is after
            // yesterday's 20:00, so the feed is skipped. Had it been 19:45, one fetch runs and
            // stores 05:00, which then skips the feed until opening.
            if (current_time.hour>12){
                time_LastSyncAfterOffice = lastSyncTime.after(officetime_close);
            } else {
                time_LastSyncAfterOffice = lastSyncTime.after(officetime_close_yesterday);
            }

            // Inside the window the feed is fetched whatever the last sync time.
            if(time_BeforeOffice||time_AfterOffice){
                if(time_LastSyncAfterOffice){
                    traffic_sync=false;
                    Log.d(TAG, "Office is not open");
                } else {
                    traffic_sync = true;
                    Log.d(TAG, "Office is not open but Last Sync was before close");
                }
            } else{
                traffic_sync = true;
                Log.d(TAG, "Office is open");
            }
        }

        Log.d(TAG, "Beginning network synchronization");
        try {
            if(traffic_sync) {
                Context context = getContext();
                String FEED_URL = context.getResources().getString(R.string.URL_CAT_ALL);
                final URL location = new URL(FEED_URL);
                Log.d(TAG, "Streaming data from network: " + location);
                List <Article> articles = downloadandparseUrl(location);

                // downloadandparseUrl returns null on parse errors and throws on network errors.
                // The traffic last-sync time is then left unchanged, so the office-time check
                // treats the sync as not yet done.
                if(articles!=null) {
                    // Update Database
                    if (articles != null && articles.size() > 0) {
                        try {
                            Log.d(TAG, "Update data in DB");
                            // A RemoteException from the provider is logged, and the sync still
                            // goes on to store the sync time below.
                            updateLocalFeedData(articles, notificationRadar, car_notification, syncResult);
                            articles.clear();
                        } catch (final RemoteException e) {
                            e.printStackTrace();
                            syncResult.hasHardError();
                            Log.e(TAG, e.getMessage(), e);
                        }
                        Log.d(TAG, "Set Last Sync date");
                        // Reached only for a non-empty list; an empty feed leaves the stored time
                        // unchanged, so outside the window the next sync tries again.
                        setLastSyncDate();
                    }
                }
            }

            if (map_sync) {
                String FEED_URL_Map = "http://www.previsionetraffico.bz.it/index_de.php";
                final URL location_map = new URL(FEED_URL_Map);
                Log.d(TAG, "Streaming Map data from network: " + location_map);
                // downloadUrl catches its own IOException and returns null, so a map network
                // failure skips the map update and the map sync-time write without ending the
                // pass.
                String source = downloadUrl(location_map);

                try {
                    Log.d(TAG, "Update data in DB");
                    if(source!=null) {
                        // Pages of 100000 characters or fewer are not parsed, which leaves the
                        // previous map rows in place. Example: a 40000-character page sets the map
                        // sync time below but changes no section colours.
                        if (source.length() > 100000) {
                            updateLocalFeedData_Map(source, notification, dev_notification, car_notification, syncResult);
                        }
                    }
                } catch (final RemoteException e) {
                    e.printStackTrace();
                    syncResult.hasHardError();
                    Log.e(TAG, e.getMessage(), e);
                }
                // only set last sync date if real data is downloaded
                if (source!=null) {
                    if (source.length() > 5000) {
                        setLastSyncDate_Map();
                    }
                }
            }
        } catch (final MalformedURLException e) {
            Log.wtf(TAG, "Feed URL is malformed", e);
            syncResult.stats.numParseExceptions++;
            return;
        } catch (final IOException e) {
            Log.e(TAG, "Error reading from network: " + e.toString());
            syncResult.stats.numIoExceptions++;
            return;
        }

            // Update widget
            Context context = getContext();
            // The widget id comes from the sync extras and defaults to 0; both widgets receive the
            // same single-id array.
            int mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, Traffic_Widget.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{mAppWidgetId});
            context.sendBroadcast(intent);

            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            Intent intent_map = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, Pustertal_Widget.class);
            // Pustertal_Widget also receives the ids under its own WIDGET_IDS_KEY extra.
            intent_map.putExtra(Pustertal_Widget.WIDGET_IDS_KEY, new int[]{mAppWidgetId});
            intent_map.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{mAppWidgetId});
            context.sendBroadcast(intent_map);
        }

    /**
     * Stores the current time as dd.mm.yyyy HH:MM in the title, description and pubdate of the
     * LastSyncTraffic row. A count query decides between inserting the row on first use and
     * updating it afterwards. The row is stored with old set to true, so the DB_Limit cleanup can
     * delete it; the next call here then inserts it again.
     */
    private void setLastSyncDate(){
        ContentResolver contentResolver = getContext().getContentResolver();
        Time mLastSyncDate = new Time(Time.getCurrentTimezone());
        mLastSyncDate.setToNow();
        mLastSyncDate_long = mLastSyncDate.toMillis(true);
        mLastSyncDate_str = mLastSyncDate.format("%d.%m.%Y %H:%M");

        Uri Uri_Sync = FeedContract.Entry.CONTENT_URI;
        Cursor c = contentResolver.query(Uri_Sync,PROJECTION,
                "guid='LastSyncTraffic'",null,null);
        assert c != null;
        int ccount = c.getCount();
        c.close();

        if(ccount==0) {
            final ContentValues initialValues = new ContentValues();
            initialValues.put("guid", "LastSyncTraffic");
            initialValues.put("read", true);
            initialValues.put("offline", true);
            initialValues.put("old", true);
            initialValues.put("category", "LastSyncTraffic");
            initialValues.put("description", mLastSyncDate_str);
            initialValues.put("title", mLastSyncDate_str);
            initialValues.put("pubdate", mLastSyncDate_str);
            initialValues.put("url", "");
            contentResolver.insert(Uri_Sync, initialValues);
        }else{
            final ContentValues args = new ContentValues();
            args.put("title", mLastSyncDate_str);
            args.put("description", mLastSyncDate_str);
            args.put("pubdate", mLastSyncDate_str);
            args.put("category", "LastSyncTraffic");
            contentResolver.update(Uri_Sync, args, "guid='LastSyncTraffic'", null);
        }

    }

    /**
     * Downloads the feed, rewrites some tags in the text and parses it with RssHandler, returning
     * that handler's article list.
     */
    private List <Article>  downloadandparseUrl(URL url) throws IOException {

        try{
            // Http
            URLConnection c = url.openConnection();
            // The connection timeout is 5 s and the read timeout 10 s. When either runs out, the
            // IOException goes on to onPerformSync, which counts it in numIoExceptions.
            c.setConnectTimeout(ConnectTimeout);
            c.setReadTimeout(ReadTimeout);
            // Create a new input stream to read the result until the end of the stream
            BufferedInputStream bis = new BufferedInputStream(c.getInputStream());

            // Get SAX Parser Factory
            SAXParserFactory spf = SAXParserFactory.newInstance();

            // Get new SAX parser
            SAXParser sp = spf.newSAXParser();

            // Get the XMLReader of the SAXParser we created
            XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities of the downloaded feed
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            // Create a new ContentHandler and apply it to the XML-Reader
            RssHandler rh = new RssHandler();
            int bytesRead = -1;
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // The response is read to the end before parsing, so the text can be rewritten first.
            // It is decoded as a whole, so a letter split between two reads stays intact.
            while ((bytesRead = bis.read(buffer)) > 0) {
                response.write(buffer, 0, bytesRead);
            }
            bis.close();

            // replaceAll takes a regular expression, but these patterns hold no special
            // characters, so they match literally. A line-break tag followed by a space becomes a
            // newline, and every dc:date becomes guid in both opening and closing tags, so a
            // dc:date element reaches the handler as a guid element with the same text.
            String clean_xml = response.toString("UTF-8").replaceAll("<br /> ","\n");
            clean_xml = clean_xml.replaceAll("<br/> ","\n");
            clean_xml = clean_xml.replaceAll("dc:date","guid");
            xr.setContentHandler(rh);

            StringReader xmlString = new StringReader(clean_xml);
            InputSource is = new InputSource(xmlString);
            // parse returns only after the whole string has been read, so the list fetched below
            // is complete.
            xr.parse(is);

            Log.d(TAG, "PARSING FINISHED");
            // Success

            // Get the result from our ContentHandler
            return rh.getArticleList();
        } catch (IOException e) {
            Log.e("RSS Handler IO", e.getMessage() + " >> " + e.toString());
            // onPerformSync counts it in numIoExceptions
            throw e;
        } catch (SAXException e) {
            Log.e("RSS Handler SAX", e.toString());
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            Log.e("RSSHandler Parser Conf", e.toString());
        }
        // Reached on any SAX or parser-setup error. Callers must handle null.
        return null;
    }

    /**
     * Merges the parsed articles into the table. Every row is first flagged old; then each
     * article's guid row is either updated and unflagged or inserted as new and unread. Rows
     * missing from this feed stay flagged, and when the table holds more than DB_Limit rows all
     * flagged rows are removed. numEntries counts every article, numInserts only the new guids.
     */
    private void updateLocalFeedData(final List <Article> articles, Boolean notificationRadar, Boolean notificationCar, SyncResult syncResult) throws RemoteException{

        final ContentResolver contentResolver = getContext().getContentResolver();
        Uri Uri_Core = FeedContract.Entry.CONTENT_URI;

        // Mark all local as old
        ContentValues args_markasold = new ContentValues();
        args_markasold.put("old", true);
        // The null selection flags every row, including the map and sync-time rows, which are
        // already stored as old.
        contentResolver.update(Uri_Core, args_markasold, null, null);

        if(articles!=null) {
            for (final Article a : articles) {
                syncResult.stats.numEntries++;

                // check if entry already exists by guid
                final Cursor c = contentResolver.query(Uri_Core, PROJECTION,
                        "guid=?", new String[]{String.valueOf(a.getGuid())}, null);
                assert c != null;
                int ccount = c.getCount();
                c.close();
                // If the element exists in the DB update it, if not insert it
                if (ccount > 0) {
                    // Update
                    ContentValues args = new ContentValues();
                    // An existing row keeps its read and offline flags; only its content and old
                    // flag change.
                    args.put("old", false);
                    args.put("description", a.getDescription());
                    args.put("title", a.getTitle());
                    args.put("category", a.getCategory());
                    args.put("url", a.getUrl());
                    args.put("pubdate", a.getPubDate());
                    contentResolver.update(Uri_Core, args, "guid=?", new String[]{String.valueOf(a.getGuid())});
                } else {
                    // Insert
                    syncResult.stats.numInserts++;

                    final ContentValues initialValues = new ContentValues();
                    initialValues.put("guid", a.getGuid());
                    // New rows start unread and not offline.
                    initialValues.put("read", false);
                    initialValues.put("offline", false);
                    initialValues.put("old", false);
                    initialValues.put("category", a.getCategory());
                    initialValues.put("description", a.getDescription());
                    initialValues.put("title", a.getTitle());
                    initialValues.put("pubdate", a.getPubDate());
                    initialValues.put("url", a.getUrl());
                    contentResolver.insert(Uri_Core, initialValues);

                    // Check if New Radarkontrolle
                    if (notificationRadar){
                        // Translations
                        if (a.getCategory().equals("Radarkontrollen") || a.getCategory().equals("Controlli radar") ) {
                            String title = getContext().getResources().getString(R.string.notificationRadar_title);
                            // sendNotification uses one fixed id, so a later radar or map
                            // notification replaces this one.
                            sendNotification(title,a.getDescription(),R.drawable.ic_action_warning);
                        }
                    }
                }
            }
        }

        Log.i(TAG, "Fetching local entries for merge");
        Cursor  c = contentResolver.query(Uri_Core, PROJECTION, null, null, null);
        assert c != null;
        Log.i(TAG, "Found " + c.getCount() + " local entries in DB");
        final int DB_Count = c.getCount();
        c.close();

        // Remove old entries if the DB got too large
        if (DB_Count>DB_Limit) {
            contentResolver.delete(Uri_Core, "old=1", null);
        }

        Log.v(TAG,"New Articles count: "+ syncResult.stats.numInserts);

    }

    /**
     * Reads the whole response into a String, decoding each 1024-byte chunk with the platform
     * default charset; the caller only searches the result for image paths. An IOException is
     * logged and turned into a null return rather than passed on.
     */
    private String downloadUrl(URL url) throws IOException{

        try{
            // Http
            URLConnection c = url.openConnection();
            c.setConnectTimeout(ConnectTimeout);
            c.setReadTimeout(ReadTimeout);
            BufferedInputStream bis = new BufferedInputStream(c.getInputStream());

            int bytesRead = -1;
            byte[] buffer = new byte[1024];
            StringBuilder sb = new StringBuilder();
            while ((bytesRead = bis.read(buffer)) > 0) {
                sb.append(new String(buffer,0,bytesRead));
            }
            bis.close();

            // Success
            return sb.toString();
        } catch (IOException e) {
            Log.e("RSS Handler IO", e.getMessage() + " >> " + e.toString());
        }
        return null;
    }

    /**
     * Rebuilds the seven map-section rows T1 to T7 from the downloaded page and notifies about new
     * congestion. A section gets MAP_G when its pusteria_net image is present or no colour image
     * is found. Otherwise it gets MAP_V, MAP_O or MAP_R for the first of the tNv, tNo and tNr
     * images present, tested in that order. The counts of V, O and R rows before and after the
     * rebuild decide the notification at the end.
     */
    private void updateLocalFeedData_Map(final String source, Boolean notification, Boolean dev_notification, Boolean car_notification,
                                         SyncResult syncResult) throws RemoteException{

        final ContentResolver contentResolver = getContext().getContentResolver();
        int map_v, map_r, map_o, net_state;
        int map_old_v, map_old_r, map_old_o;
        map_old_v=0; map_old_o=0; map_old_r=0;
        map_v=0; map_o=0; map_r=0; net_state =0;
        Uri Uri_Core = FeedContract.Entry.CONTENT_URI;

        // load old Map States
        Cursor c_v = contentResolver.query(Uri_Core, PROJECTION,
                "category='MAP_V'", null, null);
        assert c_v != null;
        map_old_v = c_v.getCount();
        c_v.close();
        Cursor c_o = contentResolver.query(Uri_Core, PROJECTION,
                "category='MAP_O'", null, null);
        assert c_o != null;
        map_old_o = c_o.getCount();
        c_o.close();
        Cursor c_r = contentResolver.query(Uri_Core, PROJECTION,
                "category='MAP_R'", null, null);
        assert c_r != null;
        map_old_r = c_r.getCount();
        c_r.close();

        // Delete local map
        contentResolver.delete(Uri_Core, "category='MAP_V'", null);
        c_v.close();
        contentResolver.delete(Uri_Core, "category='MAP_R'", null);
        c_r.close();
        contentResolver.delete(Uri_Core, "category='MAP_O'", null);
        c_o.close();
        contentResolver.delete(Uri_Core, "category='MAP_G'", null);
        c_o.close();
        contentResolver.delete(Uri_Core, "category='MAP_NET'", null);
        c_o.close();

        // Check which line what color
        final ContentValues initialValues = new ContentValues();
        initialValues.put("read", true);
        initialValues.put("offline", true);
        initialValues.put("old", true);
        initialValues.put("description", "");
        initialValues.put("title", "" );
        initialValues.put("pubdate", "");
        initialValues.put("url", "");
        // Abschnitt 1
        initialValues.put("guid", "T1" );
        // indexOf greater than 0 means found after the first character, so a match at position 0
        // counts as absent. The network image wins over any colour image, counting the section in
        // net_state and storing it as MAP_G. Example: a page with t1o.png and t1r.png but no
        // pusteria_net1.png gives T1 the category MAP_O and raises map_o to 1, because orange is
        // tested before red.
        if (source.indexOf("map/pusteria_net1.png") > 0) {
            // Keine foto Daten
            net_state++;
            initialValues.put("category", "MAP_G");
        }
        else if (source.indexOf("map/t1v.png") > 0) {
            initialValues.put("category", "MAP_V");
            map_v++;
        }
        else if (source.indexOf("map/t1o.png") > 0) {
            initialValues.put("category", "MAP_O");
            map_o++;
        }
        else if (source.indexOf("map/t1r.png") > 0) {
            initialValues.put("category", "MAP_R");
            map_r++;
        }
        else {
            initialValues.put("category", "MAP_G");
        }
        contentResolver.insert(Uri_Core, initialValues);
        c_o.close();

        // Abschnitt 2
        initialValues.put("guid", "T2" );
        // Sections 2 to 7 repeat the section 1 test with their own number in each image name, so
        // each section adds to at most one of map_v, map_o, map_r and net_state.
        if (source.indexOf("map/pusteria_net2.png") > 0) {
            // Keine foto Daten
            net_state++;
            initialValues.put("category", "MAP_G");
        }
        else if (source.indexOf("map/t2v.png") > 0) {
            initialValues.put("category", "MAP_V");
            map_v++;
        }
        else if (source.indexOf("map/t2o.png") > 0) {
            initialValues.put("category", "MAP_O");
            map_o++;
        }
        else if (source.indexOf("map/t2r.png") > 0) {
            initialValues.put("category", "MAP_R");
            map_r++;
        }
        else {
            initialValues.put("category", "MAP_G");
        }
        contentResolver.insert(Uri_Core, initialValues);
        c_o.close();

        // Abschnitt 3
        initialValues.put("guid", "T3" );
        if (source.indexOf("map/pusteria_net3.png") > 0) {
            // Keine foto Daten
            net_state++;
            initialValues.put("category", "MAP_G");
        }
        else if (source.indexOf("map/t3v.png") > 0) {
            initialValues.put("category", "MAP_V");
            map_v++;
        }
        else if (source.indexOf("map/t3o.png") > 0) {
            initialValues.put("category", "MAP_O");
            map_o++;
        }
        else if (source.indexOf("map/t3r.png") > 0) {
            initialValues.put("category", "MAP_R");
            map_r++;
        }
        else {
            initialValues.put("category", "MAP_G");
        }
        contentResolver.insert(Uri_Core, initialValues);
        c_o.close();

        // Abschnitt 4
        initialValues.put("guid", "T4" );
        if (source.indexOf("map/pusteria_net4.png") > 0) {
            // Keine foto Daten
            net_state++;
            initialValues.put("category", "MAP_G");
        }
        else if (source.indexOf("map/t4v.png") > 0) {
            initialValues.put("category", "MAP_V");
            map_v++;
        }
        else if (source.indexOf("map/t4o.png") > 0) {
            initialValues.put("category", "MAP_O");
            map_o++;
        }
        else if (source.indexOf("map/t4r.png") > 0) {
            initialValues.put("category", "MAP_R");
            map_r++;
        }
        else {
            initialValues.put("category", "MAP_G");
        }
        contentResolver.insert(Uri_Core, initialValues);
        c_o.close();

        // Abschnitt 5
        initialValues.put("guid", "T5");
        if (source.indexOf("map/pusteria_net5.png") > 0) {
            // Keine foto Daten
            net_state++;
            initialValues.put("category", "MAP_G");
        }
        else if (source.indexOf("map/t5v.png") > 0) {
            initialValues.put("category", "MAP_V");
            map_v++;
        }
        else if (source.indexOf("map/t5o.png") > 0) {
            initialValues.put("category", "MAP_O");
            map_o++;
        }
        else if (source.indexOf("map/t5r.png") > 0) {
            initialValues.put("category", "MAP_R");
            map_r++;
        }
        else {
            initialValues.put("category", "MAP_G");
        }
        contentResolver.insert(Uri_Core, initialValues);
        c_o.close();

        // Abschnitt 6
        initialValues.put("guid", "T6");
        if (source.indexOf("map/pusteria_net6.png") > 0) {
            // Keine foto Daten
            net_state++;
            initialValues.put("category", "MAP_G");
        }
        else if (source.indexOf("map/t6v.png") > 0) {
            initialValues.put("category", "MAP_V");
            map_v++;
        }
        else if (source.indexOf("map/t6o.png") > 0) {
            initialValues.put("category", "MAP_O");
            map_o++;
        }
        else if (source.indexOf("map/t6r.png") > 0) {
            initialValues.put("category", "MAP_R");
            map_r++;
        }
        else {
            initialValues.put("category", "MAP_G");
        }
        contentResolver.insert(Uri_Core, initialValues);
        c_o.close();


        // Abschnitt 7
        initialValues.put("guid", "T7" );
        if (source.indexOf("map/pusteria_net7.png") > 0) {
            // Keine foto Daten
            net_state++;
            initialValues.put("category", "MAP_G");
        }
        else if (source.indexOf("map/t7v.png") > 0) {
            initialValues.put("category", "MAP_V");
            map_v++;
        }
        else if (source.indexOf("map/t7o.png") > 0) {
            initialValues.put("category", "MAP_O");
            map_o++;
        }
        else if (source.indexOf("map/t7r.png") > 0) {
            initialValues.put("category", "MAP_R");
            map_r++;
        }
        else {
            initialValues.put("category", "MAP_G");
        }
        contentResolver.insert(Uri_Core, initialValues);
        c_o.close();

        // Network message
        if (net_state>0) {
            initialValues.put("guid", "MAP_NET");
            initialValues.put("category", "MAP_NET");
            contentResolver.insert(Uri_Core, initialValues);
            c_o.close();
        }

        Log.i(TAG, "Fetching local entries for merge");
        // The count includes the map rows just inserted, even though the delete below leaves them
        // in place.
        Cursor  c = contentResolver.query(Uri_Core, PROJECTION, null, null, null);
        assert c != null;
        Log.i(TAG, "Found " + c.getCount() + " local entries in DB");
        final int DB_Count = c.getCount();
        c.close();

        // Remove old entries if the DB got too large, but not the map rows just written, which
        // are stored as old as well
        if (DB_Count>DB_Limit) {
            // GLOB is case-sensitive and * matches any suffix, so MAP_V, MAP_NET and the other map
            // categories are kept, while the LastSyncTraffic and LastSyncMap rows are not.
            contentResolver.delete(Uri_Core, "old=1 AND category NOT GLOB ?", new String[]{"MAP_*"});
        }
        c.close();

        // numInserts counts only feed inserts; the map rows written above are not added to it.
        Log.v(TAG,"New Articles count: "+ syncResult.stats.numInserts);

        // Check if new Map is red or orange
        if (notification||dev_notification) {
            Log.d(TAG, "Notification -> old V:" + map_old_v + ", O:" + map_old_o + ", R:" + map_old_r);
            Log.d(TAG, "Notification -> new V:" + map_v + ", O:" + map_o + ", R:" + map_r);
            String title = getContext().getResources().getString(R.string.notification_title);
            String text_r = getContext().getResources().getString(R.string.notification_text_red);
            String text_o = getContext().getResources().getString(R.string.notification_text_orange);
            if (map_r>0&&map_old_r == 0) {
                // r notification
                sendNotification(title, text_r,R.drawable.ic_notification);

                Log.d(TAG, "send notification 1");
            }
            else if (map_o>0&& map_old_o == 0 && map_old_r == 0) {
                sendNotification(title, text_o,R.drawable.ic_notification);
                Log.d(TAG, "send notification 2");
            } else if (dev_notification){
                sendNotification(title, "Alles okay (Test)",R.drawable.ic_notification);
            }
            else if (map_o==0&& map_r==0) {
                // Reached only without the developer preference and when no section is orange or
                // red.
                cancelNotification();
                Log.d(TAG, "cancell notification");
            }
        }
    }

    /**
     * Same insert-or-update pattern as setLastSyncDate, for the LastSyncMap row. It is called when
     * the map page exceeds 5000 characters, whether or not the map rows were rebuilt.
     */
    private void setLastSyncDate_Map(){
        ContentResolver contentResolver = getContext().getContentResolver();
        Time mLastSyncDate = new Time(Time.getCurrentTimezone());
        mLastSyncDate.setToNow();
        mLastSyncDate_str = mLastSyncDate.format("%d.%m.%Y %H:%M");

        Uri Uri_Sync = FeedContract.Entry.CONTENT_URI;
        Cursor c = contentResolver.query(Uri_Sync,PROJECTION,
                "guid='LastSyncMap'",null,null);
        assert c != null;
        int ccount = c.getCount();
        c.close();

        if(ccount==0) {
            final ContentValues initialValues = new ContentValues();
            initialValues.put("guid", "LastSyncMap");
            initialValues.put("read", true);
            initialValues.put("offline", true);
            initialValues.put("old", true);
            initialValues.put("category", "LastSyncMap");
            initialValues.put("description", mLastSyncDate_str);
            initialValues.put("title", mLastSyncDate_str);
            initialValues.put("pubdate", mLastSyncDate_str);
            initialValues.put("url", "");
            contentResolver.insert(Uri_Sync, initialValues);
        }else{
            final ContentValues args = new ContentValues();
            args.put("title", mLastSyncDate_str);
            args.put("description", mLastSyncDate_str);
            args.put("pubdate", mLastSyncDate_str);
            args.put("category", "LastSyncMap");
            contentResolver.update(Uri_Sync, args, "guid='LastSyncMap'", null);
        }
    }

    /**
     * Posts the notification under the fixed id 2015, replacing any earlier one, whether radar or
     * map. Tapping it opens MainActivity, and setAutoCancel dismisses it. Request code 0 with the
     * same intent gives the same PendingIntent on every call.
     */
    private void sendNotification(String title, String text, int NotificationIcon){
        int notificationId = 2015;
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The intent to launch when the user clicks the expanded notification
        Intent viewIntent = new Intent(getContext(), MainActivity.class);
        PendingIntent viewPendingIntent =
                PendingIntent.getActivity(getContext(), 0, viewIntent, 0);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getContext())
                        .setSmallIcon(NotificationIcon)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setLights(Color.BLUE, 500, 500)
                        .setSound(soundUri)
                        .setVibrate(new long[] { 0, 100, 200, 300 } )
                        .setContentIntent(viewPendingIntent);

        Notification note = notificationBuilder.build();
        // With DEFAULT_VIBRATE and DEFAULT_SOUND in defaults, the system's default vibration and
        // sound apply instead of the pattern and the sound set on the builder.
        note.defaults |= Notification.DEFAULT_VIBRATE;
        note.defaults |= Notification.DEFAULT_SOUND;

        // Gets an instance of the NotificationManager service
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(getContext());
        // Build the notification and notify it using notification manager.
        notificationManager.notify(notificationId, note);
    }

    /**
     * Removes every notification this app has posted, radar notifications included, not only id
     * 2015.
     */
    private void cancelNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }
}
