/*
 * Defines the SQLite database offline.db at version 1 with four tables, and hands out one shared
 * helper per process through getInstance.
 */
package app.offline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's offline database: the library rows, their licences, the licence retake list and the
 * WSDCF metadata. Inserts leave out the columns that have defaults here.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Created lazily under the class lock in getInstance and built from the application context,
     * so an activity passed in is not kept.
     */
    public static DatabaseHelper instance = null;

    public DatabaseHelper(Context context) {
        super(context, "offline.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (null == instance) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // library rows are keyed by _id; license and retake allow one row per universal_name and
        // revision pair, so a second insert of the same pair breaks the UNIQUE constraint;
        // wsdmetadata points to library only through library_id, with no foreign key.
        String[] sql = {"CREATE TABLE library (_id INTEGER PRIMARY KEY AUTOINCREMENT, universal_name TEXT, revision TEXT,"
                + " path TEXT, status INTEGER DEFAULT 0, cause INTEGER DEFAULT 0, location INTEGER DEFAULT 0, title TEXT,"
                + " total_size INTEGER DEFAULT 0, downloaded_size INTEGER DEFAULT 0, history INTEGER DEFAULT 1,"
                + " downloaded_date TEXT DEFAULT '', create_date TEXT DEFAULT '', overwrite_id INTEGER DEFAULT -1,"
                + " start_position INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, allow_playback INTEGER DEFAULT 0)",
                "CREATE TABLE license (universal_name TEXT, revision TEXT, keyset_id TEXT DEFAULT '',"
                + " licensed_date TEXT DEFAULT '', remaining_time INTEGER DEFAULT 0, purchase_time INTEGER DEFAULT 0,"
                + " played_date TEXT DEFAULT '', update_date TEXT DEFAULT '', UNIQUE (universal_name, revision))",
                "CREATE TABLE retake (universal_name TEXT, revision TEXT, license_url TEXT, media_url_path TEXT,"
                + " UNIQUE (universal_name, revision))",
                "CREATE TABLE wsdmetadata (_id INTEGER PRIMARY KEY AUTOINCREMENT, library_id INTEGER, package_urn TEXT,"
                + " bit_rate TEXT, content_description TEXT, content_name TEXT, content_type TEXT, content_uri TEXT,"
                + " content_vendor TEXT, icon_uri TEXT, link_uri TEXT, rights_issuer TEXT, split TEXT)"
        };
        // Runs only when the database file does not exist yet, with the statements executed in
        // array order.
        for (String s : sql) {
            db.execSQL(s);
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
