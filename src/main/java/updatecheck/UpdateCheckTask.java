package updatecheck;

public final class UpdateCheckTask {
    /**
     * Told when the task after the update check has finished.
     */
    public interface Callback {
        void onFinished();
    }
}
