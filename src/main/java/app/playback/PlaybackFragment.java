/*
 * Hosts a video player screen: it inflates the layout, wires the controller, the fast-forward and
 * rewind icons and a playback-rate control, and reads the media descriptor, start position and app
 * parameters from saved state or the activity's intent. It shares one process-wide PlaybackManager
 * through a static instance, attaching its own listener in onCreate and, in onDestroy, advancing
 * the manager's state, sending queued events and resetting it for the next screen. releasePlayer
 * copies position, duration and play-when-ready out of the live player before releasing it, then
 * stores the log id and asks the log sender to post pending logs. The nested RateControl steps
 * through or picks from speed lists defined in resources and pushes the chosen speed to the held
 * player.
 */
package app.playback;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.player.core.PlayerLifecycleObserver;
import jp.co.ixnerex.cencplayerlib.player.logger.LogSenderManager;
import jp.co.ixnerex.cencplayerlib.player.webapi.toybox.ui.OverlayView;

import org.json.JSONArray;
import org.json.JSONException;

import app.params.AppParams;
import app.params.MediaDescriptor;
import app.params.PlayerCallback;
import app.params.PlayerHolder;
import app.params.PlaybackManager;
import app.webapi.WebApiHelper;

import tasks.DeferredAction;

/**
 * Acts both as the controller's visibility listener and as the host passed to the
 * PlayerLifecycleObserver registered in onViewCreated.
 */
