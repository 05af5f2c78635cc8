/*
 * Deletes the temp file with a fixed name from the offline directory of mount point 0, and also
 * from mount point 1 when removable storage is present. Then it deletes library rows whose status
 * is 5 and history is 0.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.content.Context;

import app.offline.DatabaseHelper;
import app.offline.OfflineUtil;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;

// 不要コンテンツ削除（実体）
public class DeleteContentRunnable extends Runner {
    public final Context context;

    @Override
    public final void execute() { // 一時ファイル削除
        final Context context = this.context;

        // This is the inclusive upper bound of the loop. It is 0 without removable storage, so
        // only mount point 0 is cleaned, and 1 when removable storage exists, which adds mount
        // point 1.
        final int length =
            (OfflineUtil.hasRemovableStorage(context) ? 1 : 0);

        for (int mountPoint = 0; mountPoint <= length; mountPoint++) {
            // TEMPファイルの削除
            OfflineUtil.deleteFile(
                OfflineContentHelper.getOfflineDir(context, mountPoint) +
                "/.TEMP_534E5EBB-840A-4349-A6F3-6CDA53D99D4D");
        }

        // ステータス 5 のコンテンツを削除
        // 履歴以外のコンテンツが対象
        DatabaseHelper.getInstance(context).getWritableDatabase().
            execSQL("delete from library where status=5 and history=0;");
    }

    public DeleteContentRunnable(Context context) {
        this.context = context;
    }
}
