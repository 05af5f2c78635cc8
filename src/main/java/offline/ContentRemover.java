package offline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.offline.DatabaseHelper;
import app.offline.OfflineUtil;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;

import tasks.DeferredAction;

/**
 * Deletes a content: its folder goes at once and its library row is marked deleted (status 5),
 * which DeleteContentService purges once the row is out of the download history.
 */
public final class ContentRemover {
    public static void remove(Context context, int id) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        Cursor cursor = database.rawQuery("select path, location from library where _id=?;", new String[]{String.valueOf(id)});
        // An empty path would name the offline folder itself.
        if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0).trim())) {
            OfflineUtil.deleteFile(OfflineContentHelper.getOfflineDir(context, cursor.getInt(1)) + '/' + cursor.getString(0).trim());
        }
        cursor.close();
        database.execSQL("update library set status=5 where _id=?;", new Object[]{id});
        // Starts the purge, retrying once a second while the library is busy.
        new DeferredAction(context, 5).run();
    }
}
