/*
 * Fragment that runs offline playback, download requests and their dialogs. onAttach creates the
 * dialog host, keeps the host as listener if it implements OfflineListener, reads the storage
 * flags and opens the writable database that the playback and dialog code use. initialize checks
 * the clock, starts the initialisation service and registers the broadcast receivers. Launch
 * requests enter through handleRequest, which starts download preparation or a license retake. A
 * request is held in pendingRequest while a storage notice is shown, and is resumed by
 * setServiceReady, onActivityResult or the notice dialog. Playback goes through openContent, which
 * either starts playback directly or calls requestPlayback, whose loader callback starts it once
 * loading finishes.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import androidx.core.content.ContextCompat;

import app.offline2.OfflineDialogFragment;

import dialog.DialogHost;
import util.PathBuilder;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.offline.service.DeleteContentService;
import jp.co.ixnerex.cencplayerlib.offline.service.InitializeService;
import jp.co.ixnerex.cencplayerlib.offline.service.PrepareDownloadService;
import jp.co.ixnerex.cencplayerlib.offline.service.RetakeLicenseService;

import app.loader.LoaderFactory;

import app.loader2.ContentLoader;

import offline.ContentRemover;
import app.offline.DatabaseHelper;
import app.offline.DownloadNetwork;
import app.offline.DownloadState;
import app.offline.IdRequest;
import app.offline.ImageCache;
import app.offline.DeferredTask;
import app.offline.MediaParcel;
import app.offline.OfflineBroadcastHandler;
import offline.OfflineRefreshListener;
import app.offline.OfflineLicenseUtils;
import app.offline.OfflineUtil;

import app.params.AppParams;
import app.params.OfflinePartReceiver;

/**
 * オフラインコンテンツの再生とダウンロードを制御するFragmentです。
 *
 * <p>
 *      装着されたContextが {@link OfflineContentFragment.OfflineListener} を実装していれば
 *      そのインスタンスをリスナとして保持します。
 */
