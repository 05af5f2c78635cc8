package params;

import org.json.JSONException;

/**
 * The producer that the log sender asks for data when nothing is pending (LogSenderManager's
 * listener).
 */
public interface SenderStateHandler {
    void onSenderState() throws JSONException;
}
