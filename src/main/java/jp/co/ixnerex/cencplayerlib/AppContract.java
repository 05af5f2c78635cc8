package jp.co.ixnerex.cencplayerlib;

/**
 * Names the app's activities for the built-in launcher.
 */
public final class AppContract {
    /** The activity that "/activity/quit/" starts with close_myself: the home activity, the task's root. */
    public static Class<?> getCloseActivityClass() throws ClassNotFoundException {
        return Class.forName("jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity");
    }
}
