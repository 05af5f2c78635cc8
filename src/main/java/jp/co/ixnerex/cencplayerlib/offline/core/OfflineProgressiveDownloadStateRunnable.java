/*
 * Runnable whose run method is empty, so starting it on a thread does nothing.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

/**
 * {@link Thread}経由で起動されるスレッド処理.
 */
public class OfflineProgressiveDownloadStateRunnable implements Runnable {
    @Override
    public final void run() {
    }
}
