/*
 * Base for the two non-cancelable update dialogs. onCreateDialog delegates to each subclass's
 * buildDialog, whose buttons are wired to DialogClickListener or RecommendDialogClickListener, and
 * those call back into openStoreUri or scheduleNextNotice. The update button label and the target
 * URI both depend on whether the update_store_uri resource is empty.
 */
package jp.co.ixnerex.cencplayerlib.appupdate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import jp.co.rapidplayer.R;

import preferences.PreferenceStore;

public abstract class UpdateDialogFragment extends DialogFragment
{
    public abstract AlertDialog buildDialog();

    public final String getUpdateButtonLabel() {
        // A non-empty update_store_uri means a website is opened, so the label reads
        // update_website; an empty one falls back to the store label.
        return getString(!getString(R.string.update_store_uri).equals("") ? R.string.update_website : R.string.update_store);
    }

    public final void openStoreUri(String str) {
        String marketStoreUri;
        if (str.isEmpty()) {
            // An empty argument uses market_store_uri formatted with this package name, matching
            // the empty-resource case of the label.
            marketStoreUri = getString(R.string.market_store_uri, getContext().getPackageName());
        } else {
            marketStoreUri = str;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(marketStoreUri));
        startActivity(intent);
    }

    @Override // androidx.fragment.app.DialogFragment
    public final Dialog onCreateDialog(Bundle bundle) {
        // Non-cancelable, so back presses and outside touches do not dismiss it; it closes only
        // through a button.
        setCancelable(false);
        return buildDialog();
    }

    /**
     * 強制アップデートを促すダイアログ
     */
    public static class ForceUpdateDialog extends UpdateDialogFragment {
        public static final int ID = 0;

        @Override // jp.co.ixnerex.cencplayerlib.appupdate.UpdateDialogFragment
        public final AlertDialog buildDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.force_update_title)
                    .setMessage(getString(R.string.force_update_message, getString(R.string.app_name),  getUpdateButtonLabel()))
                    .setPositiveButton(getString(R.string.force_update_positive, getUpdateButtonLabel()), new DialogClickListener(this, 0));
            return builder.create();
        }
    }

    /**
     * アップデートを推奨するダイアログ
     *   ユーザの選択に応じて次回通知日時を preferenceに保存
     */
    public static class RecommendUpdateDialog extends UpdateDialogFragment {
        public static final int ID = 0;

        @Override // jp.co.ixnerex.cencplayerlib.appupdate.UpdateDialogFragment
        public final AlertDialog buildDialog()
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.recommend_update_title)
                    .setMessage(getString(R.string.recommend_update_message, getString(R.string.app_name),  getUpdateButtonLabel()))
                    .setPositiveButton(getString(R.string.recommend_update_positive, getUpdateButtonLabel()), new RecommendDialogClickListener(this,0))
                    .setNeutralButton(R.string.recommend_update_negative, new RecommendDialogClickListener(this,1))
                    .setNegativeButton(R.string.recommend_update_neutral, new RecommendDialogClickListener(this,2));
            return builder.create();
        }

        /**
         * 通知スケジュールをセットする
         *
         * @param context Context
         * @param days 次回通知日までの日数
         */
        public static void scheduleNextNotice(Context context, int days) {
            Calendar nextNotice = Calendar.getInstance();
            // With days 7 this is now plus seven calendar days in epoch milliseconds, stored under
            // the namespace and key that UpdateChecker.nowIsTheTime reads, so that check stays
            // false until then.
            nextNotice.add(Calendar.DATE, days);
            String namespace = context.getPackageName() + ".UPDATE_SUPPORT_PREF";
            Long longValue = nextNotice.getTimeInMillis();
            PreferenceStore.put(context, namespace, context.getString(R.string.pref_key_next_notice_for_update), longValue);
        }
    }
}
