/*
 * Base foreground service that counts start commands per subclass, goes to the foreground once per
 * instance, keeps one long-lived worker thread and gives each intent its own thread.
 * onStartCommand raises the count, then startWork creates the notification channel, calls
 * startForeground once and starts the worker if none exists. A new thread then runs a
 * SmartServiceRunnable with the intent. isServiceRunning reads the shared count, and onDestroy
 * waits for the worker to end.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ConcurrentHashMap;

import app.offline.OfflineUtil;

import tasks.DeferredAction;
import tasks.SmartServiceRunnable;

/**
 * <PRE>
 * <UL>
 *     <LI>startForeground は1回のみ</LI>
 * </UL>
 * </PRE>
 */
public abstract class SmartForegroundService extends Service {

    /**
     * Keyed by concrete service class so each subclass is checked on its own through
     * isServiceRunning; read and written under countLock.
     */
    public static final ConcurrentHashMap<Class<? extends SmartForegroundService>, Integer> serviceCounts = new ConcurrentHashMap<Class<? extends SmartForegroundService>, Integer>();
    public static final Object countLock = new Object();
    public static final Object threadLock = new Object();
    public static final Object foregroundLock = new Object();

    public Thread worker = null;
    public volatile boolean foregroundStarted = false;

    @Override
    public final int onStartCommand(final Intent intent, int flags, int startId) {

        // The count is raised before any work starts, so isServiceRunning reports this start as
        // soon as the block ends.
        synchronized (countLock) {
            Integer count = serviceCounts.get(this.getClass());
            if (null == count) {
                serviceCounts.put(this.getClass(), 1);
            }
            else {
                serviceCounts.replace(this.getClass(), count + 1);
            }
        }

        this.startWork();

        new Thread(new SmartServiceRunnable(11, this, intent)).start();

        // Not sticky: the system does not recreate the service after killing it unless start
        // intents are still pending.
        return START_NOT_STICKY;
    }

    public abstract void handleIntent(Intent intent);

    public static boolean isServiceRunning(Class<? extends SmartForegroundService> clazz) {
        synchronized (countLock) {
            Integer count = serviceCounts.get(clazz);
            return (null != count && 0 != count);
        }
    }

    public abstract boolean isAppInForeground();

    public abstract int getImportance();
    public abstract Notification createNotification();
    public abstract int getNotificationId();

    public abstract String getChannelId();
    public abstract String getChannelName();

    public final void startWork() {
        synchronized (SmartForegroundService.threadLock) {
            OfflineUtil.createNotificationChannel(
                    this.getImportance(),
                    this.getApplicationContext(),
                    this.getChannelId(),
                    this.getChannelName()
            );

            this.startForegroundOnce();

            // Keeps a single worker per instance even when several start commands arrive.
            if (null != this.worker) {
                return;
            }

            this.worker = new Thread(new DeferredAction(this, 7));
            this.worker.start();
        }
    }

    public final void startForegroundOnce() {
        synchronized (SmartForegroundService.foregroundLock) {
            if (this.foregroundStarted) {
            }
            else {
                this.foregroundStarted = true;

                this.startForeground(this.getNotificationId(), this.createNotification());
            }
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException(this.getClass().getSimpleName() + "#onBind do not use");
    }

    @Override
    public final void onDestroy() {
        if (null != this.worker) {
            // onDestroy blocks until the worker thread ends, and the field is cleared even if the
            // wait is interrupted.
            try {
                this.worker.join();
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            } finally {
                this.worker = null;
            }
        }
        super.onDestroy();
    }

}
