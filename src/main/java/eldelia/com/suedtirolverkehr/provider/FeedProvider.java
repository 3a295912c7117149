/*
 * Exposes one SQLite table through a ContentProvider with two URI shapes: the collection entries
 * and a single row entries/<id>. query, delete and update all pass the URI through where and
 * whereArgs, which narrow an item URI to its row id, while insert accepts only the collection URI.
 * FeedDatabase creates the table on first open.
 */
package eldelia.com.suedtirolverkehr.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the traffic reports, the map states and the last-sync rows in the SQLite table
 * FeedContract.Entry.TABLE_NAME. read, offline and old are integers 0/1.
 */
public class FeedProvider extends ContentProvider {
    private static final int ROUTE_ENTRIES = 1;
    private static final int ROUTE_ENTRIES_ID = 2;
    /**
     * NO_MATCH makes match return -1 for any unregistered URI, which the switches turn into
     * UnsupportedOperationException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(FeedContract.CONTENT_AUTHORITY, "entries", ROUTE_ENTRIES);
        // # matches only a numeric segment, so entries/abc falls to NO_MATCH.
        sUriMatcher.addURI(FeedContract.CONTENT_AUTHORITY, "entries/#", ROUTE_ENTRIES_ID);
    }

    private FeedDatabase mDatabaseHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened or created on the first query or
        // write.
        mDatabaseHelper = new FeedDatabase(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case ROUTE_ENTRIES:
                return FeedContract.Entry.CONTENT_TYPE;
            case ROUTE_ENTRIES_ID:
                return FeedContract.Entry.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        // The helper opens the database lazily on the first call and reuses it afterwards; a null
        // selection on the collection URI returns every row.
        return db.query(FeedContract.Entry.TABLE_NAME, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // An item URI is refused because AUTOINCREMENT assigns the row id on insert.
        if (sUriMatcher.match(uri) != ROUTE_ENTRIES) {
            throw new UnsupportedOperationException("Insert not supported on uri: " + uri);
        }
        // insertOrThrow throws SQLException on failure instead of returning -1, so the returned
        // URI always names a real row, e.g. id 12 gives CONTENT_URI/12.
        long id = mDatabaseHelper.getWritableDatabase().insertOrThrow(FeedContract.Entry.TABLE_NAME, null, values);
        return ContentUris.withAppendedId(FeedContract.Entry.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows removed; a null selection on the collection URI removes them
        // all.
        return mDatabaseHelper.getWritableDatabase().delete(FeedContract.Entry.TABLE_NAME,
                where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDatabaseHelper.getWritableDatabase().update(FeedContract.Entry.TABLE_NAME, values,
                where(uri, selection), whereArgs(uri, selectionArgs));
    }

    /**
     * An item uri adds its row id to the caller's selection.
     */
    private static String where(Uri uri, String selection) {
        switch (sUriMatcher.match(uri)) {
            case ROUTE_ENTRIES:
                return selection;
            case ROUTE_ENTRIES_ID:
                // concatenateWhere wraps both parts in parentheses and joins them with AND, or
                // returns just the id clause when selection is empty; e.g. entries/5 with guid=?
                // gives (guid=?) AND (_id=?).
                return DatabaseUtils.concatenateWhere(selection, FeedContract.Entry._ID + "=?");
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        // Java evaluates where before whereArgs in each call, so an unknown URI has already thrown
        // there; here it simply passes through.
        if (sUriMatcher.match(uri) != ROUTE_ENTRIES_ID) {
            return selectionArgs;
        }
        // The id goes last to match the clause order from where; e.g. args [T1] for entries/5
        // become [T1, 5].
        return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
    }

    /**
     * onCreate runs only when feed.db does not exist yet, so a schema change reaches installed
     * apps only through a version change.
     */
    static class FeedDatabase extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "feed.db";

        /**
         * AUTOINCREMENT keeps the ids of deleted rows from being reused.
         */
        private static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + FeedContract.Entry.TABLE_NAME + " (" +
                        FeedContract.Entry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        FeedContract.Entry.COLUMN_NAME_GUID + " TEXT," +
                        FeedContract.Entry.COLUMN_NAME_TITLE + " TEXT," +
                        FeedContract.Entry.COLUMN_NAME_DESCRIPTION + " TEXT," +
                        FeedContract.Entry.COLUMN_NAME_URL + " TEXT," +
                        FeedContract.Entry.COLUMN_NAME_CATEGORY + " TEXT," +
                        FeedContract.Entry.COLUMN_NAME_PUBDATE + " TEXT," +
                        FeedContract.Entry.COLUMN_NAME_OLD + " INTEGER," +
                        FeedContract.Entry.COLUMN_NAME_OFFLINE + " INTEGER," +
                        FeedContract.Entry.COLUMN_NAME_READ + " INTEGER)";

        FeedDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
