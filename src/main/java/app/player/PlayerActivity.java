/*
 * Full-screen player screen that hosts a PlaybackFragment, takes playback events through
 * PlayerCallback and display events through DisplayListener. Showing and hiding the controls and
 * system bars runs through one Handler: each path removes the opposing pending runnable before
 * posting its own delayed one. Resource booleans switch the secure flag, the option button, the
 * landscape lock, mirroring refusal and picture-in-picture. finish() opens the close URL from the
 * loaded parameters at most once, and only after exitRequested was set by back, settings or
 * onStarted. Player errors are mapped to message and code strings shown in a dialog that finishes
 * the activity on dismiss.
 */
package app.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.params.AppParams;
import app.params.MediaDescriptor;
import app.params.PlayerCallback;
import app.playback.PlayerUiListener;
import app.playback.PlaybackFragment;

import display.DisplayRegistry;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.Util;

import java.util.WeakHashMap;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.appupdate.AppUpdateLauncher;
import jp.co.ixnerex.cencplayerlib.appupdate.DialogClickListener;

public class PlayerActivity
        extends AppCompatActivity
        implements DisplayManager.DisplayListener, PlayerCallback {

    /**
     * Created when the activity is constructed; every delayed UI task goes through this one
     * handler, so removeCallbacks can cancel any of them.
     */
    public final Handler handler = new Handler();

    /**
     * Action 0 applies immersive system UI flags; hideControlsTask below uses action 1, which
     * calls hideControls.
     */
    public final SystemUiRunnable hideSystemUiTask = new SystemUiRunnable(this, 0);
    /**
     * Shows the action bar and controls; posted 300 ms after a tap reveals the system bars.
     */
    public final Runnable showControlsTask = new Runnable() {
        @Override
        public final void run() {
            PlayerActivity activity = PlayerActivity.this;
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            activity.controlsView.setVisibility(View.VISIBLE);
        }
    };
    public final SystemUiRunnable hideControlsTask = new SystemUiRunnable(this, 1);

    public PlaybackFragment playerFragment;

    public View controlsView;
    public TextView titleView;

    public boolean controlsVisible;
    /**
     * Set by back, the settings button and onStarted; finish() opens the close URL only when it is
     * true.
     */
    public boolean exitRequested = false;

    /**
     * Cleared on the first finish() that opens the URL, so repeated finish calls open it at most
     * once.
     */
    public boolean urlPending = true;
    public String externalUrl;

    public static final int DEFAULT_MODE = 0;

    @Override
    public final void onPlaybackStateChanged(int visibility) {
        View view = findViewById(R.id.player_header);
        // The argument is applied as-is as the header's View visibility value.
        view.setVisibility(visibility);
    }

    @Override
    public final void onStarted() {
        // Setting the flag before finishing makes finish() open the close URL.
        exitRequested = true;
        finish();
    }

    @Override
    public final void onPaused() {
    }

    @Override
    public void onTitleChanged(String title) {
        Toast.makeText(this, title, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onPrepared() {

    }

    @Override
    public final void onMovieLoaded(AppParams params) {
        // Null parameters leave the previous URL and title untouched.
        if (params == null) {
            return;
        }
        externalUrl = params.bitrateParams.onCloseUrl;
        String title = params.metadata.title;
        // An empty or null title keeps whatever text the view already shows.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Undoes the flags set in onCreate; the secure flag is cleared under the same resource
        // check that added it.
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getResources().getBoolean(R.bool.SET_FLAG_SECURE)) {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public final void finish() {
        // Example: back press sets exitRequested, the first finish() opens the URL and clears
        // urlPending, and the second finish() from onBackPressed skips straight to super.finish().
        if (urlPending && exitRequested) {
            urlPending = false;
            // Any failure from parsing or starting the viewer, such as no app handling the URL, is
            // swallowed so the activity still finishes.
            try {
                String url = externalUrl;
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            } catch (Exception ignore) {
            }
        }
        super.finish();
    }

    @Override
    public final void onBackPressed() {
        // Set before super.onBackPressed because the default back handling can itself call
        // finish(), which reads this flag.
        exitRequested = true;
        super.onBackPressed();
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Controls start visible; onResume then schedules hideControlsTask to hide them 100 ms
        // later.
        controlsVisible = true;
        setContentView(R.layout.player_activity);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getResources().getBoolean(R.bool.SET_FLAG_SECURE)) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }
        controlsView = findViewById(R.id.fullscreen_content_controls);
        // Action 2 falls into the listener's default branch, so tapping the overlay toggles it.
        controlsView.setOnClickListener(new ControlClickListener(this, 2));
        titleView = findViewById(R.id.title_text);

        // A fresh launch adds a new fragment under the tag; after recreation the FragmentManager
        // has restored it, so it is looked up by tag instead of adding a duplicate.
        if (savedInstanceState == null) {
            playerFragment = new PlaybackFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction trx = fragmentManager.beginTransaction();
            String tag = "PLAYER_FRAGMENT";
            trx.add(R.id.player_fragment, playerFragment, tag);
            trx.commit();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            playerFragment = (PlaybackFragment) fragmentManager.findFragmentByTag("PLAYER_FRAGMENT");
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return the new request.
        setIntent(intent);
        PlaybackFragment fragment = playerFragment;
        if (fragment != null) {
            // The old player is released before the movie, position and parameters are replaced
            // from the new extras; position falls back to 0 when absent, while movie and
            // parameters may end up null.
            fragment.releasePlayer();
            fragment.movie = null;
            // no start position
            fragment.position = C.TIME_UNSET;
            fragment.movie = (MediaDescriptor) intent.getParcelableExtra("movie");
            fragment.position = intent.getLongExtra("position", 0L);
            fragment.appParams = (AppParams) intent.getSerializableExtra("app_params");
            fragment.initializePlayer();
            // Only when retryPlayback returns true is an update check started, with a callback
            // bound to the fragment, while holding the AppUpdateLauncher class lock.
            if (fragment.retryPlayback()) {
                FragmentActivity activity = fragment.getActivity();
                PlayerUiListener callback = new PlayerUiListener(fragment);
                synchronized (AppUpdateLauncher.class) {
                    AppUpdateLauncher.checkForUpdate(activity, callback, false);
                }
            }
        }
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        // The on-screen controller is disabled inside picture-in-picture and enabled again on
        // leaving it.
        playerFragment.playerView.setUseController(!isInPictureInPictureMode);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Removing before posting leaves a single pending hide even when resume and focus events
        // arrive together.
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, 100);
        View view = findViewById(R.id.setting_button);
        // The option button is shown and wired only when the resource flag is true; otherwise it
        // is removed from the layout.
        if (getResources().getBoolean(R.bool.PLAYER_OPTION_BUTTON_VISIBLE)) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new ControlClickListener(this, 0));
        } else {
            view.setVisibility(View.GONE);
        }
        findViewById(R.id.back_button).setOnClickListener(new ControlClickListener(this, 1));
        if (getResources().getBoolean(R.bool.FIXED_SCREEN_ORIENTATION_LANDSCAPE)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // Checked on resume and on display additions or changes; removing a display cannot bring
        // in a presentation display, so onDisplayRemoved does nothing.
        finishIfPresentationDisplay();
    }

    @Override
    public final void onDisplayAdded(int displayId) {
        finishIfPresentationDisplay();
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
    }

    @Override
    public final void onDisplayChanged(int displayId) {
        finishIfPresentationDisplay();
    }

    public final void finishIfPresentationDisplay() {
        // Does nothing unless the resource asks to refuse mirroring.
        if (!getResources().getBoolean(R.bool.REFUSE_SCREEN_MIRRORING)) {
            return;
        }
        // finish when a presentation display is attached
        WeakHashMap<Context, DisplayRegistry> instances = DisplayRegistry.instances;
        DisplayRegistry registry;
        // One registry per context in a shared WeakHashMap, guarded by its own lock because
        // WeakHashMap is not thread-safe; weak keys let an entry go once its activity is
        // collected.
        synchronized (instances) {
            registry = instances.get(this);
            if (registry == null) {
                registry = new DisplayRegistry(this);
                instances.put(this, registry);
            }
        }
        DisplayManager mgr = (DisplayManager) registry.context.getSystemService(Context.DISPLAY_SERVICE);
        String category = DisplayManager.DISPLAY_CATEGORY_PRESENTATION;
        Display[] presentationDisplays = mgr.getDisplays(category);
        // Any presentation-category display ends playback; for example one cast display gives
        // length 1 and finish() runs.
        if (presentationDisplays.length > 0) {
            finish();
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, re-hides the controls 100 ms later;
        // losing focus changes nothing.
        if (hasFocus) {
            handler.removeCallbacks(hideControlsTask);
            handler.postDelayed(hideControlsTask, 100L);
        }
    }

    @Override
    public final void onUserLeaveHint() {
        // Invoked when the user action is to leave this app (eg. the
        // user presses the Home key).
        super.onUserLeaveHint();
        // Picture-in-picture needs API 24 or later, the resource flag and the device feature; any
        // failed check leaves the activity as is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        if (!getResources().getBoolean(R.bool.use_mode_pip)) {
            return;
        }
        PackageManager pm = getPackageManager();
        String target = PackageManager.FEATURE_PICTURE_IN_PICTURE;
        if (!pm.hasSystemFeature(target)) {
            return;
        }
        enterPictureInPictureMode();
    }


    @Override
    public final void onPlayerError(PlaybackException error) {
        // Only the DRM branch keeps this default message; the other branches replace it, except
        // renderer errors, which also keep it.
        int messageId = R.string.error_unsupported_device;
        int codeId;
        // DRM errors are the codes between DRM_UNSPECIFIED and DRM_LICENSE_EXPIRED inclusive;
        // below API 18 DRM is reported as unsupported, an unsupported scheme gets its own code,
        // and everything else is unknown.
        if (error.errorCode >= PlaybackException.ERROR_CODE_DRM_UNSPECIFIED && error.errorCode <= PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED) {
            codeId = Util.SDK_INT < 18
                    ? R.string.error_code_drm_not_supported
                    : error.errorCode == PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED
                    ? R.string.error_code_drm_unsupported_scheme
                    : R.string.error_code_drm_unknown;
        } else if (error instanceof ExoPlaybackException) {
            ExoPlaybackException exoError = (ExoPlaybackException) error;
            if (exoError.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = exoError.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null codecInfo means no decoder was chosen: a query failure, a missing
                    // secure decoder or no decoder at all; a non-null one means the chosen decoder
                    // failed to instantiate.
                    codeId = decoderInitializationException.codecInfo == null
                            ? decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException
                            ? R.string.error_code_querying_decoders
                            : decoderInitializationException.secureDecoderRequired
                            ? R.string.error_code_no_secure_decoder
                            : R.string.error_code_no_decoder
                            : R.string.error_code_instantiating_decoder;
                } else {
                    codeId = R.string.error_code_unknown_failure;
                }
            } else if (exoError.type == ExoPlaybackException.TYPE_SOURCE) {
                // The source exception is fetched but not used; source errors always show the
                // bad-contents message and code.
                exoError.getSourceException();
                messageId = R.string.error_bad_contents;
                codeId = R.string.error_code_bad_contents;
            } else {
                messageId = R.string.error_cannot_playback;
                codeId = R.string.error_code_unknown_failure;
            }
        } else {
            messageId = R.string.error_cannot_playback;
            codeId = R.string.error_code_unknown_failure;
        }
        // The code text is passed as a format argument into the message string.
        String errorString = getString(messageId, getString(codeId));
        // The dialog's OK button uses listener code 3, and any dismissal finishes the activity
        // through FinishOnDismissListener.
        DialogInterface.OnClickListener listener = new DialogClickListener(this, 3);
        String title = getString(R.string.error_dialog_title);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(errorString)
                .setPositiveButton("OK", listener)
                .setOnDismissListener(new FinishOnDismissListener(this))
                .show();
    }

    public final void hideControls() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        controlsView.setVisibility(View.GONE);
        controlsVisible = false;
        // Schedule a runnable to remove the status and navigation bar after a delay
        Handler h = handler;
        // A pending show from a recent tap is cancelled so the controls do not pop back, and the
        // system bars are hidden 300 ms later.
        h.removeCallbacks(showControlsTask);
        h.postDelayed(hideSystemUiTask, 300L);
    }
}
