/*
 * Packs one of several delayed or background jobs into a Runnable so it can be posted to a Handler
 * or run on a thread. The action code chosen at construction picks the job, and the target is cast
 * to the type that job expects. Several jobs repost themselves to form polling loops: detail
 * refresh and library reload every 10 s, home start-up and dialog progress every 100 ms, and
 * content deletion every second until it starts. The default job builds the player for a
 * PlaybackFragment, prepares its media source with optional DRM, and starts logging and the web
 * API helper.
 */
package tasks;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.offline.DetailActivity;
import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;
import jp.co.ixnerex.cencplayerlib.offline.service.DeleteContentService;
import jp.co.ixnerex.cencplayerlib.offline.service.InitializeService;
import jp.co.ixnerex.cencplayerlib.offline.service.SmartForegroundService;
import jp.co.ixnerex.cencplayerlib.player.logger.LogSenderManager;
import app.offline.DownloadState;
import app.offline.IdRequest;
import app.offline.LicenseRecordUpdate;
import app.offline.OfflineLicenseUtils;
import app.offline.OfflineUtil;
import app.offline2.OfflineDialogFragment;
import app.offline2.OfflineLibraryFragment;
import app.playback.PlaybackFragment;
import app.playback.PlayerEventListener;
import app.params.AppParams;
import app.params.MediaDescriptor;
import app.params.PlaybackManager;
import app.params.PlaybackSource;
import app.params.PlayerCallback;
import app.params.PlayerConfig;
import app.params.PlayerHolder;
import util.DeviceUtil;
import util.PathBuilder;
import useragent.UserAgentBuilder;
import app.webapi.WebApiHelper;

import org.json.JSONException;

public final class DeferredAction implements Runnable {
    /**
     * Selects the job in run(). Codes 3 to 9 have their own cases and any other value runs the
     * player start-up path, so an unknown code still casts the target to PlaybackFragment.
     */
    public final int action;
    /**
     * Must be an instance of the type the chosen action casts to; otherwise run() throws
     * ClassCastException.
     */
    public final Object target;

