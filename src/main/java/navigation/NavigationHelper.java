package navigation;

import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;

import permission.NotificationPermissionRequester;

/** The home screen's notification permission step before it goes on with an offline link. */
public final class NavigationHelper extends NotificationPermissionRequester {
    /** Goes on with the link once the permission step is over. */
    public interface Listener {
        void onResult(boolean granted);
    }

    public final Listener listener;

    public NavigationHelper(HomeActivity activity, Listener listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    public final void complete(boolean granted) {
        listener.onResult(granted);
    }
}
