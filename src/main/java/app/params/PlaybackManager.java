package app.params;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.ixnerex.cencplayerlib.player.logger.LogSenderManager;

/**
 * The playback session: its state, and the events it records as the state moves. With a heartbeat
 * URL, the events go into pool.db (t_notify), where SenderService posts them to that URL.
 */
public final class PlaybackManager implements LogSenderManager.SenderListener {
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
            event.put("session_code", heartbeatParams == null ? null : heartbeatParams.sessionCode)
                    .put("state", state.name().toLowerCase()).put("speed", speed).put("first_start", firstStart)
                    .put("date", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS Z", Locale.US).format(new Date()));
        } catch (JSONException ignored) {
        }
        current = event;
        return event;
    }

    public final void addEvent(Object event) {
        events.put(event);
    }

    /**
     * Records the event and writes it into pool.db at once, so a post (the next one, or the one
     * made when the player is left) takes it.
     */
    public final void dispatch(Object event) {
        addEvent(event);
        try {
            sendEvents();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the recorded events into t_notify, one row each, for the sender to post; without a
     * sender (no heartbeat URL) they are only dropped. logId is the id of the last row written.
     */
    public final void sendEvents() throws JSONException {
        if (logSender != null) {
            SQLiteDatabase db = LogSenderManager.LogDatabase.open(context);
            try {
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    ContentValues row = new ContentValues();
                    row.put("date", event.getString("date"));
                    row.put("notify", event.toString());
                    row.put("sending", 0);
                    logId = db.insert("t_notify", null, row);
                }
            } finally {
                db.close();
            }
        }
        events = new JSONArray();
    }

    /**
     * The sender found nothing pending: what has been recorded goes now.
     */
    @Override
    public final void onSenderState() throws JSONException {
        sendEvents();
    }

    /**
     * Stores the sender settings from the link's heartbeat parameters (the URL, the interval in
     * seconds between posts, and the number of events per post) and creates the sender that reads
     * them. Links without a heartbeat URL get no sender.
     */
    public final void createLogSender() throws JSONException {
        AppParams.HeartbeatParams params = heartbeatParams;
        if (params == null || TextUtils.isEmpty(params.heartbeatUrl)) {
            return;
        }
        JSONObject settings = new JSONObject().put("URL", params.heartbeatUrl)
                .put("DefaultIntervalMilliseconds", params.heartbeatInterval * 1000)
                .put("MaxSendCountPerPost", params.flushPoolCount);
        SQLiteDatabase db = LogSenderManager.LogDatabase.open(context);
        try {
            db.execSQL("insert into m_settings (settings) values (?);", new Object[] {settings.toString()});
        } finally {
            db.close();
        }
        logSender = new LogSenderManager(context);
        logSender.listener = this;
    }
}
