/*
 * Holds the names shared by the content provider and its database: the authority and base URI, the
 * entries table with its content URI, MIME types and column names, and extra label and key
 * strings. The entries content URI is derived from the base URI plus the entries path, so changing
 * the authority changes every URI built from it.
 */
package eldelia.com.suedtirolverkehr.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class FeedContract {
    // The authority for the provider
    public static final String CONTENT_AUTHORITY = "eldelia.com.suedtirolverkehr";
    // The base content URI
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    // Paths - these are the endings of the Uris
    private static final String PATH_ENTRIES = "entries";
    /**
     * Category label constants in Italian and German, kept as literal text.
     */
    public static final String CAT_RADAR_ITA = "Controlli radar";
    public static final String CAT_RADAR_DEU = "Radarkontrollen";



    /**
     * Private constructor, so this holder of constants cannot be instantiated.
     */
    private FeedContract() {

    }

    // Entries table
    public static class Entry implements BaseColumns {

        /**
         * Table name used for the entries; the column constants below name its columns, and the
         * _ID column comes from BaseColumns.
         */
        public static final String TABLE_NAME = "trafficlist";

        // The content Uri
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_ENTRIES).build();

        // The MIME type for a list or for an item
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.suedtirolverkehr.entries";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.suedtirolverkehr.entry";

        // Columns
        public static final String COLUMN_NAME_GUID = "guid";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_URL = "url";
        public static final String COLUMN_NAME_CATEGORY = "category";
        public static final String COLUMN_NAME_PUBDATE = "pubdate";
        public static final String COLUMN_NAME_OLD = "old";
        public static final String COLUMN_NAME_OFFLINE = "offline";
        public static final String COLUMN_NAME_READ = "read";

        /**
         * Key strings whose values equal their constant names.
         */
        public static final String MAP_V = "MAP_V";
        public static final String MAP_R = "MAP_R";
        public static final String MAP_G = "MAP_G";
        public static final String MAP_O = "MAP_O";
        public static final String MAP_NET = "MAP_NET";

        /**
         * Keys for last-sync times of traffic and map; their stored strings differ from the
         * constant names, so refer to the constants rather than the literals.
         */
        public static final String TIME_SyncTraffic = "LastSyncTraffic";
        public static final String TIME_SyncMap = "LastSyncMap";

    }
}
