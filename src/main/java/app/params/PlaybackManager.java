package app.params;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.ixnerex.cencplayerlib.player.logger.LogSenderManager;

/**
 * The playback session: its state, and the events it records as the state moves.
 */
public final class PlaybackManager {
    public static PlaybackManager instance;

    /**
     * Told about the session (the fragment that owns the player).
     */
    public interface StateListener {
    }

    /**
     * Each move returns the next state, or throws IllegalStateException when this state does not
     * allow it.
     */
    public enum State {
        PREPARING, BUFFERING, READY, PLAY, PAUSE, SEEK, END;

        public final State buffer() {
            return move(BUFFERING, PREPARING, READY, PLAY, PAUSE, SEEK);
        }

        public final State ready() {
            return move(READY, PREPARING, BUFFERING, SEEK);
        }

        public final State play() {
            return move(PLAY, READY, PAUSE, SEEK);
        }

        public final State pause() {
            return move(PAUSE, READY, PLAY, SEEK);
        }

        public final State seek() {
            return move(SEEK, BUFFERING, READY, PLAY, PAUSE, SEEK);
        }

        /**
         * The end of a session that has started.
         */
        public final State next() {
            return move(END, BUFFERING, READY, PLAY, PAUSE, SEEK);
        }

        final State move(State to, State... from) {
            for (State state : from) {
                if (state == this) {
                    return to;
                }
            }
            throw new IllegalStateException(this + " -> " + to);
        }
    }

    public final Context context;
    public StateListener listener;
    public State state = State.PREPARING;
    public JSONArray events = new JSONArray();
    public Object current;
    public long logId;
    public float speed = 1.0f;
    public boolean firstStart;
    public AppParams.HeartbeatParams heartbeatParams;
    public LogSenderManager logSender;

    public PlaybackManager(FragmentActivity activity) {
        context = activity.getApplicationContext();
    }

    public final Object createEvent() {
        JSONObject event = new JSONObject();
        try {
            event.put("state", state.name().toLowerCase()).put("speed", speed).put("first_start", firstStart);
        } catch (JSONException ignored) {
        }
        current = event;
        return event;
    }

    public final void addEvent(Object event) {
        events.put(event);
    }

    public final void dispatch(Object event) {
        addEvent(event);
    }

    /**
     * Sending the events to the heartbeat URL is the heartbeat issue's part.
     */
    public final void sendEvents() throws JSONException {
    }

    public final void createLogSender() throws JSONException {
    }
}
