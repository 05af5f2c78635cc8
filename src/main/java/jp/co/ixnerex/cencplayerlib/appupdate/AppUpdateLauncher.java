/*
 * Starts the in-app update check. checkForUpdate builds an AppUpdateMain through its (Context,
 * UpdateCallback) constructor, passing an anonymous callback, then runs checkAndUpdate. The
 * callback turns each outcome into a dialog, a call to the optional failure listener, or both; a
 * listener call is the caller's signal to carry on normally.
 */
package jp.co.ixnerex.cencplayerlib.appupdate;

import android.content.Context;
import android.content.IntentSender;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.appupdate.checker.AppUpdateMain;

public final class AppUpdateLauncher {
    /**
     * コンストラクタを呼び出すためのReflectionインターフェース
     * コンストラクタにはContextとUpdateCallbackが必要
     */
    public static Constructor getCheckerConstructor() throws NoSuchMethodException {
        // Returns AppUpdateMain's public (Context, UpdateCallback) constructor; checkForUpdate
        // calls it with the activity as the Context.
        return AppUpdateMain.class.getConstructor(
                new Class[]{Context.class, UpdateChecker.UpdateCallback.class});
    }

    /**
     * アプリアップデートの失敗通知
     */
    public interface UpdateFailureListener {
        void onFailure();
    }

    /**
     * Start app update checking
     */
    public static boolean checkForUpdate(final FragmentActivity activity, final UpdateFailureListener failed, final boolean force) {
        // With the USE_APP_UPDATE flag off no checker is built, but the listener still fires. This
        // is the only path that returns false, so true means a check was attempted even if
        // construction later fails.
        if (!activity.getResources().getBoolean(R.bool.USE_APP_UPDATE)) {
            if (failed != null) {
                failed.onFailure();
            }
            return false;
        }
        try {
            UpdateChecker checker = (UpdateChecker) getCheckerConstructor().newInstance(activity, new UpdateChecker.UpdateCallback() {
                @Override
                public void onRecommend() {
                    // The recommend dialog is shown only when force is true; either way the
                    // listener then fires, so the caller goes on while the dialog is up.
                    if (force) {
                        try {
                            // catch 節の例外型を有効にするための到達しない throw
                            if (false) {
                                throw (IntentSender.SendIntentException) null;
                            }
                            DialogFragment dialog = new UpdateDialogFragment.RecommendUpdateDialog();
                            dialog.show(activity.getSupportFragmentManager(), "update_recommendation");
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                    if (failed != null) {
                        failed.onFailure();
                    }
                }

                @Override
                public void onForceUpdate() {
                    try {
                        // catch 節の例外型を有効にするための到達しない throw
                        if (false) {
                            throw (IntentSender.SendIntentException) null;
                        }
                        // This is the one outcome that shows a dialog without calling the
                        // listener; the forced dialog is non-cancelable, so the user must use its
                        // button.
                        DialogFragment dialog = new UpdateDialogFragment.ForceUpdateDialog();
                        dialog.show(activity.getSupportFragmentManager(), "force_update");
                    } catch (IntentSender.SendIntentException e) {
                        if (failed != null) {
                            failed.onFailure();
                        }
                    }
                }

                @Override
                public void onNoUpdate() {
                    // No update also counts as a listener notification.
                    if (failed != null) {
                        failed.onFailure();
                    }
                }
            });

            checker.checkAndUpdate(activity);
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            // Any reflection failure is logged and reported through the listener, but the method
            // still returns true.
            e.printStackTrace();
            if (failed != null) {
                failed.onFailure();
            }
        }
        return true;
    }
}
