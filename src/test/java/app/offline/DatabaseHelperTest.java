/*
 * Checks the defaults that the library and license tables give columns an insert leaves out, on
 * the helper's writable database under Robolectric. One test inserts a library row naming only the
 * columns the download preparation writes and reads back status, history, cause, sizes and
 * downloaded date. The other sends three "replace into license" statements to show that content
 * and revision together hold a single row, and that a replace fills unnamed columns from their
 * defaults.
 */
package app.offline;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private SQLiteDatabase db() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** A row as the download preparation inserts it is preparing, shown in the history, with no sizes yet. */
    @Test
    public void libraryInsertGetsTheDefaultsTheListsRead() {
        SQLiteDatabase db = db();
        // Status, history, cause, the sizes and downloaded_date are left out, so every value read
        // below comes from the table's defaults.
        db.execSQL("insert into library(universal_name, revision, path, location, title, overwrite_id, create_date) values(?, ?, ?, ?, ?, ?, ?);",
                new String[]{"v_1", "1", "v_1", "0", "Title", "-1", "2024-01-01 00:00:00.000 +0000"});
        Cursor c = db.rawQuery("select status, history, cause, total_size, downloaded_size, downloaded_date from library where universal_name=?",
                new String[]{"v_1"});
        c.moveToFirst();
        // Expected defaults: status 0, history 1, cause 0, both sizes 0 and an empty downloaded
        // date, which the lists read as a preparing row still in the history.
        assertEquals(0, c.getInt(0));
        assertEquals(1, c.getInt(1));
        assertEquals(0, c.getInt(2));
        assertEquals(0L, c.getLong(3));
        assertEquals(0L, c.getLong(4));
        assertEquals("", c.getString(5));
        c.close();
    }

    /** "replace into license" keeps one licence per content and revision. */
    @Test
    public void licenseIsOneRowPerContentAndRevision() {
        SQLiteDatabase db = db();
        db.execSQL("replace into license(universal_name, revision, keyset_id, update_date) values(?, ?, ?, ?);", new String[]{"v_2", "1", "a", "d1"});
        // Same content and revision as the row before, so replace deletes that row and inserts a
        // new one, and keyset_id falls back to its default instead of keeping "a".
        db.execSQL("replace into license(universal_name, revision, update_date) values(?, ?, ?);", new String[]{"v_2", "1", "d2"});
        // A different revision makes a second row, which the revision 1 query below leaves out.
        db.execSQL("replace into license(universal_name, revision, update_date) values(?, ?, ?);", new String[]{"v_2", "2", "d3"});
        Cursor c = db.rawQuery("select keyset_id, played_date from license where universal_name=? and revision=?", new String[]{"v_2", "1"});
        // Only one row survives for revision 1 even though two statements wrote it.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("", c.getString(0));
        assertEquals("", c.getString(1));
        c.close();
    }
}