    public DeferredAction(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    // Runs the deferred action selected by the index passed at construction.
    @Override
    public final void run() {
        int flag = 0;
        switch (action) {
            case 3:
                DetailActivity detailActivity = (DetailActivity) this.target;
                // Views are refreshed only while the item is absent from the moving map and
                // IdRequest.enabled is false. The reschedule below happens either way.
                if (DownloadState.moving.get(detailActivity.itemId) == null && !IdRequest.enabled) {
                    detailActivity.updateDetailViews();
                }
                Handler handler = detailActivity.handler;
                // One poller instance is created lazily and reused, so each 10-second repost hands
                // the handler the same Runnable.
                if (detailActivity.statusPoller == null) {
                    detailActivity.statusPoller = new DeferredAction(detailActivity, 3);
                }
                handler.postDelayed(detailActivity.statusPoller, 10000L);
                return;
            case 4:
                HomeActivity homeActivity = (HomeActivity) this.target;
                Fragment offlineFragment = homeActivity.offlineFragment;
                // Without the offline fragment, or before DownloadState.ready, the job reposts
                // itself every 100 ms. Once ready, InitializeService is asked to start with
                // ACTION_FORCE_INITIALIZE and the polling ends.
                if (offlineFragment != null) {
                    if (DownloadState.ready) {
                        InitializeService.startIfNotRunning(offlineFragment.getContext(), InitializeService.START_MODE.ACTION_FORCE_INITIALIZE);
                        flag = 1;
                    }
                    if (flag != 0) return;
                }
                new Handler().postDelayed(new DeferredAction(homeActivity, 4), 100L);
                return;
            case 5:
                Context context = (Context) this.target;
                // The start is retried every second for as long as DeleteContentService.start
                // returns false; a true result ends the chain.
                if (!DeleteContentService.start(context)) {
                    new Handler().postDelayed(new DeferredAction(context, 5), 1000L);
                    return;
                }
                return;
            case 6:
                OfflineLicenseUtils.Marker marker = (OfflineLicenseUtils.Marker) this.target;
                HandlerThread handlerThread = OfflineLicenseUtils.OfflineThread.thread;
                LicenseRecordUpdate args = (LicenseRecordUpdate) marker;
                Context licenseContext = (Context) args.a;
                String first = (String) args.b;
                String second = (String) args.c;
                String third = (String) args.d;
                // Any exception from the record update is swallowed, so a failed update leaves no
                // trace here.
                try {
                    OfflineLicenseUtils.updateLicenseRecord(licenseContext, first, second, third);
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 7:
                SmartForegroundService smartForegroundService = (SmartForegroundService) this.target;
                // Blocks the calling thread and wakes every 100 ms. While the app is in the
                // foreground, the service leaves foreground state; otherwise it enters it. The
                // loop repeats until isServiceRunning reports that the class is no longer running.
                do {
                    OfflineUtil.sleep(100L);
                    if (smartForegroundService.isAppInForeground()) {
                        // Checking and clearing foregroundStarted under the lock makes
                        // stopForeground run once per foreground start, even if other threads
                        // touch the flag.
                        synchronized (SmartForegroundService.foregroundLock) {
                            if (smartForegroundService.foregroundStarted) {
                                smartForegroundService.foregroundStarted = false;
                                // On API 26 and up the int-flag form is used; lower levels take
                                // the boolean form, where true also removes the notification.
                                if (26 <= Build.VERSION.SDK_INT) {
                                    smartForegroundService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                                } else {
                                    smartForegroundService.stopForeground(true);
                                }
                            }
                        }
                    } else {
                        smartForegroundService.startForegroundOnce();
                    }
                } while (SmartForegroundService.isServiceRunning(smartForegroundService.getClass()));
                // Reached only after the loop sees that the service is no longer running.
                smartForegroundService.stopSelf();
                return;
            case 8:
                OfflineLibraryFragment offlineLibraryFragment = (OfflineLibraryFragment) this.target;
                offlineLibraryFragment.reloadItems();
                Handler refreshHandler = offlineLibraryFragment.contentRefreshHandler;
                // As with the detail poller, one refresh Runnable is cached and reposted 10 s
                // after each reload.
                if (offlineLibraryFragment.refreshRunnable == null) {
                    offlineLibraryFragment.refreshRunnable = new DeferredAction(offlineLibraryFragment, 8);
                }
                refreshHandler.postDelayed(offlineLibraryFragment.refreshRunnable, 10000L);
                return;
            case 9:
                OfflineDialogFragment offlineDialogFragment = (OfflineDialogFragment) this.target;
                // A null completionRate stops the polling, because no further repost is made.
                if (offlineDialogFragment.completionRate != null) {
                    ConcurrentHashMap<Integer, Double> progressById = DownloadState.progressMap;
                    if (progressById.get(offlineDialogFragment.id) != null) {
                        Double progress = progressById.get(offlineDialogFragment.id);
                        if (progress != null) {
                            double doubleValue = progress.doubleValue();
                            if (offlineDialogFragment.completionRate != null) {
                                // The bar gets the truncated integer and the text keeps one
                                // decimal rounded down. For example, progress 42.57 gives bar 42
                                // and the text "42.5%" followed by the message.
                                Integer rate = Integer.valueOf((int) doubleValue);
                                offlineDialogFragment.completionRate = rate;
                                offlineDialogFragment.progressBar.setProgress(rate.intValue());
                                String percentText = new BigDecimal(String.valueOf(doubleValue)).setScale(1, RoundingMode.DOWN).toPlainString() + "%";
                                offlineDialogFragment.messageView.setText(OfflineUtil.toSpanned(PathBuilder.concat(percentText, " ").append(offlineDialogFragment.message).toString()));
                            }
                        }
                    }
                    new Handler().postDelayed(new DeferredAction(offlineDialogFragment, 9), 100L);
                    return;
                }
                return;
            default:
                PlaybackFragment playbackFragment = (PlaybackFragment) this.target;
                AppParams appParams = playbackFragment.appParams;
                // Heartbeat parameters are taken from appParams only if the manager has none yet.
                // restored records whether that assignment happened, and firstStart is its
                // inverse. When appParams is null, restored keeps its earlier value.
                if (appParams != null) {
                    PlaybackManager playbackManager = playbackFragment.playbackManager;
                    AppParams.HeartbeatParams heartbeatParams = appParams.heartbeatParams;
                    boolean assigned;
                    if (playbackManager.heartbeatParams == null) {
                        playbackManager.heartbeatParams = heartbeatParams;
                        assigned = true;
                    } else {
                        assigned = false;
                    }
                    playbackFragment.restored = assigned;
                }
                PlaybackManager manager = playbackFragment.playbackManager;
                manager.firstStart = !playbackFragment.restored;
                // A JSON failure while creating the sender is printed and leaves logSender null,
                // which skips the StartService log below.
                if (manager.logSender == null) {
                    try {
                        manager.createLogSender();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                LogSenderManager logSenderManager = playbackFragment.playbackManager.logSender;
                if (logSenderManager != null) {
                    SQLiteDatabase database = LogSenderManager.LogDatabase.open(logSenderManager.context);
                    // The database is closed in finally, so it is released even if the write or
                    // the start throws.
                    try {
                        logSenderManager.logWriter.write(database, "StartService", "");
                        logSenderManager.start(false);
                    } finally {
                        database.close();
                    }
                }
                // Cleared after use, so the flag only affects this start-up.
                playbackFragment.restored = false;
                try {
                    String userAgent = Util.getUserAgent(playbackFragment.getActivity(), playbackFragment.getContext().getPackageName());
                    String customUserAgent = userAgent;
                    // When the keep_old_user_agent resource is false, a custom agent is built from
                    // a per-install id stored under application_id. commit writes the id
                    // synchronously, so later runs reuse the same id.
                    if (!playbackFragment.getContext().getResources().getBoolean(R.bool.keep_old_user_agent)) {
                        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(playbackFragment.getActivity().getApplication());
                        String string = defaultSharedPreferences.getString("application_id", null);
                        if (string == null) {
                            string = UUID.randomUUID().toString();
                            defaultSharedPreferences.edit().putString("application_id", string).commit();
                        }
                        UserAgentBuilder userAgentBuilder = new UserAgentBuilder(playbackFragment.getActivity().getApplication(), string);
                        HashMap hashMap = new HashMap<>();
                        hashMap.put("platform", DeviceUtil.isTelevision(playbackFragment.getContext()) ? "AndroidTV" : "Android");
                        customUserAgent = userAgentBuilder.build(null, hashMap);
                    }
                    FragmentActivity activity = playbackFragment.getActivity();
                    PlayerConfig playerConfig = new PlayerConfig(activity);
                    // userAgent keeps the library default, while defaultLanguage receives the
                    // custom or default string. The DRM data source below reads defaultLanguage as
                    // its user agent.
                    playerConfig.userAgent = userAgent;
                    playerConfig.defaultLanguage = customUserAgent;
                    MediaDescriptor mediaDescriptor = playbackFragment.movie;
                    if (mediaDescriptor != null) {
                        playerConfig.mediaInfo = mediaDescriptor;
                    }
                    // Without a pending movie the values below come from the config's own descriptor.
                    mediaDescriptor = playerConfig.mediaInfo;
                    int initialBitrate = mediaDescriptor.roleFlags;
                    // Descriptor values are applied only within range; otherwise PlayerConfig
                    // keeps its own value. For example, roleFlags of 500 is ignored and 2000000
                    // becomes the initial bitrate. The two buffer values below accept only 1000 to
                    // 60000.
                    if (initialBitrate >= 1000 && initialBitrate <= 1000000000) {
                        playerConfig.initialBitrate = initialBitrate;
                    }
                    int maxBufferMs = mediaDescriptor.stereoMode;
                    if (maxBufferMs >= 1000 && maxBufferMs <= 60000) {
                        playerConfig.maxBufferMs = maxBufferMs;
                    }
                    int minBufferMs = mediaDescriptor.priority;
                    if (minBufferMs >= 1000 && minBufferMs <= 60000) {
                        playerConfig.minBufferMs = minBufferMs;
                    }
                    playerConfig.tunnelingEnabled = playbackFragment.getResources().getBoolean(R.bool.USE_TUNNELED_VIDEO_PLAYBACK);
                    playerConfig.playWhenReady = playbackFragment.playWhenReady;
                    playerConfig.listener = new PlayerEventListener(playbackFragment);
                    PlayerHolder newHolder = new PlayerHolder(playerConfig);
                    newHolder.initializePlayer();
                    playbackFragment.playerHolder = newHolder;
                    playbackFragment.playerView.setPlayer(newHolder.player);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PlayerCallback playerCallback = playbackFragment.callback;
                if (playerCallback != null) {
                    playerCallback.onPrepared();
                }
                if (playbackFragment.movie != null) {
                    PlayerHolder playerHolder = playbackFragment.playerHolder;
                    long startPosition = playbackFragment.position;
                    // Media is loaded only for a pending movie whose source URI is non-empty. A
                    // position of -1 means no seek.
                    if (!TextUtils.isEmpty(playerHolder.getSourceFactory().uri)) {
                        if (startPosition != -1) {
                            flag = 1;
                        }
                        PlaybackSource sourceFactory = playerHolder.getSourceFactory();
                        MediaItem.Builder uri = new MediaItem.Builder().setUri(sourceFactory.uri);
                        // DRM is configured only when drmUuid is not UUID_NIL, and then always
                        // with C.WIDEVINE_UUID and the source's license URI. A stored key set id
                        // is added when present.
                        if (!sourceFactory.drmUuid.equals(C.UUID_NIL)) {
                            UUID uuid = C.WIDEVINE_UUID;
                            MediaItem.DrmConfiguration.Builder builder = new MediaItem.DrmConfiguration.Builder(uuid);
                            builder.setLicenseUri(sourceFactory.licenseUri);
                            byte[] keySetId = sourceFactory.keySetId;
                            if (keySetId != null) {
                                builder.setKeySetId(keySetId);
                            }
                            uri.setDrmConfiguration(builder.build());
                        }
                        DefaultDrmSessionManagerProvider defaultDrmSessionManagerProvider = new DefaultDrmSessionManagerProvider();
                        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
                        PlayerConfig holderConfig = playerHolder.config;
                        String drmUserAgent;
                        // An empty defaultLanguage falls back to the library's default agent for
                        // the config context.
                        if (holderConfig.defaultLanguage.isEmpty()) {
                            Context configContext = holderConfig.context;
                            drmUserAgent = Util.getUserAgent(configContext, configContext.getPackageName());
                        } else {
                            drmUserAgent = holderConfig.defaultLanguage;
                        }
                        defaultDrmSessionManagerProvider.setDrmHttpDataSourceFactory(factory.setUserAgent(drmUserAgent));
                        int type = sourceFactory.type;
                        BaseMediaSource baseMediaSource;
                        // Type 0 builds DASH, 1 SmoothStreaming, 2 HLS and 4 progressive. Any
                        // other value throws IllegalStateException, which is outside the try above
                        // and so leaves run().
                        if (type != 0) {
                            if (type != 1) {
                                if (type != 2) {
                                    if (type == 4) {
                                        DefaultDataSource.Factory dataSourceFactory = playerHolder.createDataSourceFactory();
                                        baseMediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).setDrmSessionManagerProvider(defaultDrmSessionManagerProvider).createMediaSource(uri.build());
                                    } else {
                                        throw new IllegalStateException("Unsupported type: 16843169");
                                    }
                                } else {
                                    DefaultDataSource.Factory dataSourceFactory = playerHolder.createDataSourceFactory();
                                    baseMediaSource = new HlsMediaSource.Factory(dataSourceFactory).setDrmSessionManagerProvider(defaultDrmSessionManagerProvider).createMediaSource(uri.build());
                                }
                            } else {
                                // Chunk loads and manifest loads get separate data source
                                // factories from two createDataSourceFactory calls.
                                DefaultDataSource.Factory chunkDataSourceFactory = playerHolder.createDataSourceFactory();
                                DefaultSsChunkSource.Factory factory2 = new DefaultSsChunkSource.Factory(chunkDataSourceFactory);
                                DefaultDataSource.Factory manifestDataSourceFactory = playerHolder.createDataSourceFactory();
                                baseMediaSource = new SsMediaSource.Factory(factory2, manifestDataSourceFactory).setDrmSessionManagerProvider(defaultDrmSessionManagerProvider).createMediaSource(uri.build());
                            }
                        } else {
                            DefaultDataSource.Factory chunkDataSourceFactory = playerHolder.createDataSourceFactory();
                            DefaultDashChunkSource.Factory factory3 = new DefaultDashChunkSource.Factory(chunkDataSourceFactory);
                            DefaultDataSource.Factory manifestDataSourceFactory = playerHolder.createDataSourceFactory();
                            baseMediaSource = new DashMediaSource.Factory(factory3, manifestDataSourceFactory).setDrmSessionManagerProvider(defaultDrmSessionManagerProvider).createMediaSource(uri.build());
                        }
                        playerHolder.player.setMediaSource(baseMediaSource);
                        // The seek is applied after the source is set and before prepare.
                        if (flag != 0) {
                            playerHolder.player.seekTo(startPosition);
                        }
                        playerHolder.player.prepare();
                    }
                }
                // These steps run whether or not media was loaded. The current speed is reapplied,
                // the pending movie and position are cleared so a later run does not reload them,
                // and the web API helper starts if present.
                PlaybackFragment.RateControl rateControl = playbackFragment.rateControl;
                rateControl.applySpeed(rateControl.currentSpeed);
                playbackFragment.movie = null;
                playbackFragment.position = C.TIME_UNSET;
                WebApiHelper webApiHelper = playbackFragment.webApiHelper;
                if (webApiHelper != null) {
                    webApiHelper.start();
                    return;
                }
                return;
        }
    }
}
