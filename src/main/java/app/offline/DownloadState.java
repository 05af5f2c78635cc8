package app.offline;

import android.text.TextUtils;
import android.util.Pair;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Live offline state shared by the services, their worker threads and the screens. Maps and lists
 * are keyed by library id (which is also the notification id).
 */
public final class DownloadState {
    /** The library was initialised from disk; the download queue and the screens wait for it. */
    public static volatile boolean ready = false;
    public static volatile boolean stopRequested = false;
    public static volatile boolean cancelRequested = false;
    public static volatile boolean resetRequested = false;
    public static volatile boolean networkError = false;
    public static volatile boolean paused = false;
    public static volatile boolean recheck = false;
    public static volatile boolean waitingForWifi = false;
    public static volatile boolean serviceAlive = false;
    public static volatile boolean running = false;
    public static volatile boolean checkPending = false;
    public static volatile int pendingRequests = 0;

    /** 0 idle, 1 waiting for the play-or-overwrite answer, 2 overwrite selectedId. */
    public static volatile int selectionState = 0;
    public static volatile int selectedId = -1;

    /** Ids being moved; true asks the move to cancel. */
    public static final ConcurrentHashMap<Integer, Boolean> moving = new ConcurrentHashMap<>();
    /** Move progress in percent. */
    public static final ConcurrentHashMap<Integer, Double> progressMap = new ConcurrentHashMap<>();
    /** Download progress as (downloaded, total) bytes. */
    public static final ConcurrentHashMap<Integer, Pair<Long, Long>> progresses = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Integer, Integer> ratios = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Integer, Long> totals = new ConcurrentHashMap<>();
    /** Status text of each download. */
    public static final ConcurrentHashMap<Integer, String> messages = new ConcurrentHashMap<>();
    /** Queued downloads; true once the queue lets the download run. */
    public static final ConcurrentSkipListMap<Integer, Boolean> startFlags = new ConcurrentSkipListMap<>();
    public static final ConcurrentHashMap<Integer, Boolean> allowPlaybackMap = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Integer, Boolean> updatingLicenseIds = new ConcurrentHashMap<>();
    public static final CopyOnWriteArrayList<Integer> canceledIds = new CopyOnWriteArrayList<>();
    public static final CopyOnWriteArrayList<Integer> notifyIds = new CopyOnWriteArrayList<>();
    /** Rows being prepared or waiting for the 2 GB decision: initialisation keeps them. */
    public static final CopyOnWriteArrayList<Integer> preservedIds = new CopyOnWriteArrayList<>();
    /** Errors for the next system error dialog. */
    public static final CopyOnWriteArrayList<String> errorMessages = new CopyOnWriteArrayList<>();

    public static String getLastError() {
        return TextUtils.join("\n", errorMessages);
    }

    public static void clearLastError() {
        errorMessages.clear();
    }
}
