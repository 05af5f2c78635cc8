/*
 * Implements five callback interfaces over one set of final fields. Each method casts target and
 * argument to the types its own callback needs, so an instance serves only the callback its
 * constructor values were built for, and any other use fails on a cast. onSuccess and onFailure
 * both belong to the update check: the first forwards the store's answer, and the second resumes
 * handling of the home screen's intent. onPreferenceChange holds back turning the mobile-network
 * checkbox on behind a dialog, onRefresh starts a list reload unless one is already marked as
 * running, and invoke alone reads kind to choose an analytics event.
 */
package callback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.util.FlagSet;
import com.google.android.exoplayer2.util.ListenerSet;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.tasks.OnSuccessListener;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import app.offline.ui.DialogDismissListener;
import app.offline2.BaseLibraryFragment;
import app.offline.OfflineUtil;
import app.offline.DownloadState;
import offline.OfflineRefreshListener;
import pager.PageRegistry;
import pager.PagerHolder;
import permission.ModernPermissionRationale;
import permission.NotificationPermissionRequester;
import permission.PermissionRationale;
import tasks.MultiRunnable;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.appupdate.AppUpdateLauncher;
import jp.co.ixnerex.cencplayerlib.appupdate.DialogClickListener;
import jp.co.ixnerex.cencplayerlib.appupdate.checker.AppUpdateMain;
import jp.co.ixnerex.cencplayerlib.browser.ui.BrowserFragment;
import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;
import jp.co.ixnerex.cencplayerlib.offline.app.SettingsActivity;
import jp.co.ixnerex.cencplayerlib.offline.app.ui.SwipeControlPager;

/**
 * Screen callbacks by kind, each working on the object target with the argument: 15 handles the
 * home screen's new intent (target HomeActivity, argument the Intent) once the update check is
 * over; 16 asks before the mobile-network setting is turned on (target the preferences fragment,
 * argument its checkbox); 17 is the lists' pull to refresh (target the list fragment, argument its
 * SwipeRefreshLayout). The store's update info goes to AppUpdateMain target with activity argument,
 * and invoke hands a player event, picked by kind, to an analytics listener (target the event
 * time, argument the value).
 */
