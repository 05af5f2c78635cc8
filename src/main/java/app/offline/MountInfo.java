/*
 * Holds the mount point, filesystem type and options of one mounted filesystem, fixed at
 * construction.
 */
package app.offline;

/**
 * One line of /proc/mounts.
 */
public final class MountInfo {
    public final String mountPoint;
    public final String fsType;
    public final String options;

    public MountInfo(String mountPoint, String fsType, String options) {
        this.mountPoint = mountPoint;
        this.fsType = fsType;
        this.options = options;
    }
}
