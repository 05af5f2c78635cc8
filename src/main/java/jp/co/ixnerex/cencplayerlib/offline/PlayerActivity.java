/*
 * When playback finishes, saves the resume position and duration for the library row, then tries
 * to renew the offline license for that content. The row ID comes from the descriptor's
 * selectionFlags. The position comes from the live player or the holder's stored value and resets
 * to zero near the end. The row is read back for its name, revision and file location, and the
 * media file is loaded for its license URL. The renewal runs synchronously and is posted as a
 * DeferredAction to a background handler if it throws.
 */
package jp.co.ixnerex.cencplayerlib.offline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.HandlerThread;

import com.google.android.exoplayer2.Player;

import app.offline.DatabaseHelper;
import app.offline.LicenseRecordUpdate;
import app.offline.MediaParcel;
import app.offline.OfflineLicenseUtils;

import app.params.MediaDescriptor;
import app.params.PlayerHolder;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;

import tasks.DeferredAction;

/**
 * ダウンロード済みコンテンツ再生用の {@link app.player.PlayerActivity} 実装.
 *
 * <p>各種コールバックを利用しデータベース書き込みなどを行います。 プレイヤーの機能自体はオーバーライド元と実質的に同等です。
 */
public class PlayerActivity extends app.player.PlayerActivity {

    @Override
    public final void onCompleted() {
        MediaDescriptor desc = playerFragment.movie;
        // Nothing is saved without a descriptor and a trackId.
        if (desc != null && desc.trackId != null) {
            Context context = getApplicationContext();
            int libraryId = desc.selectionFlags;
            PlayerHolder holder = playerFragment.playerHolder;
            long position;
            if (holder == null) {
                position = 0L;
            } else {
                Player player = holder.player;
                // The live content position is used when a player exists, otherwise the holder's
                // stored position. No holder at all counts as the start.
                position = player != null ? player.getContentPosition() : holder.positionMs.longValue();
            }
            String relativePath;
            long duration = playerFragment.getDuration();

            // 残りが5秒未満なら再生位置を先頭に戻す
            if (duration - position < 5000) {
                position = 0;
            }

            // ステップ1: ライブラリを更新する.
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            SQLiteDatabase database = dbHelper.getWritableDatabase();

            // The values are passed as string bind arguments, not concatenated into the SQL.
            database.execSQL(
                    "update library set start_position=?, duration=? where _id=?;",
                    new String[] {
                        String.valueOf(position),
                        String.valueOf(duration),
                        String.valueOf(libraryId)
                    });

            // ステップ2: ライセンスレコードを更新する.
            String universalName;
            String revision;
            String licenseUrl;
            String path;

            Cursor libraryCursor =
                    database.rawQuery(
                            "select universal_name, revision, path, location from library"
                                    + " where _id=?;",
                            new String[] {String.valueOf(libraryId)});

            if (libraryCursor.moveToFirst()) {
                universalName = libraryCursor.getString(0);
                revision = libraryCursor.getString(1);
                relativePath = libraryCursor.getString(2);
                int location = libraryCursor.getInt(3);
                // location selects the offline base directory, and the stored path is relative to
                // it.
                path = OfflineContentHelper.getOfflineDir(context, location) + "/" + relativePath;
            } else { // あるはずがないエラー
                libraryCursor.close();
                return;
            }
            libraryCursor.close();

            // ファイルを読み込んでライセンスURLを知る
            MediaParcel mediaParcel = new MediaParcel();
            // If loading fails, only the license step is skipped; the position update above has
            // already been written.
            if (!mediaParcel.load(path)) {
                return;
            }
            licenseUrl = mediaParcel.getLicenseUrl();

            if (licenseUrl == null) {
                // ライセンスURLが無い場合は何もしない
                return;
            }

            // 更新処理: 毎回ライセンス有効期限更新リクエスト
            LicenseRecordUpdate r =
                    new LicenseRecordUpdate(
                            context, universalName, revision, licenseUrl);
            HandlerThread thread = OfflineLicenseUtils.OfflineThread.thread;
            // 失敗した場合はバックグラウンドのハンドラで再度実行する
            Boolean issued = null;
            // issued stays null only when updateLicenseRecord throws, and only then is the same
            // request, r, posted to a new OfflineThread's handler for another attempt.
            try {
                OfflineLicenseUtils.updateLicenseRecord(
                        context, universalName, revision, licenseUrl);
                issued = Boolean.TRUE;
            } catch (Exception e) {
            }

            if (issued == null) {
                new OfflineLicenseUtils.OfflineThread().handler.post(new DeferredAction(r, 6));
            }
        }
    }

    @Override
    public final void onTitleChanged(String title) {
        super.onTitleChanged(title);
    }
}
