package app.webapi;

/**
 * An optional plug-in that PlaybackFragment loads by class name; no implementation ships with the
 * app.
 */
public interface WebApiHelper {
    void initialize();
    void start();
    void stop();
}
