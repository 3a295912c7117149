/*
 * Drives the app's sync adapter against feeds that the local server from SyncTestBase serves, and
 * checks what lands in the feed provider. Each test writes feed XML with serveFeed, runs one or
 * more syncs, and reads rows back by selection through rows and count. The tests cover the binder
 * path the sync manager uses, multibyte text that spans read boundaries, and marking items that
 * left the feed as old. They also cover radar notifications gated by a preference, the
 * office-hours rule keyed on the LastSyncTraffic row, and a server that is down.
 */
package eldelia.com.suedtirolverkehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import eldelia.com.suedtirolverkehr.accounts.GenericAccountService;
import eldelia.com.suedtirolverkehr.provider.FeedContract;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest extends SyncTestBase {

    /**
     * The dc:date value also becomes the stored guid, as the first test's assertions show. The br
     * tag in the description is stored as a newline.
     */
    private static String item(String date, String category, String title) {
        return "<item><title>" + title + "</title><description>" + title + " bei Brixen<br /> 3 km</description>"
                + "<link>http://report/" + date + "</link><category>" + category + "</category>"
                + "<pubDate>Wed, 16 Dec 2026 08:00:00 +0100</pubDate><dc:date>" + date + "</dc:date></item>";
    }

    /**
     * Columns come back in the listed order, so index 0 is guid and 6 is old. Rows are sorted by
     * guid, which for these ISO dates is also time order.
     */
    private Cursor rows(String selection) {
        return context.getContentResolver().query(FeedContract.Entry.CONTENT_URI,
                new String[]{"guid", "title", "description", "url", "category", "pubdate", "old"},
                selection, null, "guid");
    }

    /**
     * A null selection counts every row, including the LastSyncTraffic bookkeeping row.
     */
    private int count(String selection) {
        try (Cursor c = rows(selection)) {
            return c.getCount();
        }
    }

    @Test
    public void syncThroughServiceStoresFeedItems() throws Exception {
        serveFeed(item("2026-12-16T08:00:00+01:00", "Aktuelle Lage", "Stau A22"),
                item("2026-12-16T09:00:00+01:00", "Baustellen", "Baustelle SS49"));
        // Binding with the SyncAdapter action gives the binder the service hands out, so this test
        // goes through the same entry point the framework uses instead of calling onPerformSync.
        IBinder binder = Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"));
        // AbstractThreadedSyncAdapter runs startSync's work on a thread of its own, so this
        // one-slot queue hands the result back to the test thread.
        BlockingQueue<SyncResult> finished = new ArrayBlockingQueue<>(1);
        // The sync manager calls from the system's uid
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.add(result);
            }
        }, FeedContract.CONTENT_AUTHORITY, GenericAccountService.GetAccount(), new Bundle());
        // If no result arrives within 20 seconds, poll returns null and the next line fails with a
        // NullPointerException instead of an assertion message.
        SyncResult result = finished.poll(20, TimeUnit.SECONDS);

        assertEquals(2, result.stats.numInserts);
        try (Cursor c = rows("old=0")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("2026-12-16T08:00:00+01:00", c.getString(0));
            assertEquals("Stau A22", c.getString(1));
            assertEquals("Stau A22 bei Brixen\n3 km", c.getString(2));
            assertEquals("http://report/2026-12-16T08:00:00+01:00", c.getString(3));
            assertEquals("Aktuelle Lage", c.getString(4));
            assertEquals("Wed, 16 Dec 2026 08:00:00 +0100", c.getString(5));
        }
        // LastSyncTraffic is a bookkeeping row in the same table. Its title holds the last sync
        // time as dd.MM.yyyy HH:mm, for example 16.12.2026 22:00 in the office-hours test.
        try (Cursor c = rows("guid='LastSyncTraffic'")) {
            c.moveToFirst();
            assertTrue(c.getString(1).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        }
    }

    @Test
    public void umlautsAcrossReadChunksStayWhole() throws Exception {
        // Two runs of two-byte letters split by one ASCII letter: the feed's byte 1024 or 2048
        // falls inside a letter
        String title = "ü".repeat(600) + "x" + "ä".repeat(600);
        serveFeed(item("a", "Aktuelle Lage", title));
        sync();

        try (Cursor c = rows("guid='a'")) {
            c.moveToFirst();
            // Equality fails if a chunk boundary splits a two-byte letter and each half is decoded
            // on its own.
            assertEquals(title, c.getString(1));
        }
    }

    @Test
    public void resyncLeavesItemsThatLeftTheFeedOld() throws Exception {
        serveFeed(item("a", "Aktuelle Lage", "Stau A22"), item("b", "Baustellen", "Baustelle SS49"));
        sync();
        // The second feed drops a and gives b a new title under the same guid.
        serveFeed(item("b", "Baustellen", "Baustelle SS49 aufgehoben"));
        SyncResult result = sync();

        // b already exists, so changing its title does not count as an insert.
        assertEquals(0, result.stats.numInserts);
        // a stays in the table, flagged old=1 rather than deleted.
        assertEquals(1, count("guid='a' AND old=1"));
        try (Cursor c = rows("old=0")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Baustelle SS49 aufgehoben", c.getString(1));
        }
    }

    @Test
    public void newRadarItemNotifiesOnlyWithPreference() throws Exception {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        serveFeed(item("a", "Radarkontrollen", "Radar Bozen"));
        sync();
        // With pref_notificationRadar unset, a new radar item posts no notification.
        assertEquals(0, shadowOf(manager).size());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_notificationRadar", true).commit();
        serveFeed(item("a", "Radarkontrollen", "Radar Bozen"), item("b", "Aktuelle Lage", "Stau A22"));
        sync();
        // With the preference on, a is already stored and b is not in a radar category, so still
        // nothing is posted.
        assertEquals(0, shadowOf(manager).size());

        serveFeed(item("c", "Controlli radar", "Radar Bolzano"));
        sync();
        // The Italian category Controlli radar also counts as radar. The notification text is the
        // item's description, with br turned into a newline.
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Radar Bolzano bei Brixen\n3 km",
                shadowOf(manager).getAllNotifications().get(0).extras.getString("android.text"));
    }

    /** Sets the clock to a Wednesday at 22:00 with the last sync at the given time that day. */
    private void afterCloseWithLastSyncAt(String lastSync) {
        Calendar now = Calendar.getInstance();
        // clear zeroes every field, so the target is exactly 22:00:00.000 in the default time
        // zone.
        now.clear();
        now.set(2026, Calendar.DECEMBER, 16, 22, 0);
        // The shadow clock is moved by the gap between its current time and the target, so
        // currentTimeMillis then reads Wednesday 22:00.
        ShadowSystemClock.advanceBy(Duration.ofMillis(now.getTimeInMillis() - ShadowSystem.currentTimeMillis()));
        ContentValues values = new ContentValues();
        // Uses the date and format the sync itself writes, so only the hour and minute change
        // between calls.
        values.put("title", "16.12.2026 " + lastSync);
        context.getContentResolver().update(FeedContract.Entry.CONTENT_URI, values, "guid='LastSyncTraffic'", null);
    }

    @Test
    public void officeHoursAllowOneSyncAfterClose() throws Exception {
        // The row must exist beforehand, because afterCloseWithLastSyncAt only updates it and
        // never inserts.
        ContentValues lastSync = new ContentValues();
        lastSync.put("guid", "LastSyncTraffic");
        lastSync.put("category", "LastSyncTraffic");
        lastSync.put("old", true);
        context.getContentResolver().insert(FeedContract.Entry.CONTENT_URI, lastSync);
        // This preference turns on the office-hours rule that limits syncing after closing time.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_BackgroundSyncOffice", true).commit();
        serveFeed(item("a", "Aktuelle Lage", "Stau A22"));

        afterCloseWithLastSyncAt("20:30");
        sync();
        // These two cases put closing time after 19:30 and no later than 20:30. A last sync at
        // 20:30 already came after close, so the 22:00 run stores nothing.
        assertEquals(0, count("guid='a'"));

        afterCloseWithLastSyncAt("19:30");
        sync();
        // A last sync at 19:30 came before close, so one run is allowed. It stores the item and
        // moves the last-sync time to the current clock.
        assertEquals(1, count("guid='a'"));
        try (Cursor c = rows("guid='LastSyncTraffic'")) {
            c.moveToFirst();
            assertEquals("16.12.2026 22:00", c.getString(1));
        }
    }

    @Test
    public void serverDownCountsIoExceptionAndWritesNothing() {
        // With the server stopped, nothing listens on the proxy port, so the fetch fails.
        server.stop();
        SyncResult result = sync();

        // The failure is counted in the stats rather than thrown, and no row is written, not even
        // LastSyncTraffic.
        assertEquals(1, result.stats.numIoExceptions);
        assertEquals(0, count(null));
    }
}
