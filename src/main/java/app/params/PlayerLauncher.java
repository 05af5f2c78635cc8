/*
 * Starts a player activity for a media descriptor. It first takes the options of a provider class
 * named in resources, or of the built-in default, and keeps one option. It then chooses the
 * television or regular player activity by device type and passes the descriptor, start position
 * and AppParams as intent extras. Failures to find or create a class become RuntimeExceptions.
 */
package app.params;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import jp.co.rapidplayer.R;

import util.DeviceUtil;

public final class PlayerLauncher {

    public interface OptionsProvider {
        PlayerOption[] getOptions();
    }

    public interface PlayerOption {
    }

    public static final class DefaultOptionsProvider implements OptionsProvider {
        @Override
        public final PlayerOption[] getOptions() {

            return new PlayerOption[]{
                new DefaultPlayerOption()
            };
        }
    }

    public static final class DefaultPlayerOption implements PlayerOption {

    }

    /**
     * The receiving activity must read the extras under the keys movie, position and app_params,
     * and position may be null.
     */
    public static void startPlayerActivity(Context context, AppParams params, MediaDescriptor descriptor, Long position) {
        Intent intent;
        Class<?> cls;

        // a provider class may be named in the resources, otherwise the default one is used
        String fromRes = context.getString(R.string.app_players_provider);

        OptionsProvider defaultOptionsProvider = null;

        if (!TextUtils.isEmpty(fromRes)) {
            try {
                // The named class needs a usable no-argument constructor and must implement
                // OptionsProvider, or the cast throws ClassCastException.
                defaultOptionsProvider = (OptionsProvider) Class.forName(fromRes).newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            defaultOptionsProvider = new DefaultOptionsProvider();
        }

        PlayerOption[] options = defaultOptionsProvider.getOptions();
        PlayerOption playerOption = null;
        // Starting below every real score makes the first option win. An empty options array
        // leaves playerOption null, and any option other than DefaultPlayerOption fails the cast
        // before the activity lookup.
        float score = -Float.MAX_VALUE;

        // every option scores the same, so the first one is chosen
        for (PlayerOption option: options) {
            float score2 = 0.5F;

            if (score2 > score) {
                score = score2;
                playerOption = option;
            }
        }

        ((DefaultPlayerOption)playerOption).getClass();
        try {
            // Both activity class names come from string resources, and asSubclass throws
            // ClassCastException if the named class does not extend Activity.
            if (DeviceUtil.isTelevision(context)) {
                cls = Class.forName(context.getString(R.string.leanback_player_activity)).asSubclass(Activity.class);
            } else {
                cls = Class.forName(context.getString(R.string.player_activity)).asSubclass(Activity.class);
            }

            intent = new Intent(context, cls);
        } catch (ClassNotFoundException ex2) {
            throw new RuntimeException(ex2);
        }

        context.startActivity(intent.putExtra("movie", descriptor).putExtra("position", position).putExtra("app_params", params));
    }
}