public class PlaybackFragment extends Fragment implements
        PlayerControlView.VisibilityListener,
        PlayerLifecycleObserver.PlayerHost {

    /**
     * One cookie manager shared by every instance; ACCEPT_ORIGINAL_SERVER accepts only cookies set
     * by the server that was contacted, and onViewCreated installs it as the process-wide default
     * handler.
     */
    public static final CookieManager cookieManager =
            new CookieManager();
    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public PlayerView playerView;
    public ImageButton fastForwardButton, rewindButton;
    public RateControl rateControl;

    public View loadingView;

    public PlayerCallback callback;
    public PlayerHolder playerHolder;

    /**
     * movie, position and appParams come from saved state or the intent, are written back by
     * onSaveInstanceState, and releasePlayer overwrites movie and position from the holder.
     */
    public MediaDescriptor movie;
    public long position;
    public AppParams appParams;
    public WebApiHelper webApiHelper;

    /**
     * restored turns true only when a saved Bundle was present; playWhenReady stays false until
     * loadPreferences reads it.
     */
    public boolean playWhenReady, restored = false;
    public int resizeMode;

    public PlaybackManager playbackManager = null;

    public PlaybackFragment() { }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The same restore runs again in onViewCreated, so both must use the keys written by
            // onSaveInstanceState.
            movie = savedInstanceState.getParcelable("movie");
            position = savedInstanceState.getLong("position");
            appParams = (AppParams)savedInstanceState.getSerializable("app_params");
            restored = true;
        }

        FragmentActivity activity = getActivity();
        // The manager is created lazily by the first fragment and reused afterwards; each new
        // fragment replaces the listener with its own, and onDestroy clears it.
        if (PlaybackManager.instance == null) {
            PlaybackManager.instance = new PlaybackManager(activity);
        }
        playbackManager = PlaybackManager.instance;
        playbackManager.listener = new PlayerOwnerListener(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // advance the state and send the collected events
        boolean advanced;
        // If next() throws IllegalStateException, no event is added and sendEvents is skipped, but
        // the reset below still runs.
        try {
            playbackManager.state = playbackManager.state.next();
            playbackManager.addEvent(playbackManager.createEvent());
            advanced = true;
        } catch (IllegalStateException ex) {
            advanced = false;
        }
        if (advanced) {
            try {
                playbackManager.sendEvents();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // reset the manager
        PlaybackManager manager = playbackManager;
        // The reset leaves the shared manager with no log sender, no listener, an empty event
        // array and the PREPARING state, so the next fragment starts fresh.
        LogSenderManager logSender = manager.logSender;
        if (logSender != null) {
            logSender.stop();
            manager.logSender = null;
        }
        manager.listener = null;
        manager.events = new JSONArray();
        manager.current = null;
        manager.state = PlaybackManager.State.PREPARING;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.player_fragment, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Installed once; later views find it already set and skip the call.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        rateControl = new RateControl(view.findViewById(R.id.player_rate_control));

        loadingView = view.findViewById(R.id.progressLoading);
        playerView = view.findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        playerView.requestFocus();

        // fast forward/rewind button support
        OverlayView overlay = view.findViewById(R.id.player_overlay);

        fastForwardButton = view.findViewById(R.id.exo_ffwd);
        // The drawable name is built from an integer resource, for example a range of 10 gives
        // "ic_arrow_fast_forward_10"; a drawable with that exact name must exist in the package.
        int fastForwardIcon = getResources().getIdentifier("ic_arrow_fast_forward_" +
                        getResources().getInteger(R.integer.value_fast_forward_range),
                "drawable", getContext().getPackageName());
        fastForwardButton.setImageDrawable(getResources().getDrawable(fastForwardIcon, null));

        rewindButton = view.findViewById(R.id.exo_rew);
        int quickRewindIcon = getResources().getIdentifier("ic_arrow_quick_rewind_" +
                        getResources().getInteger(R.integer.value_quick_rewind_range),
                "drawable", getContext().getPackageName());
        rewindButton.setImageDrawable(getResources().getDrawable(quickRewindIcon, null));

        // load parameters from saved state or intent
        if (savedInstanceState != null) {
            movie = savedInstanceState.getParcelable("movie");
            position = savedInstanceState.getLong("position");
            appParams = (AppParams)savedInstanceState.getSerializable("app_params");
            restored = true;
        } else {
            // With no saved state the values come from the launching intent; a missing position
            // extra means starting at 0.
            Intent intent = getActivity().getIntent();
            movie = intent.getParcelableExtra("movie");
            position = intent.getLongExtra("position", 0);
            appParams = (AppParams)intent.getSerializableExtra("app_params");
        }

        // load preferences
        loadPreferences();

        // add life cycle observer
        getLifecycle().addObserver(new PlayerLifecycleObserver(this));

        // show playback rate segment
        boolean rateEnabled = getResources().getBoolean(R.bool.PLAYER_PLAYBACK_RATE_CONTROL_VISIBLE);
        // When the resource flag is false the control stays GONE, because onVisibilityChange only
        // mirrors the controller while the flag is true.
        rateControl.rootView.setVisibility(rateEnabled
                ? View.VISIBLE
                : View.GONE);

        loadWebApiHelper();
    }

    // PlayerControlView.VisibilityListener implements

    @Override
    public final void onVisibilityChange(int visibility) {
        boolean rateEnabled = getResources().getBoolean(R.bool.PLAYER_PLAYBACK_RATE_CONTROL_VISIBLE);
        if (rateEnabled) {
            rateControl.rootView.setVisibility(visibility);
        }

        // The controller's visibility value (View.VISIBLE or View.GONE) is forwarded as the
        // playback state.
        if (callback != null) callback.onPlaybackStateChanged(visibility);
    }

    /// Retry playback service.
    public final boolean retryPlayback() {
        // With no movie loaded there is nothing to retry and false is returned; otherwise the
        // callback is told via onPaused and true is returned.
        if (movie == null) {
            return false;
        }

        if (callback != null) callback.onPaused();
        return true;
    }

    /**
     * Prefers the live player's duration unless it reports C.TIME_UNSET, then falls back to the
     * duration cached in the holder at release, and returns 0 when there is no holder.
     */
    public final long getDuration() {
        if (playerHolder == null) return 0;

        Player player = playerHolder.player;
        boolean playerAlive = (player != null);
        boolean hasDuration = (playerAlive && player.getDuration() != C.TIME_UNSET);

        return hasDuration ? player.getDuration() : playerHolder.durationMs;
    }

    public final void releasePlayer() {
        if (playerHolder != null) {
            Player player = playerHolder.player;
            // Uses the live content position, or the position cached in the holder if the player
            // was already released.
            position = (player != null)
                    ? player.getContentPosition()
                    : playerHolder.positionMs.longValue();
            movie = playerHolder.config.mediaInfo;

            playWhenReady = (player != null && player.getPlayWhenReady());
            if (callback != null) callback.onCompleted();

            // keep duration and position, then release the player
            PlayerHolder holder = playerHolder;
            // The listener is removed before release so no callbacks reach it during teardown, and
            // duration and position are cached so getDuration and a later releasePlayer still have
            // values once the player is null.
            if (holder.player != null) {
                holder.player.removeListener(holder.config.listener);
                holder.durationMs = holder.player.getDuration();
                holder.positionMs = holder.player.getCurrentPosition();
                holder.player.release();
                holder.player = null;
            }
        }

        // store the log id and post the pending logs
        PlaybackManager manager = playbackManager;
        // The log id is saved as a string under "log_id" in private preferences named after the
        // package.
        if (manager.logSender != null) {
            String logId = String.valueOf(manager.logId);
            Context managerContext = manager.context;
            SharedPreferences.Editor editor = managerContext
                    .getSharedPreferences(managerContext.getPackageName(), Context.MODE_PRIVATE).edit();
            editor.putString("log_id", logId);
            editor.apply();

            LogSenderManager logSender = manager.logSender;
            // The log database is closed in the finally block even if writing or starting the
            // sender throws.
            SQLiteDatabase database = LogSenderManager.LogDatabase.open(logSender.context);
            try {
                String url = (String) logSender.settings.getValue(null, "URL", String.class);
                LogSenderManager.LogWriter debugLog = logSender.logWriter;
                // With no URL setting the failure is only logged and no upload is started, but the
                // sender is still stopped below.
                if (url == null) {
                    debugLog.write(database, "PostAll", "error(URL == null)");
                } else {
                    debugLog.write(database, "PostAll", "inImmediately=%s", "yes");
                    // Each result code from the immediate start is written under the label given
                    // here: 0 as Pending, 3 as Uploading, 2 as StartAsync, and anything else
                    // numerically, such as "unknown(1)".
                    int result = logSender.start(true);
                    if (result == 0) {
                        debugLog.write(database, "PostAll", "Pending");
                    } else if (result == 3) {
                        debugLog.write(database, "PostAll", "Uploading");
                    } else if (result == 2) {
                        debugLog.write(database, "PostAll", "StartAsync");
                    } else {
                        debugLog.write(database, "PostAll", "unknown(%d)", result);
                    }
                }
            } finally {
                database.close();
            }
            manager.logSender.stop();
        }

        if (webApiHelper != null) {
            webApiHelper.stop();
        }
    }

    /**
     * Builds the player for the pending movie at once, as the update check's callback does.
     */
    public final void initializePlayer() {
        new DeferredAction(this, 10).run();
    }

    public final void loadWebApiHelper() {
        String className = "jp.co.ixnerex.cencplayer.webapi.WebAPIHelper";
        try {
            // Cleared first so that a failed load leaves the field null rather than holding an
            // earlier helper.
            webApiHelper = null;
            webApiHelper = Class.forName(className)
                                .asSubclass(WebApiHelper.class)
                                .newInstance();
            getContext();
            // initialize and start run only when instantiation succeeded; the listed reflection
            // failures are printed and leave webApiHelper null.
            webApiHelper.initialize();
            webApiHelper.start();
        } catch (ClassNotFoundException |
                 java.lang.InstantiationException |
                 IllegalAccessException ex) {
            ex.printStackTrace();
            webApiHelper = null;
        }
    }

    // Fragment lifecycle

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // load callback context
        if (context instanceof PlayerCallback) {
            callback = (PlayerCallback)context;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Checks whether it is granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            retryPlayback(); // Try to play again.
        } else {
            if (callback != null)
                callback.onTitleChanged(getString(R.string.storage_permission_denied));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // playerView is null until onViewCreated; reloading here applies resize mode changes made
        // elsewhere while the screen was paused.
        if (playerView != null) {
            loadPreferences();
            playerView.setResizeMode(resizeMode);
        }
    }

    // Save instance state.

    @Override
    public final void onSaveInstanceState(@NonNull Bundle outState) {
        // These keys must match the ones read back in onCreate and onViewCreated.
        outState.putSerializable("app_params", appParams);
        outState.putParcelable("movie", movie);
        outState.putLong("position", position);
        super.onSaveInstanceState(outState);
    }

    // Preference support

    public final void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        playWhenReady = prefs.getBoolean(getString(R.string.pref_key_playback_when_ready),
                getResources().getBoolean(R.bool.setting_auto_play_when_ready_default));

        // The resize mode is stored as a string preference and parsed; a non-numeric value makes
        // parseInt throw NumberFormatException.
        resizeMode = Integer.parseInt(prefs.getString(
                getString(R.string.pref_key_resize_mode),
                getString(R.string.setting_resize_mode_default)));
    }

    /* playback rate control implementation */

    public final class RateControl {
        /**
         * Explicit outer reference, reached by the click listeners through control.fragment.
         */
        final PlaybackFragment fragment = PlaybackFragment.this;

        public View rootView;
        public TextView indicatorView;

        public float currentSpeed;
        public Float[] speeds;
        /**
         * speedIndex tracks currentSpeed's position in speeds so RateStepListener can step from
         * it.
         */
        public int speedIndex = 0;

        public RateControl(View rootView) {
            speeds = loadSpeeds(R.array.playback_speed_values, /* reverse = */ false);
            currentSpeed = Float.parseFloat(fragment.getString(R.string.playback_speed_default));

            // indexOf compares boxed Float values; if the default speed is absent the index is -1,
            // so the first up step selects speeds[0] and a down step is undone.
            speedIndex = Arrays.asList(speeds).indexOf(currentSpeed);

            this.rootView = rootView;
            // Any failure while wiring the buttons or the indicator hides the rate control.
            try {
                rootView.findViewById(R.id.rate_up).setOnClickListener(new RateStepListener(this, +1));
                rootView.findViewById(R.id.rate_down).setOnClickListener(new RateStepListener(this, -1));

                rootView.findViewById(R.id.rate_indicator).setOnClickListener(createSpeedDialog());
                indicatorView = (TextView)rootView.findViewById(R.id.rate_indicator);
                updateIndicator();
            } catch (Exception ex) {
                // Hide the rate control if it cannot be set up
                rootView.setVisibility(View.GONE);
            }
        }

        public final SpeedDialogListener createSpeedDialog() {
            // The selector speeds are reversed, and the labels below are reversed too, so that
            // position i in both lists still refers to the same speed.
            Float[] spds = loadSpeeds(R.array.playback_speed_selector_values,
                                              /* reverse = */ true);

            String[] labels = fragment.getResources().getStringArray(
                    R.array.playback_speed_selector_texts);
            ArrayList<String> selections = new ArrayList<>(Arrays.asList(labels));
            Collections.reverse(selections);

            // If the labels don't match the speeds, generate substitute labels internally.
            if (selections.size() != spds.length) {
                selections.clear();
                for (float sp: spds) {
                    selections.add(fragment.getString(R.string.playback_speed_dialog_text, sp));
                }
            }
            return new SpeedDialogListener(this, selections, spds);
        }

        public final Float[] loadSpeeds(int id, boolean reverse) {
            TypedArray ar = fragment.getResources().obtainTypedArray(id);
            ArrayList<Float> list = new ArrayList<Float>();
            for (int index=0; index < ar.length(); ++index) {
                // Entries that cannot be read as a float fall back to 1.0.
                list.add(ar.getFloat(index, 1.0f));
            }
            if (reverse) {
                Collections.reverse(list);
            }
            return list.toArray(new Float[0]);
        }

        public final void applySpeed(float sp) {
            PlayerHolder holder = playerHolder;
            if (holder == null) return;

            Player player = holder.player;
            // Only speeds from 0.5 to 8.0 are applied, with pitch fixed at 1.0; outside that range
            // the player keeps its previous parameters, but the indicator still shows
            // currentSpeed.
            if (player != null && (sp >= 0.5f && sp <= 8.0f)) {
                PlaybackParameters pp = new PlaybackParameters(sp, 1.0f);
                player.setPlaybackParameters(pp);
            }

            player = playerHolder.player;
            // Audio is muted above 2x: 2.5 gives volume 0, while 2.0 keeps full volume.
            if (player != null) player.setVolume(sp > 2.0f ? 0f : 1.0f);

            updateIndicator();
        }

        public final void updateIndicator() {
            // Shows currentSpeed rather than the argument passed to applySpeed.
            indicatorView.setText(String.format(
                    fragment.getString(R.string.playback_speed_indicator_text), currentSpeed));
        }
    };
}