public class OfflineContentFragment extends Fragment
    implements OfflineDialogFragment.Callback, OfflineRefreshListener,
               HelperLifecycleObserver.LifecycleHost {
    /**
     * initialize passes these keys to OfflineMessageReceiver.create, which builds the message
     * receiver from them.
     */
    public static final ArrayList<String> messageKeys = new ArrayList<>(Arrays.asList(
            "message_now_moving",
            "message_now_downloading",
            "message_error_no_network",
            "message_error_no_wifi",
            "message_error_out_of_disk_space",
            "message_pending_2gb_limit",
            "message_error_4gb_limit",
            "message_prepare_download_done",
            "message_retake_license_done",
            "message_system_error",
            "message_service_initialize_error"
    ));

    /**
     * Set in onAttach only when the host implements OfflineListener, and cleared in onDestroy.
     * Every use below checks it for null first.
     */
    public OfflineListener listener;
    public OfflineMessageReceiver downloadManager;
    public DialogHost dialogController;
    /**
     * The type 102 dialog callbacks index this array with the dialog's id after checking that the
     * id is not -1 and is below the length. It must be filled before such a dialog answers.
     */
    public int[] positions;
    public OfflinePartReceiver statusObserver;
    /**
     * Stays null until onAttach. openContent and the type 103 dialog callbacks use it without a
     * null check, so they rely on onAttach having run.
     */
    public SQLiteDatabase database = null;
    /**
     * Both flags are set in onAttach from the storage state and are read together only by
     * needsStorageNotice.
     */
    public boolean hasRemovableStorage = false;
    public boolean sdCardLimited = false;

    /**
     * 処理の結果を受け取るリスナ
     */
    public interface OfflineListener {
        /**
         * キャッシュがクリアされた場合に通知されます
         */
        void onCacheCleared();

        void onSettingsRequested();

        void onDownloadsChanged();

        /**
         * コンテンツが削除された場合に通知されます。
         */
        void onContentRemoved();

        boolean ensureStorageChosen();

        void onInitializeRequired();

        /** A download's progress gave way to the next message. */
        void hideProgress();
    }

    /** The loader callbacks of this fragment. */
    public abstract class Callback implements LoaderFactory.LoaderCallbacks {
        /**
         * Gives the loader callback code a direct reference to the enclosing fragment.
         */
        public final OfflineContentFragment fragment = OfflineContentFragment.this;
    }

    /** Set when the initialisation service reports it is done; requests wait for it. */
    public boolean serviceReady = false;

    /**
     * The held request is cleared before handleRequest runs. If handleRequest holds it again for a
     * storage notice, that new value is not wiped afterwards.
     */
    public final void setServiceReady(boolean ready) {
        this.serviceReady = ready;
        // A link that came before the library was ready goes on now.
        if (ready && null != pendingRequest) {
            final AppParams arguments = pendingRequest;
            pendingRequest = null;
            handleRequest(arguments);
        }
    }


    // 初期化処理
    public final void initialize() {
        // The clock check runs on its own thread, but join blocks the caller until it ends. An
        // interrupt is only logged, and initialisation goes on.
        try {
            // 時刻異常チェック
            if (OfflineUtil.isDateTimeSettingsRequired(getContext())) {
                // スレッド開始
                Thread checkThread = new Thread(new OfflineDateTimeCheckRunnable(getContext()));
                checkThread.start();
                checkThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // UserAgentの保存
        OfflineUtil.saveUserAgent(getContext());

        // 初期化サービスを実行
        if (!InitializeService.startIfNotRunning(getContext(), InitializeService.START_MODE.ACTION_NORMAL)) {
            // Caches are cleared without starting the delete service, because repairDatabase is
            // false.
            clearDownloads(false);
            // The library was ready already, so no initialised message comes.
            setServiceReady(true);
        }

        // Both receivers pass broadcasts to a new OfflineBroadcastHandler bound to this fragment.
        // The message receiver is built from messageKeys.
        this.statusObserver = new OfflinePartReceiver(
                getContext(), new OfflineBroadcastHandler(this)
        );
        this.downloadManager = OfflineMessageReceiver.create(
                getContext(), messageKeys, new OfflineBroadcastHandler(this)
        );

        // Called with no ids, so the loader gets arg_id -1.
        if (IdRequest.enabled) {
            startLoader();
        }
    }


    // 新しいダウンロードを開始する
    public final void startPrepareDownload(AppParams arguments) {
        // ダイアログ表示
        {
            // The builder starts from the current dialog. The dialog it shows replaces
            // controller.dialog, so later dialog calls act on this one.
            final DialogHost controller = this.dialogController;
            final Context context = (Context) controller.context;
            final OfflineDialogFragment dialog = (OfflineDialogFragment) controller.dialog;
            final FragmentManager fragmentManager = controller.fragmentManager;
            final Fragment fragment = (Fragment) controller.fragment;
            final OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(dialog);
            builder.message = context.getString(R.string.offline_message_preparing_to_download);
            builder.loading = true;
            builder.targetFragment = fragment;
            controller.dialog = builder.show(fragmentManager);
        }

        // From here a thread of its own polls DownloadState.ready every 100 ms, so the calling
        // (UI) thread goes on and the progress dialog above shows while it waits.
        Context context = getContext();

        // The context is taken before the thread starts, so the thread uses that value even if the
        // fragment detaches while it waits.
        new Thread(() -> {
            // 初期化が完了するまで待機する
            while (!DownloadState.ready) {
                OfflineUtil.sleep(100L);
            }

            // 新しいダウンロードを開始する
            Intent intent = new Intent(context, PrepareDownloadService.class);
            intent.putExtra("extra_app_parameters", arguments);
            // API level 26 and later need startForegroundService; older levels start the service
            // normally.
            if (26 <= Build.VERSION.SDK_INT) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        }).start();
    }


    // 再生の処理
    public final void openContent(int id) {
        // A detached fragment returns quietly, since every step below needs a context.
        if (null == getContext()) {
            return;
        }

        // システム日付チェック
        if (!isClockValid()) {
            return;
        }

        // DBからコンテンツ情報を取得
        String universalName, revision, filePath;
        int status, location;
        
        {
            // Reads the single library row for the id; a missing row ends the call without any
            // message.
            Cursor cursor = database.rawQuery(
                    "select universal_name, revision, path, status, location from library where _id=?",
                    new String[]{ String.valueOf(id) }
            );
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            
            universalName = cursor.getString(0);
            revision      = cursor.getString(1);
            filePath      = cursor.getString(2);
            status        = cursor.getInt(3);
            location      = cursor.getInt(4);
            
            cursor.close();
        }
        
        // ダウンロード済みコンテンツのパスを取得
        filePath  = OfflineContentHelper.getOfflineDir(getContext(), location) + "/" + filePath;

        // メディア情報をロード
        MediaParcel mediaParcel = new MediaParcel();
        // Media info that fails to load ends the call silently.
        if (!mediaParcel.load(filePath)) {
            return;
        }

        // 実ファイルのパスを取得
        String mediaPath = OfflineUtil.getCanonicalPath2(PathBuilder.concat(filePath, "/").append(
                mediaParcel.getMediaUrl()
        ).toString());

        // 再生するメディアタイプがサポートされているかをチェック
        final int mediaType = OfflineUtil.resolveMediaType(getContext(), mediaPath, mediaParcel.getMediaType());
        // Media type 2 goes straight to playback. Type 1 passes through the license checks below,
        // and any other value shows the unsupported toast.
        if (2 != mediaType) {
            if (1 != mediaType) {
                Toast.makeText(
                        getContext(), getString(R.string.offline_error_media_type_is_not_supported), Toast.LENGTH_LONG
                ).show();
                return;
            }

            // ライセンスの残り時間を取得
            String retakeLicenseUrl = mediaParcel.getLicenseRetakeUrl();
            long remainTime = OfflineLicenseUtils.getPlaybackTimeLeft(getContext(), universalName, revision);

            // Status 0 does nothing. Status 3 or more with time 0 or -9223372036854775807 shows a
            // dialog or opens the retake URL, Long.MIN_VALUE calls requestPlayback, and other
            // values play. Lower statuses call requestPlayback for 0, Long.MIN_VALUE or
            // -9223372036854775807, and play otherwise. For example, status 1 with remainTime 0
            // goes to requestPlayback.
            if (0 == status) {
                return;

            // ステータスに応じて期限切れか否かをみて再取得を促す
            } else if (3 <= status) {
                if ((0 == remainTime)
                        || (-9223372036854775807L == remainTime)) {
                    // 再取得用のURLがなければダイアログを表示する
                    if (TextUtils.isEmpty(retakeLicenseUrl)) {
                        // A remaining time of 0 gives the expired dialog; the other value gives
                        // the unavailable dialog.
                        if (0 == remainTime) {
                            this.dialogController.showLicenseExpired(id);
                        } else {
                            this.dialogController.showLicenseUnavailable(id);
                        }
                    } else {
                        // The URI is the app's package name, ":browse:" and the retake URL. It is
                        // opened as an ACTION_VIEW intent.
                        Uri uri = Uri.parse(getContext().getPackageName() + ":browse:" + retakeLicenseUrl);
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                    return;
                }

                if (Long.MIN_VALUE == remainTime) {
                    requestPlayback(id);
                    return;
                }
            } else {
                if ((0 == remainTime)
                        || (Long.MIN_VALUE == remainTime)
                        || (-9223372036854775807L == remainTime)) {
                    requestPlayback(id);
                    return;
                }
            }
        }

        OfflineContentHelper.startPlayback(getContext(), id);
    }


    // 再生するコンテンツの再生前チェック
    public final void requestPlayback(int id) {
        if (getContext() == null) {
            return;
        }

        // ネットワーク接続状態をチェック
        final int networkType = OfflineUtil.getNetworkType(getContext());
        // Network type 1 shows the no-network dialog. When mobile networks are not allowed, any
        // type other than 3 shows the no-wifi dialog. Both checks come before the clock check.
        if (1 == networkType) {
            this.dialogController.showNoNetwork();
            return;
        }

        // 利用可能なネットワークかをチェック
        if (!DownloadNetwork.isMobileNetworkAllowed(getContext())
                && (3 != networkType)) {
            this.dialogController.showNoWifiError();
            return;
        }

        // システム日付チェック
        if (!isClockValid()) {
            return;
        }

        // Loading starts before the progress dialog shows; the loader callback handles the result.
        startLoader(id);
        this.dialogController.showProgress();
    }


    // 日付設定状況をチェック
    public final boolean isClockValid() {
        // Showing the date settings dialog is a side effect of a false result, so callers just
        // return.
        if (OfflineUtil.isDateTimeSettingsRequired(getContext())) {
            this.dialogController.showDateTimeSettings();
            return false;
        }

        return true;
    }


    // コンテンツロード
    public final LoaderFactory.LoaderCallbacks loaderCallbacks = new Callback() {
        @Override
        public final void onLoadFinished(ContentLoader loader, Object value) {
            // A result of -1 posts a LoaderCallbacksTask instead of starting playback.
            final Integer id = (Integer) value;
            final Fragment fragment = OfflineContentFragment.this;

            // ローダーを破棄する
            LoaderFactory.create(fragment).destroyLoader(loader.loadId);

            // The DeferredTask with 1 runs on the UI thread whenever an activity is attached,
            // whatever the result is.
            if (fragment.getActivity() != null) {
                fragment.getActivity().runOnUiThread(new DeferredTask(this, 1));
            }

            // A result of -1 posts the DeferredTask with 0 to a Handler on the current thread's
            // looper; any other id starts playback for that id.
            if ((-1) == id.intValue()) {
                new Handler().post(new DeferredTask(this, 0));
            } else {
                OfflineContentHelper.startPlayback(fragment.getContext(), id);
            }
        }

        @Override
        public final void onLoaderReset() {
        }

        @Override
        public final IdRequest onCreateLoader(Bundle args) {
            return new IdRequest(
                    getContext(), args.getInt("arg_id")
            );
        }
    };


    // ロード開始
    public final void startLoader(int ...ids) {
        // Exactly one id passes that id; none or several pass -1. For example, startLoader() gives
        // -1, startLoader(5) gives 5, and startLoader(1, 2) gives -1.
        Bundle args = new Bundle();
        args.putInt("arg_id", (1==ids.length) ? ids[0] : -1);
        LoaderFactory.create(this).initLoader(args, this.loaderCallbacks);
    }


    public final void handleRequest(AppParams arguments) {
        if (null == arguments) {
            return;
        }

        final String launchParam = arguments.launchParam;
        // "plain" gives MODE_PLAINTEXT and "fancy" gives MODE_CIPHERTEXT. Anything else, null
        // included, gives MODE_PLAYLIST.
        int openMode = "plain".equals(launchParam) ? MODE_PLAINTEXT
                : ("fancy".equals(launchParam) ? MODE_CIPHERTEXT : MODE_PLAYLIST);

        // plain指定でもモードコード6でもなければカテゴリに応じて処理を振り分ける
        if ((MODE_PLAINTEXT != openMode)
                && (6 != arguments.getOpenModeCode())) {
            int openCategory;

            // Switching on a String throws NullPointerException for null, so category must be set
            // on this path.
            switch (arguments.category) {
                case "/start/":
                    openCategory = OPEN_START;
                    break;

                case "/activity/quit/":
                    openCategory = OPEN_ACTIVITY_QUIT;
                    break;

                case "/heartbeat/":
                    openCategory = OPEN_HEARTBEAT;
                    break;

                case "/castle/":
                    openCategory = OPEN_CASTLE;
                    break;

                case "/config/":
                    openCategory = OPEN_CONFIG;
                    break;

                case "/license/":
                    openCategory = OPEN_LICENSE;
                    break;

                default:
                    openCategory = OPEN_OTHER;
                    break;
            }

            // Only index results 2 and 5 act; any other result returns with nothing done.
            switch (PathBuilder.toIndex(openCategory)) {
                case 2:
                    // ストレージの確認が必要なら確認ダイアログを表示して要求を保留する
                    if (this.needsStorageNotice()) {
                        this.dialogController.showStorageNotice();
                        this.pendingRequest = arguments;
                    } else {
                        this.startPrepareDownload(arguments);
                    }
                    break;

                case 5:
                    this.dialogController.showProgress();

                    RetakeLicenseService.start(getContext(), arguments);
                    break;
            }
            // Requests on this path never reach the direct download below.
            return;
        }

        // ストレージの確認が必要なら確認ダイアログを表示して要求を保留する
        if (this.needsStorageNotice()) {
            this.dialogController.showStorageNotice();
            this.pendingRequest = arguments;
            return;
        }

        startPrepareDownload(arguments);
    }

    /**
     * ストレージに関する確認ダイアログを表示する必要があるかを判定します。
     * @return 確認ダイアログを表示する必要があるか否か
     */
    public final boolean needsStorageNotice() {
        // A notice is needed only when both storage flags are true, the destination type is not 0,
        // and the marker file is missing in the location 1 offline directory.
        if (!this.hasRemovableStorage || !this.sdCardLimited) {
            return false;
        }

        if (OfflineUtil.getDestinationStorageType(getContext()) == 0) {
            return false;
        }

        // 確認済みを示すファイルが置かれていなければ表示が必要
        final String path = new StringBuilder()
                .append(OfflineContentHelper.getOfflineDir(getContext(), 1))
                .append("/.E4A3DD1C-5744-431C-A67E-33D5B17A6637")
                .toString();
        final File file = new File(path);
        return !file.exists();
    }


    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // The dialog host is rebuilt on each attach with the current context and fragment manager.
        this.dialogController = new DialogHost(context, this, getFragmentManager());

        if (context instanceof OfflineListener) {
            this.listener = (OfflineListener) context;
        }

        this.hasRemovableStorage = OfflineUtil.hasRemovableStorage(context);
        // sdCardLimited is true only when the storage status is exactly 2.
        this.sdCardLimited       = OfflineUtil.getStorageStatus(context) == 2;

        database = DatabaseHelper.getInstance(context).getWritableDatabase();
        ImageCache.getInstance(context);

        getLifecycle().addObserver(new HelperLifecycleObserver(this));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.listener = null;
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Leaving the screen resets the shared selection state to 0.
        DownloadState.selectionState = 0;
    }

    /**
     * ダイアログで肯定操作がされた際のコールバックです
     *
     * @param fragment インスタンス
     */
    @Override
    public final void onDialogRequested(OfflineDialogFragment fragment) {
        // callbackId picks the action. id carries a content id or a list position, depending on
        // the type. checked is the checkbox state and may be null.
        final int type = fragment.callbackId;
        final int value = fragment.id;
        final Boolean checked = fragment.checked;
        
        if (101 == type) {
            openContent(value);
            return;
        }

        if (102 == type) {
            DownloadState.selectionState = 0;
            if (-1 != value) {
                // Positions of -1 or beyond the array are ignored, but the selection state has
                // already been reset.
                if (value < positions.length) {
                    openContent(positions[value]);
                }
            }
            return;
        }

        if (106 == type) {
            if (listener != null) {
                listener.onSettingsRequested();
            }
            return;
        }

        if (103 == type) {
            if (-1 == value) {
                return;
            }

            // The cause is reset before the preparation service is started for the same content
            // id.
            database.execSQL(
                    "update library set cause=0 where _id=?;",
                    new String[]{ String.valueOf(value) }
            );

            // 新しいダウンロードを開始する
            Context context = getContext();
            Intent intent = new Intent(context, PrepareDownloadService.class);
            intent.putExtra("extra_content_id", value);
            if (26 <= Build.VERSION.SDK_INT) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }

            if (null != listener) {
                listener.onInitializeRequired();
            }
            return;
        }

        if (112 == type) {
            if (null != checked && checked) {
                // Ticking the checkbox leaves the marker, so needsStorageNotice returns false from
                // then on.
                OfflineUtil.touchFile(
                        OfflineContentHelper.getOfflineDir(getContext(), 1) + "/.E4A3DD1C-5744-431C-A67E-33D5B17A6637",
                        new Date());
            }

            // 保留していた要求でダウンロードを開始する
            final AppParams arguments = this.pendingRequest;
            this.pendingRequest = null;
            startPrepareDownload(arguments);
            return;
        }

        if (113 == type) {
            // NEW_TASK starts the system date settings screen in its own task.
            final Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        // Types 110 and 111 both remove the content and then notify the listener.
        if ((110 == type)
                || (111 == type)) {
            ContentRemover.remove(getContext(), value);

            if (null != this.listener) {
                this.listener.onContentRemoved();
            }
        }
    }

    /**
     * ダイアログがキャンセルされた際のコールバックです
     */
    @Override
    public final void onDialogCancelled(DialogFragment fragment) {
        final OfflineDialogFragment dialogFragment = (OfflineDialogFragment) fragment;
        final int type = dialogFragment.callbackId;
        final int value = dialogFragment.id;
        final Boolean checked = dialogFragment.checked;
        
        if (102 == type) {
            if (-1 != value) {
                if (value < this.positions.length) {
                    // Cancelling with a valid position records that position's id with state 2;
                    // any other cancel sets state 0.
                    DownloadState.selectedId = this.positions[value];
                    DownloadState.selectionState = 2;
                    return;
                }
            }
            DownloadState.selectionState = 0;
            return;
        }

        if (103 == type) {
            if (-1 == value) {
                return;
            }

            // ライブラリ内で一意なパスとしてUUIDを作成
            final String uuid = UUID.randomUUID().toString();

            // パスとステータスを更新する
            database.execSQL(
                    "update library set path=?, status=4, downloaded_date=create_date where _id=?;",
                    new String[]{ uuid, String.valueOf(value) }
            );

            // Integer.valueOf makes this remove(Object), removing the id itself rather than the
            // element at index value.
            DownloadState.preservedIds.remove(Integer.valueOf(value));

            if (null != this.listener) {
                this.listener.onInitializeRequired();
            }

            return;
        }

        if (112 == type) {
            if (null != checked && checked) {
                OfflineUtil.touchFile(
                        OfflineContentHelper.getOfflineDir(getContext(), 1) + "/.E4A3DD1C-5744-431C-A67E-33D5B17A6637",
                        new Date());
            }
            // Cancelling still writes the marker when ticked, but drops the held request, so no
            // download starts.
            this.pendingRequest = null;
        }
    }

    // 初期化済みであれば強制的に再初期化する
    @Override
    public final void refresh() {
        // Forced reinitialisation happens only after DownloadState.ready is set; before that the
        // call does nothing.
        if (DownloadState.ready) {
            InitializeService.startIfNotRunning(getContext(), InitializeService.START_MODE.ACTION_FORCE_INITIALIZE);
        }
    }

    @Override
    public final void onActionModeChanged() {
    }
    
    @Override
    public final void onSelectionModeChanged() {
    }

    /**
     * Open modes derived from launchParam in handleRequest.
     */
    private static final int MODE_PLAYLIST = 1;
    private static final int MODE_PLAINTEXT = 2;
    private static final int MODE_CIPHERTEXT = 3;

    /**
     * Category codes from the request path, passed to PathBuilder.toIndex to choose the branch.
     */
    private static final int OPEN_OTHER         = 1;
    private static final int OPEN_START         = 4;
    private static final int OPEN_HEARTBEAT     = 2;
    private static final int OPEN_CONFIG        = 5;
    private static final int OPEN_LICENSE       = 6;
    private static final int OPEN_CASTLE        = 3;
    private static final int OPEN_ACTIVITY_QUIT = 7;

    /**
     * Set by handleRequest when a storage notice is shown. It is taken and cleared by
     * setServiceReady, by onActivityResult with code 2000 and by the type 112 dialog.
     */
    public AppParams pendingRequest = null;

    @Override
    public final void onActivityResult(int id, int result, Intent intent) {
        super.onActivityResult(id, result, intent);

        // 保留していた要求を処理する
        if (2000 == id) {
            final AppParams arguments = pendingRequest;
            pendingRequest = null;
            handleRequest(arguments);
        }
    }

    @Override
    public final void onRemove(int position) {
        // The position is passed to startLoader as the single id, so the loader gets that value as
        // arg_id.
        startLoader(position);
    }

    public final void clearDownloads(boolean repairDatabase) {
        if (null != listener) {
            listener.onCacheCleared();
        }

        // サムネイル画像をクリアする
        ImageCache.getInstance(getContext());
        LruCache cache = ImageCache.memoryCache;
        if (cache != null) {
            cache.evictAll();
        }

        // 必要であればコンテンツ削除サービスを起動する
        if (repairDatabase) {
            // The delete service runs only when a database repair is requested; initialize passes
            // false.
            DeleteContentService.start(getContext());
        }
    }
}
