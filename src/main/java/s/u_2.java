package s;

import android.content.Intent;

import jp.co.ixnerex.cencplayerlib.offline.service.SmartForegroundService;

/**
 * Runs a deferred service action. Action 11 handles one start intent of a SmartForegroundService
 * and then takes that start off the count, so its worker stops the service after the last one.
 */
public final class u_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Intent c;

    public u_2(int action, Object target, Intent intent) {
        this.a = action;
        this.b = target;
        this.c = intent;
    }

    @Override
    public final void run() {
        if (11 == a) {
            SmartForegroundService service = (SmartForegroundService) b;
            try {
                service.handleIntent(c);
            } finally {
                synchronized (SmartForegroundService.countLock) {
                    Integer count = SmartForegroundService.serviceCounts.get(service.getClass());
                    SmartForegroundService.serviceCounts.put(service.getClass(), null == count ? 0 : Math.max(0, count - 1));
                }
            }
        }
    }
}
