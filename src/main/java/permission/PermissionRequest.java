package permission;

/** A runtime permission asked for on behalf of a job; complete(granted) goes on with that job. */
public abstract class PermissionRequest {
    /** Who asks: HomeActivity.NotificationPermissionHandler. */
    public final Object host;

    public PermissionRequest(Object host) {
        this.host = host;
    }

    public abstract void complete(boolean granted);
}
