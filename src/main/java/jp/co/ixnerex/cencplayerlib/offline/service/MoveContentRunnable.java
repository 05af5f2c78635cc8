/*
 * Moves one offline content directory from its current storage location to the other one, together
 * with up to two companion files from the old video directory. execute first copies everything
 * into a hidden staging folder under the destination root, while copyFile and copyDirectory add to
 * copiedSize and push progress to the owning service. It then renames the companion files and the
 * staging folder into place, deletes the source and flips the library row's location. The
 * per-content flag in DownloadState.moving starts false, and a true value stops copying and yields
 * the canceled message. Every exit goes through finishWithMessage, which broadcasts the result and
 * clears the shared per-content state.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.ixnerex.cencplayerlib.offline.core.ContentMetadataStore;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;

import util.PathBuilder;

import app.offline.DatabaseHelper;
import app.offline.DownloadBroadcaster;
import app.offline.DownloadState;
import app.offline.OfflineUtil;

public class MoveContentRunnable extends Runner {

    /**
     * Receives progress through reportProgress and updateProgress, and supplies the application
     * context.
     */
    public final MoveContentService service;
    public final Context context;

    public final int contentId;
    public final String path;
    /**
     * Staging path inside the destination root; the content is assembled here and only renamed to
     * destPath once everything has copied.
     */
    public final String movingPath;
    public final String destPath;
    public final long totalSize;

    /**
     * Current location index; it is flipped only after a successful move, right before the
     * database row is updated.
     */
    public int location;
    /**
     * The companion file fields stay null when no old file name was passed, and the rest of the
     * class skips companion handling in that case.
     */
    public String oldWsdcFileName;
    public String oldDirectory;
    public String newFileName;
    public String newDirectory;

    /**
     * Running byte total across every copied file, companions included, so progress is measured
     * against the whole content size.
     */
    public long copiedSize;

    /**
     * contentName is the directory name under the offline root, and totalSize is the byte count
     * used as 100 percent of the copy phase.
     */
    public MoveContentRunnable(MoveContentService service, int contentId, int currentLocation, String contentName, long totalSize, String oldWsdcFileName) {
        this.service = service;
        this.context = service.getApplicationContext();

        this.contentId = contentId;
        this.location = currentLocation;
        this.path = OfflineContentHelper.getOfflineDir(context, location) + "/" + contentName;
        // The destination is always the other location: 0 maps to 1 and any other value maps to 0,
        // so location 1 moves to 0.
        int newLocation = (location == 0 ? 1 : 0);
        final String newOfflineDir = OfflineContentHelper.getOfflineDir(context, newLocation);
        this.movingPath = newOfflineDir + "/.MOVING_39E019DC_A8C7_4F3A_9270_86D234EC9769/" + contentName;
        this.destPath = newOfflineDir + "/" + contentName;
        this.totalSize = totalSize;

        this.copiedSize = 0;
        if (null != oldWsdcFileName) {
            this.oldWsdcFileName = oldWsdcFileName;
            this.oldDirectory = OfflineContentHelper.getVideoDir(context, location);
            this.newDirectory = OfflineContentHelper.getVideoDir(context, newLocation);
            // The second companion file is looked up next to the old one; only its bare name is
            // kept, because it is later rebuilt against both the old and new video directories.
            this.newFileName = ContentMetadataStore.findMetadataJson(oldDirectory, oldWsdcFileName);
            if (null != newFileName) {
                newFileName = new File(newFileName).getName();
            }
        }

        // Registers the content as moving with no cancel request, which finishWithMessage later
        // removes.
        DownloadState.moving.put(contentId, false);
    }

    @Override
    public final void execute() {
        try {
            // A move onto the same path would copy the content onto itself, so it is rejected
            // before anything is touched.
            if (path.equals(destPath)) {
                DownloadState.errorMessages.add("");
                finishWithMessage("message_system_error");
                return;
            }

            final File source = new File(path);
            if (!source.isDirectory()) {
                DownloadState.errorMessages.add("");
                finishWithMessage("message_system_error");
                return;
            }
            // All copies go into the staging folder so that a failed or cancelled move leaves
            // nothing at destPath.
            if (!OfflineUtil.makeDirectories(movingPath)) {
                DownloadState.errorMessages.add("");
                finishWithMessage("message_system_error");
                return;
            }
            // Drops any existing notification for this content and resets progress to 0 before
            // copying starts.
            OfflineUtil.cancelNotification(context, contentId);
            DownloadState.progressMap.put(contentId, 0.0);
            service.reportProgress(null, 0L, contentId, 100L);

            // Both companion files are read from the old video directory, not from the content
            // directory.
            final File wsdcFile = (null != oldWsdcFileName ? new File(oldDirectory + "/" + oldWsdcFileName) : null);
            final File wsdcFile2 = (null != newFileName ? new File(oldDirectory + "/" + newFileName) : null);

            // Companion files are copied before the content. On failure the staging folder is
            // deleted, and the cancel flag decides between the canceled message and the system
            // error.
            if (null != wsdcFile) {
                if (!copyFile(wsdcFile, movingPath + "/" + oldWsdcFileName)) {
                    OfflineUtil.deleteFile(movingPath);
                    if (Boolean.TRUE.equals(DownloadState.moving.get(contentId))) {
                        finishWithMessage("message_content_move_canceled");
                    } else {
                        DownloadState.errorMessages.add("");
                        finishWithMessage("message_system_error");
                    }
                    return;
                } else if (null != wsdcFile2) {
                    if (!copyFile(wsdcFile2, movingPath + "/" + newFileName)) {
                        OfflineUtil.deleteFile(movingPath);
                        if (Boolean.TRUE.equals(DownloadState.moving.get(contentId))) {
                            finishWithMessage("message_content_move_canceled");
                        } else {
                            DownloadState.errorMessages.add("");
                            finishWithMessage("message_system_error");
                        }
                        return;
                    }
                }
            }

            // Copying fills 0 to 95 percent; after it, fixed steps report 96, 98 and 100.
            if (!copyDirectory(source, movingPath)) {
                OfflineUtil.deleteFile(movingPath);
                if (Boolean.TRUE.equals(DownloadState.moving.get(contentId))) {
                    finishWithMessage("message_content_move_canceled");
                } else {
                    DownloadState.errorMessages.add("");
                    finishWithMessage("message_system_error");
                }
                return;
            }

            DownloadState.progressMap.put(contentId, 96.0);
            service.reportProgress(null, 96L, contentId, 100L);

            File newWsdcFile = null;
            File newWsdcFile2 = null;
            // Companion files are renamed from staging into the new video directory, which is
            // created first if it is absent. If the second rename fails, the first moved file is
            // deleted so the companions stay paired.
            if (null != oldWsdcFileName) {
                if (!new File(newDirectory).exists()) {
                    OfflineUtil.makeDirectories(newDirectory);
                }
                final File movedWsdcFile = new File(movingPath + "/" + oldWsdcFileName);
                newWsdcFile = new File(newDirectory + "/" + oldWsdcFileName);
                if (!movedWsdcFile.renameTo(newWsdcFile)) {
                    OfflineUtil.deleteFile(movingPath);
                    DownloadState.errorMessages.add("");
                    finishWithMessage("message_system_error");
                    return;
                }
                if (null != newFileName) {
                    final File movedWsdcFile2 = new File(movingPath + "/" + newFileName);
                    newWsdcFile2 = new File(newDirectory + "/" + newFileName);
                    if (!movedWsdcFile2.renameTo(newWsdcFile2)) {
                        newWsdcFile.delete();
                        OfflineUtil.deleteFile(movingPath);
                        DownloadState.errorMessages.add("");
                        finishWithMessage("message_system_error");
                        return;
                    }
                }
            }

            // Renaming the staging folder to destPath publishes the content. If that fails, the
            // already moved companions are removed and staging is deleted, so the source stays the
            // only copy.
            if (!new File(movingPath).renameTo(new File(destPath))) {
                if (null != newWsdcFile) {
                    newWsdcFile.delete();
                    if (null != newWsdcFile2) {
                        newWsdcFile2.delete();
                    }
                }
                OfflineUtil.deleteFile(movingPath);
                DownloadState.errorMessages.add("");
                finishWithMessage("message_system_error");
                return;
            }

            DownloadState.progressMap.put(contentId, 98.0);
            service.reportProgress(null, 98L, contentId, 100L);

            // Old companions and the source directory are deleted only after destPath exists, so a
            // failure before this point never loses data.
            if (null != oldWsdcFileName) {
                new File(oldDirectory + "/" + oldWsdcFileName).delete();
                if (null != newFileName) {
                    new File(oldDirectory + "/" + newFileName).delete();
                }
            }

            // 移動元コンテンツを削除
            OfflineUtil.deleteFile(path);

            DownloadState.progressMap.put(contentId, 100.0);
            service.reportProgress(null, 100L, contentId, 100L);

            // データベースを更新
            final SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
            // Uses the same toggle as the constructor, so the stored location matches the
            // directory the content now lives in.
            location = (location == 0 ? 1 : 0);
            database.execSQL("update library set location=? where _id=?;"
                    , new String[]{String.valueOf(location), String.valueOf(contentId)});

            finishWithMessage("message_content_move_done");
        } catch (Exception e) {
            e.printStackTrace();
            final String message = "" + e.getLocalizedMessage();
            DownloadState.errorMessages.add(message);
            finishWithMessage("message_system_error");
        }
    }

    /**
     * Broadcasts the result key for this content, removes its moving flag and progress entry, then
     * deletes the shared staging parent only when it is empty, so other staged moves are left
     * alone.
     */
    public final void finishWithMessage(String messageKey) {
        DownloadBroadcaster.instance.broadcast(context, true, messageKey, new int[]{contentId, Integer.MIN_VALUE});
        DownloadState.moving.remove(contentId);
        DownloadState.progressMap.remove(contentId);
        try {
            final File file = new File(movingPath);
            final File movingDir = new File(file.getParent());
            if (movingDir.exists() && movingDir.isDirectory() && (0 == movingDir.listFiles().length)) {
                movingDir.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the file was copied in full, or when an existing destination has the same
     * MD5, in which case nothing is copied and copiedSize does not grow. Returns false on an
     * exception or when the cancel flag turns true.
     */
    public final boolean copyFile(File source, String destPath) {
        final File dest = new File(destPath);
        if (dest.exists()) {
            final String sourceChecksum = OfflineUtil.computeMd5(source.getAbsolutePath());
            final String destChecksum = OfflineUtil.computeMd5(destPath);
            if (sourceChecksum.equals(destChecksum)) {
                return true;
            }
        }

        FileInputStream input = null;
        FileOutputStream output = null;
        final byte buffer[] = new byte[1048576];

        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(destPath, false);

            // commit progress
            final long updateCycle = 200L;
            long nextUpdateWindow = System.currentTimeMillis() + updateCycle;
            long commitCounter = 0;
            // Reads in 1 MiB chunks. At end of input it reports the final scaled progress and
            // pauses 100 ms before returning true.
            for (; ; ) {
                final long totalSize = this.totalSize;
                final int id = this.contentId;

                int length = input.read(buffer, 0, buffer.length);
                if (-1 != length) {
                    output.write(buffer, 0, length);
                    copiedSize = copiedSize + length;
                } else {
                    // Progress is scaled by 0.95, for example a 40 percent result becomes 38, so
                    // the copy phase stays below the later fixed steps.
                    final double progress = OfflineUtil.calculatePercent(copiedSize, totalSize) * 0.95;

                    // update UI
                    DownloadState.progressMap.put(id, progress);
                    service.reportProgress(null, (int) progress, contentId, 100L);

                    OfflineUtil.sleep(100L);
                    break;
                }

                // Checks the clock each chunk and updates the progress map at most every 200 ms.
                // Only every fifth such window posts a lazy notification update, which is roughly
                // once per second.
                if (nextUpdateWindow < System.currentTimeMillis()) {
                    nextUpdateWindow = System.currentTimeMillis() + updateCycle;

                    final double progress = OfflineUtil.calculatePercent(copiedSize, totalSize) * 0.95;

                    // update UI
                    DownloadState.progressMap.put(id, progress);
                    if (4 < ++commitCounter) {
                        service.updateProgress(contentId, (int) progress, 100L, null, true);
                        commitCounter = 0;
                    }

                    OfflineUtil.sleep(10L);
                }
                // The cancel flag is checked after every chunk, so a cancel request stops the copy
                // within one buffer.
                final Boolean b = DownloadState.moving.get(id);
                if (null != b && b) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            DownloadState.errorMessages.add(e.getLocalizedMessage());
        } finally {
            try {
                if (null != output) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (null != input) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Walks the tree depth-first and recreates each subdirectory under parentPath. It stops at the
     * first failed file, or when the cancel flag is already set on entry.
     */
    public final boolean copyDirectory(File source, String parentPath) {
        if (Boolean.TRUE.equals(DownloadState.moving.get(contentId))) {
            return false;
        }
        for (File file : source.listFiles()) {
            final String destPath = PathBuilder.concat(parentPath, "/").append(file.getName()).toString();
            if (file.isDirectory()) {
                OfflineUtil.makeDirectories(destPath);
                if (!copyDirectory(file, destPath)) {
                    return false;
                }
            } else {
                if (!copyFile(file, destPath)) {
                    return false;
                }
            }
        }
        return true;
    }

}
