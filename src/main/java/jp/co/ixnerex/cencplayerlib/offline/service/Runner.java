/*
 * Base for work that keeps a shared count of running instances: run raises runningCount under
 * lock, calls execute, then lowers it through release.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

public abstract class  Runner implements Runnable {
    public static final Object lock = new Object();
    /**
     * Changed only under lock; volatile lets readers see it without taking the lock.
     */
    public static volatile int runningCount = 0;

    @Override
    public void run() {
        Thread.currentThread().getId();
        synchronized (Runner.lock) {
            ++Runner.runningCount;
        }
        this.execute();
        Runner.release();
        Thread.currentThread().getId();
    }

    public abstract void execute();

    public static void release() {
        synchronized (Runner.lock) {
            --Runner.runningCount;
        }
    }
}
