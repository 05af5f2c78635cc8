/*
 * Forwards download progress to a DownloadRunnable and ignores reports whose library id is not
 * that runnable's id.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import app.offline.DownloadNetwork;

public final class DownloadProgressListener implements DownloadNetwork.ProgressListener {
    public final DownloadRunnable runnable;

    public DownloadProgressListener(final DownloadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onProgress(final int libraryId, final long downloadDataSize, final long totalDataSize) {
        // On a match, the runnable's downloadedSize is updated before the service is notified of
        // the same figures.
        if (libraryId == this.runnable.id) {
            this.runnable.downloadedSize = downloadDataSize;
            this.runnable.service.notifyProgress(libraryId, downloadDataSize, totalDataSize);
        }
    }
}
