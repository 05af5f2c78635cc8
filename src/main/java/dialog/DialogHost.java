/*
 * Builds each offline dialog through OfflineDialogFragment.Builder, with a request code, an
 * optional content id, a title, a message and up to two button labels, then shows it on the given
 * fragment manager with the fragment as target. Most methods are thin wrappers over show(), which
 * resolves the string resources and keeps the new dialog in the dialog field. The storage notice
 * and the progress spinner set the builder themselves, because they need fields that show() leaves
 * alone. The last group gives other names to the same dialogs, so two names can reach one dialog.
 */
package dialog;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.offline2.OfflineDialogFragment;
import jp.co.rapidplayer.R;

/**
 * Shows the offline dialogs of a screen, one at a time: each show method replaces the dialog shown
 * before. The request code of each dialog is the one its target's callbacks test, and the dialog's
 * id carries the content id where there is one.
 */
public final class DialogHost {
    public final Context context;
    public final Fragment fragment;
    public final FragmentManager fragmentManager;
    /**
     * Null until the first show; each show passes it to the next builder and then holds the dialog
     * that was just shown.
     */
    public OfflineDialogFragment dialog = null;

    public DialogHost(Context context, Fragment fragment, FragmentManager fragmentManager) {
        this.context = context;
        this.fragment = fragment;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Title, okText and pendingText are resource ids that are resolved here, while message is
     * already text, so callers can pass formatted or system strings.
     */
    public final OfflineDialogFragment show(int requestId, int callbackId, int title, String message, int okText, int pendingText) {
        OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(dialog);
        builder.requestId = requestId;
        builder.callbackId = callbackId;
        builder.title = context.getString(title);
        builder.message = message;
        // An okText of 0 leaves the OK label null, as in every showMessage and showSystemError
        // dialog, so those set only the pendingText label.
        builder.okText = 0 != okText ? context.getString(okText) : null;
        // Unlike okText, pendingText has no zero case and must always be a real string resource.
        builder.pendingText = context.getString(pendingText);
        builder.targetFragment = fragment;
        dialog = builder.show(fragmentManager);
        return dialog;
    }

    public final OfflineDialogFragment showMessage(int message) {
        // Plain messages use -1 for both the request and callback ids and always carry the error
        // title with a single close label.
        return show(-1, -1, R.string.offline_dialog_error, context.getString(message), 0, R.string.offline_dialog_close);
    }

    public final OfflineDialogFragment showSystemError(String text) {
        return show(-1, -1, R.string.offline_dialog_error, text, 0, R.string.offline_dialog_close);
    }

    public final OfflineDialogFragment showNoNetwork() {
        return showMessage(R.string.offline_message_no_network);
    }

    public final OfflineDialogFragment showOutOfDiskSpaceError() {
        return showMessage(R.string.offline_message_out_of_disk_space);
    }

    /**
     * Shows the same out-of-disk-space message as showOutOfDiskSpaceError.
     */
    public final OfflineDialogFragment showInsufficientSpaceDialog() {
        return showMessage(R.string.offline_message_out_of_disk_space);
    }

    public final OfflineDialogFragment showMovingDialog() {
        return showMessage(R.string.offline_message_now_moving);
    }

    public final OfflineDialogFragment showAlreadyExistsDialog() {
        return showMessage(R.string.offline_dialog_already_exists_message);
    }

    public final OfflineDialogFragment showLimit4gbExceeded() {
        return showMessage(R.string.offline_message_4gb_limit);
    }

    public final OfflineDialogFragment showLimit2gbCanceled() {
        return showMessage(R.string.offline_message_2gb_limit_canceled);
    }

    public final OfflineDialogFragment showJobCancelled() {
        return showMessage(R.string.offline_message_job_canceled);
    }

    public final OfflineDialogFragment showSelectionWarning() {
        return showMessage(R.string.offline_dialog_selection_warning_message);
    }

    /** Mobile data is not allowed and there is no Wi-Fi: OK opens the download settings. */
    public final OfflineDialogFragment showNoWifiError() {
        // Request code 106 with callback -1, because no content is involved.
        return show(106, -1, R.string.offline_dialog_no_wifi_connection_title,
                context.getString(R.string.offline_dialog_no_wifi_connection_message),
                R.string.offline_dialog_download_settings, R.string.offline_dialog_close);
    }

    /** OK continues the download of content id over the 2 GB limit, cancel gives it up. */
    public final OfflineDialogFragment showPendingLimitDialog(int id) {
        // The content id goes in as callbackId, so the target can tell which download the continue
        // or cancel answer is for.
        return show(103, id, R.string.offline_dialog_sd_warning_title,
                context.getString(R.string.offline_message_2gb_limit_pending),
                R.string.offline_dialog_continue, R.string.offline_dialog_cancel);
    }

    /**
     * Request 109 carries no content id, so the target has to know what the delete applies to.
     */
    public final OfflineDialogFragment showDeleteDialog() {
        return show(109, -1, R.string.offline_dialog_delete,
                context.getString(R.string.offline_dialog_delete_message),
                R.string.offline_dialog_delete, R.string.offline_dialog_cancel);
    }

    public final OfflineDialogFragment showLicenseExpired(int id) {
        return show(110, id, R.string.offline_dialog_error,
                context.getString(R.string.offline_dialog_license_expired_message),
                R.string.offline_dialog_delete, R.string.offline_dialog_close);
    }

    public final OfflineDialogFragment showLicenseUnavailable(int id) {
        // Shares request code 111 with showLocked, so the target's callbacks handle both alike;
        // only the message differs.
        return show(111, id, R.string.offline_dialog_error,
                context.getString(R.string.offline_dialog_license_unavailable_message),
                R.string.offline_dialog_delete, R.string.offline_dialog_close);
    }

    public final OfflineDialogFragment showLocked(int id) {
        return show(111, id, R.string.offline_dialog_error,
                context.getString(R.string.offline_dialog_locked_message),
                R.string.offline_dialog_delete, R.string.offline_dialog_close);
    }

    /** OK opens the system date and time settings. */
    public final OfflineDialogFragment showDateTimeSettings() {
        // Request 113 with no content id; here the OK label is the plain OK text.
        return show(113, -1, R.string.offline_dialog_error,
                context.getString(R.string.offline_dialog_date_time_settings_message),
                R.string.offline_dialog_ok, R.string.offline_dialog_close);
    }

    /** The notice about a FAT SD card; its box, when ticked, stops the notice for good. */
    public final OfflineDialogFragment showStorageNotice() {
        // Built by hand because it needs a formatted message and checkbox text, which show() does
        // not set; callbackId is left at the builder's default.
        OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(dialog);
        builder.requestId = 112;
        builder.title = context.getString(R.string.offline_dialog_sd_warning_title);
        // The URL string fills the message's format placeholder.
        builder.message = String.format(context.getString(R.string.offline_dialog_sd_notice_message),
                context.getString(R.string.offline_dialog_sd_warning_url));
        builder.checkBoxText = context.getString(R.string.offline_dialog_do_not_show_again);
        builder.okText = context.getString(R.string.offline_dialog_continue);
        builder.pendingText = context.getString(R.string.offline_dialog_cancel);
        builder.targetFragment = fragment;
        dialog = builder.show(fragmentManager);
        return dialog;
    }

    /** A spinner while a licence is acquired or renewed. */
    public final OfflineDialogFragment showProgress() {
        // Sets only loading and the target, with no request code, title or button labels.
        OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(dialog);
        builder.loading = true;
        builder.targetFragment = fragment;
        dialog = builder.show(fragmentManager);
        return dialog;
    }

    // The names the detail screen and its message listener call the same dialogs by.

    public final OfflineDialogFragment showErrorDialog(String text) {
        // showErrorDialog and showError both end in showSystemError.
        return showSystemError(text);
    }

    public final OfflineDialogFragment showError(String text) {
        return showSystemError(text);
    }

    public final OfflineDialogFragment showDeleteConfirmDialog() {
        return showDeleteDialog();
    }

    public final OfflineDialogFragment showFileSizeLimitDialog() {
        // The file-size limit dialog is the 4 GB limit message.
        return showLimit4gbExceeded();
    }

    public final OfflineDialogFragment showDateSettingsDialog() {
        return showDateTimeSettings();
    }

    public final OfflineDialogFragment showLicenseExpiredDialog(int id) {
        return showLicenseExpired(id);
    }

    public final OfflineDialogFragment showLicenseInvalidDialog(int id) {
        return showLicenseUnavailable(id);
    }

    public final OfflineDialogFragment showNoConnectionDialog() {
        return showNoNetwork();
    }

    public final OfflineDialogFragment showNetworkRestrictedDialog() {
        return showNoWifiError();
    }

    public final OfflineDialogFragment showLicenseRenewalDialog() {
        // License renewal shows the progress spinner, not a message dialog.
        return showProgress();
    }
}
