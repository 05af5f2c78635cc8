package session;

import android.media.session.MediaSessionManager;

public final class RemoteSessionInfo extends CallerInfo {
    /**
     * Copies package name, pid and uid from the platform caller record.
     */
    public RemoteSessionInfo(MediaSessionManager.RemoteUserInfo caller) {
        super(caller.getPackageName(), caller.getPid(), caller.getUid());
    }

    /**
     * Fields are set by the base constructor before the platform caller record is built.
     */
    public RemoteSessionInfo(String packageName, int pid, int uid) {
        super(packageName, pid, uid);
        new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }
}
