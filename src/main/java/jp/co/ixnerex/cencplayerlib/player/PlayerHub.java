package jp.co.ixnerex.cencplayerlib.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Keep;

import jp.co.rapidplayer.R;

import app.params.AppParams;
import app.params.MediaDescriptor;
import app.params.MediaSourceParser;
import app.params.PlayerLauncher;

import util.DeviceUtil;

/**
 * It is an Activity to receive the playback start request by URI,
 * and launches the playback Activity.
 */
@Keep
public class PlayerHub extends Activity {

    // ----------------------------------------------------------
    // public constants
    // ----------------------------------------------------------
    public static final String PROVIDER_MOVIE = "movie";
    public static final String PROVIDER_APP_PARAMS = "app_params";
    public static final String PROVIDER_POSITION = "position";

    // ----------------------------------------------------------
    // public method
    // ----------------------------------------------------------
    
    /**
     * Start as a substitute for activity that is activated by the URI scheme.
     * @param context
     * @param uri
     */
    public static void start(Context context, Uri uri) {
        Intent intent = new Intent(context, PlayerHub.class);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Returns the class of the player that is activated.
     * @return Return the class of the player that is activated
     * @throws ClassNotFoundException Throw an exception that ClassNotFound
     */
    public Class<?> getPlayerClass() throws ClassNotFoundException {
        // The resource must hold a fully qualified class name, since it goes straight to
        // Class.forName; which resource is used depends on DeviceUtil.isTelevision(this).
        String name = getString(DeviceUtil.isTelevision(this) ? R.string.leanback_player_activity : R.string.player_activity);
        return Class.forName(name);
    }
    
    /**
     * start new player.
     * @param movie MediaDescriptor
     * @param position start position
     * @param appParams AppParams
     */
    public void kickStartPlayer(MediaDescriptor movie, long position, AppParams appParams) {
        try {
            final Class<?> playerClass = getPlayerClass();
    
            // The player must read the extras under the PROVIDER_* keys used here.
            Intent intent = new Intent(this, playerClass);
            intent.putExtra(PROVIDER_MOVIE, movie);
            intent.putExtra(PROVIDER_POSITION, position);
            intent.putExtra(PROVIDER_APP_PARAMS, appParams);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
        }
    }
    
    // ----------------------------------------------------------
    // Override method
    // ----------------------------------------------------------
    /* Activity */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri data = getIntent().getData();
        final String rawData = getIntent().getDataString();
        // Without a data URI nothing is parsed, but the hub still finishes below.
        if (null != data) {
            MediaSourceParser.ParseTask pt = new MediaSourceParser.ParseTask() {
                @Override
                public final void onPostExecute(AppParams appParams) {
                    // A null result means no player is launched for this URI.
                    if (null != appParams) {
                        PlayerLauncher.startPlayerActivity(
                                PlayerHub.this, appParams,
                                appParams.buildPlayerParams(PlayerHub.this.getApplicationContext()),
                                appParams.heartbeatParams.startPosition * 1000L);
                    }
                }
            };
            pt.execute(data);
        }
        // This runs right after the parse is started, so the hub never stays on screen; any launch
        // happens later from onPostExecute, which uses the application context for the player
        // params.
        finish();
    }
}
