package app.offline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The library's entries: remove drops the entry of content that a new download overwrites (its
 * folder is already gone).
 */
public final class LibraryEntries {
    public static void remove(Context context, int id) {
        final String[] args = {String.valueOf(id)};
        final SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        database.execSQL("delete from library where _id=?;", args);
        database.execSQL("delete from wsdmetadata where library_id=?;", args);
        OfflineUtil.cancelNotification(context, id);
    }
}
