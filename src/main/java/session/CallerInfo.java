/*
 * Identifies a caller by package name, process id and user id, with an equality that tolerates an
 * unknown pid.
 */
package session;

import android.text.TextUtils;

import java.util.Objects;

public class CallerInfo {
    public final String packageName;
    public final int pid;
    public final int uid;

    @Override
    final public int hashCode() {
        // pid is left out so the hash agrees with equals when a negative pid makes pids
        // irrelevant; ("app", 5, 1000) and ("app", -1, 1000) are equal and hash alike.
        return Objects.hash(this.packageName, this.uid);
    }

    public CallerInfo(String packageName, int pid, int uid) {
        this.packageName = packageName;
        this.pid = pid;
        this.uid = uid;
    }

    @Override
    final public boolean equals(Object obj) {
        boolean res = true;
        if (this == obj) {
            return true;
        } else if (!(obj instanceof CallerInfo)) {
            return false;
        } else {
            CallerInfo other = (CallerInfo) obj;
            int uid2 = this.uid;
            String pkg = this.packageName;
            int pid2 = this.pid;
            // pids are only compared when both sides know them
            if (pid2 < 0 || other.pid < 0) {
                // TextUtils.equals treats two null package names as equal.
                return TextUtils.equals(pkg, other.packageName) && uid2 == other.uid ? res : false;
            }
            if (!TextUtils.equals(pkg, other.packageName) || pid2 != other.pid || uid2 != other.uid) {
                res = false;
            }
            return res;
        }
    }
}
