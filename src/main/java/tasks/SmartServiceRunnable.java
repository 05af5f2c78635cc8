package tasks;

import android.content.Intent;

import jp.co.ixnerex.cencplayerlib.offline.service.SmartForegroundService;

/**
 * Runs a deferred service action. Action 11 handles one start intent of a SmartForegroundService
 * and then takes that start off the count, so its worker stops the service after the last one.
 */
public final class SmartServiceRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final Intent intent;

    public SmartServiceRunnable(int action, Object target, Intent intent) {
        this.action = action;
        this.target = target;
        this.intent = intent;
    }

    @Override
    public final void run() {
        if (11 == action) {
            SmartForegroundService service = (SmartForegroundService) target;
            try {
                service.handleIntent(intent);
            } finally {
                synchronized (SmartForegroundService.countLock) {
                    Integer count = SmartForegroundService.serviceCounts.get(service.getClass());
                    SmartForegroundService.serviceCounts.put(service.getClass(), null == count ? 0 : Math.max(0, count - 1));
                }
            }
        }
    }
}