public final class ScreenCallback
    implements ListenerSet.Event,
        OnSuccessListener,
        AppUpdateLauncher.UpdateFailureListener,
        Preference.OnPreferenceChangeListener,
        SwipeRefreshLayout.OnRefreshListener {
  /**
   * Read only by invoke, where it selects the analytics event. The other methods ignore it and
   * rely on how the instance was registered.
   */
  public final int kind;
  /**
   * The object acted on: a HomeActivity, AppUpdateMain, the preferences fragment, a
   * BaseLibraryFragment or an event time, depending on the method.
   */
  public final Object target;
  /**
   * The second value for the callback: an Intent, an activity, a checkbox, a SwipeRefreshLayout or
   * an event payload.
   */
  public final Object argument;

  /**
   * Unlike MessageCallback, kind comes first here, followed by target and argument.
   */
  public ScreenCallback(int i, Object obj, Object obj2) {
    this.kind = i;
    this.target = obj;
    this.argument = obj2;
  }

  @Override
  public final void onSuccess(Object obj) {
    // The activity held as argument goes along with the update info. obj is cast to AppUpdateInfo,
    // so this listener must sit on a task that yields one.
    AppUpdateMain.handleUpdateInfo((AppUpdateMain) this.target, (FragmentActivity) this.argument, (AppUpdateInfo) obj);
  }

  /**
   * Runs once the update check has ended, with target the HomeActivity and argument the new
   * Intent. It checks the offline date and time first, then decides whether the intent still needs
   * handling.
   */
  @Override
  public final void onFailure() {
      HomeActivity homeActivity = (HomeActivity) this.target;
      Intent intent = (Intent) this.argument;
      homeActivity.checkOfflineDateTime();
      boolean sameIntent = homeActivity.getIntent().equals(intent);
      // An intent counts as already handled only when it equals the current one and the activity
      // came back from saved state.
      boolean alreadyHandled = sameIntent && homeActivity.restoredFromState;
      // The restored flag is cleared on every call, so only the first delivery after a restore is
      // skipped.
      homeActivity.restoredFromState = false;
      // The new intent is installed before the checks below, and they all read it back through
      // getIntent().
      homeActivity.setIntent(intent);
      if (!alreadyHandled) {
          // Skip when the activity was relaunched from recents.
          if ((homeActivity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
              // Remembers, from the extra_with_notification extra, whether the intent came from a
              // notification.
              homeActivity.pendingIntentCheck = homeActivity.getIntent().hasExtra("extra_with_notification");
              // The update check answers after onResume: a screen already resumed handles them now.
              if (DownloadState.ready && homeActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                  homeActivity.handleIntentExtras();
              }
          }
          // Only intents with a data URI go further. With an offline_scheme extra they lead to the
          // notification permission step; otherwise the address opens in the browser tab or in
          // another app.
          if (homeActivity.getIntent().getData() != null) {
              if (homeActivity.getIntent().hasExtra("offline_scheme")) {
                  int sdkInt = Build.VERSION.SDK_INT;
                  NotificationPermissionRequester requester = homeActivity.navigationHelper;
                  if (sdkInt < 33) {
                      // No runtime notification permission before Android 13.
                      requester.complete(true);
                  } else {
                      // From API 33 on, the platform is asked first whether a rationale should be
                      // shown. If so, the rationale opens with false as its second argument;
                      // otherwise the system dialog for POST_NOTIFICATIONS is launched straight
                      // away.
                      Activity activity = ((HomeActivity.NotificationPermissionHandler) requester.host).outer;
                      if (sdkInt >= 23
                              ? activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")
                              : false) {
                          HomeActivity hostActivity = ((HomeActivity.NotificationPermissionHandler) requester.host).outer;
                          PermissionRationale rationale;
                          if (sdkInt < 26) {
                              rationale = new PermissionRationale.Legacy(hostActivity);
                          } else {
                              rationale = new ModernPermissionRationale(hostActivity);
                          }
                          rationale.show(requester, false);
                      } else {
                          requester.permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                      }
                  }
              } else {
                  Intent currentIntent = homeActivity.getIntent();
                  // A null intent or an empty data string leaves the screen as it is.
                  if (currentIntent != null && !TextUtils.isEmpty(currentIntent.getDataString())) {
                      // If a browser page is registered in the pager, the address opens inside the
                      // app. If not, it goes to the system as a VIEW intent.
                      if (homeActivity.tabAdapter.registry.keys.contains("frg_browser")) {
                          PagerHolder pagerHolder = homeActivity.tabAdapter;
                          SwipeControlPager pager = pagerHolder.pager;
                          PageRegistry registry = pagerHolder.registry;
                          // The browser fragment is fetched by the position of its key in the
                          // registry, and finishUpdate is called right after the lookup.
                          Fragment fragment = registry.getItemFragment(pager, registry.keys.indexOf("frg_browser"));
                          registry.finishUpdate();
                          BrowserFragment browserFragment = (BrowserFragment) fragment;
                          String dataString = currentIntent.getDataString();
                          WebView webView = browserFragment.webView;
                          if (webView == null) {
                              // The page is not ready yet, so load the address a little later.
                              new Handler().postDelayed(new MultiRunnable(9, browserFragment, dataString), 100L);
                          } else if (!Objects.equals(webView.getUrl(), dataString)) {
                              // Reached only when the shown page differs from the address, so an
                              // address that is already showing is not loaded again.
                              browserFragment.webView.loadUrl(dataString);
                          }
                          // The browser tab is selected whether the page loads now or after the
                          // delay.
                          homeActivity.selectPage("frg_browser");
                      } else {
                          homeActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(currentIntent.getDataString())));
                      }
                  }
              }
          }
      }
  }

  /**
   * Turning the option on is refused for now: a warning dialog appears, and returning false keeps
   * the checkbox unchecked. The OK button gets a DialogClickListener built from the checkbox and
   * 1, and Cancel gets a DialogDismissListener.
   */
  @Override
  public final boolean onPreferenceChange(Preference preference, Object serializable) {
    SettingsActivity.PreferencesFragment preferencesFragment = (SettingsActivity.PreferencesFragment) this.target;
    CheckBoxPreference checkBoxPreference = (CheckBoxPreference) this.argument;
    int defaultValue = SettingsActivity.PreferencesFragment.defaultValue;
    preferencesFragment.getClass();
    if (serializable instanceof Boolean) {
        boolean booleanValue = ((Boolean) serializable).booleanValue();
        if (booleanValue) {
            new AlertDialog.Builder(preferencesFragment.getActivity()).setTitle(preferencesFragment.getString(R.string.offline_dialog_allow_mobile_network_title)).setMessage(OfflineUtil.toSpanned(preferencesFragment.getString(R.string.offline_dialog_allow_mobile_network_message))).setIcon(R.drawable.ic_action_warning).setNegativeButton(preferencesFragment.getString(R.string.offline_dialog_cancel), new DialogDismissListener()).setPositiveButton(preferencesFragment.getString(R.string.offline_dialog_ok), new DialogClickListener(checkBoxPreference, 1)).create().show();
            return false;
        }
    }
    // Turning the option off, or any value that is not a Boolean, is accepted as it is.
    return true;
  }

    /**
     * A refreshLayout stored on the fragment marks a refresh in progress.
     */
    @Override
    public final void onRefresh() {
        BaseLibraryFragment baseLibraryFragment = (BaseLibraryFragment) this.target;
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) this.argument;
        SwipeRefreshLayout swipeRefreshLayout2 = baseLibraryFragment.refreshLayout;
        // While a refresh is marked as running, a new pull only stops this layout's spinner and
        // starts no second reload.
        if (swipeRefreshLayout2 != null) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }
            return;
        }
        // The layout is stored to mark the refresh. The items then reload, and the optional
        // listener is told to refresh.
        baseLibraryFragment.refreshLayout = swipeRefreshLayout;
        baseLibraryFragment.reloadItems();
        OfflineRefreshListener refreshListener = baseLibraryFragment.listener;
        if (refreshListener != null) {
            refreshListener.refresh();
        }
    }

  /**
   * obj is the AnalyticsListener to notify, target is its event time and argument is the payload.
   * kind picks both the method and the type the payload is cast to.
   */
  @Override
  public final void invoke(Object obj) {
    int type = this.kind;
    Object payload = this.argument;
    Object owner = this.target;
    switch (type) {
      case 0:
        ((AnalyticsListener) obj).onMetadata((AnalyticsListener.EventTime) owner, (Metadata) payload);
        return;
      case 1:
        ((AnalyticsListener) obj).onDeviceInfoChanged((AnalyticsListener.EventTime) owner, (DeviceInfo) payload);
        return;
      case 2:
        ((AnalyticsListener) obj).onTrackSelectionParametersChanged((AnalyticsListener.EventTime) owner, (TrackSelectionParameters) payload);
        return;
      // Video size is reported twice: once as the VideoSize object, and once through the overload
      // that takes width, height, unapplied rotation and pixel ratio separately.
      case 4:
        ((AnalyticsListener) obj).onVideoSizeChanged((AnalyticsListener.EventTime) owner, (VideoSize) payload);
        ((AnalyticsListener) obj).onVideoSizeChanged((AnalyticsListener.EventTime) owner, ((VideoSize) payload).width, ((VideoSize) payload).height, ((VideoSize) payload).unappliedRotationDegrees, ((VideoSize) payload).pixelWidthHeightRatio);
        return;
      case 5:
        ((AnalyticsListener) obj).onTracksChanged((AnalyticsListener.EventTime) owner, (Tracks) payload);
        return;
      case 6:
        ((AnalyticsListener) obj).onAudioAttributesChanged((AnalyticsListener.EventTime) owner, (AudioAttributes) payload);
        return;
      case 7:
        ((AnalyticsListener) obj).onAvailableCommandsChanged((AnalyticsListener.EventTime) owner, (Player.Commands) payload);
        return;
      case 8:
        ((AnalyticsListener) obj).onCues((AnalyticsListener.EventTime) owner, (CueGroup) payload);
        return;
      case 9:
        ((AnalyticsListener) obj).onPlaybackParametersChanged((AnalyticsListener.EventTime) owner, (PlaybackParameters) payload);
        return;
      // Every kind not listed, such as 3 or anything above 9, lands here and hands the payload
      // over as a list of cues.
      default:
        ((AnalyticsListener) obj).onCues((AnalyticsListener.EventTime) owner, (List) payload);
        return;
    }
  }
}
