package callback;

/**
 * Receives the update values read from Remote Config.
 */
public interface ResultCallback {
    void onResult(String minimumVersion, String revokedVersions);
}
