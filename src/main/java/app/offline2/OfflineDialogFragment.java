/*
 * Shows a configurable alert dialog in which the title, icon, message, single-choice list, check
 * box, spinner, progress bar and the two buttons each appear only when their value is set. Builder
 * dismisses any earlier dialog, packs its fields into an arguments Bundle and shows the fragment.
 * onCreateDialog reads that Bundle, or the saved state that onSaveInstanceState writes with the
 * same keys, back into the public fields and builds the views from them. onAttach resolves the
 * Callback that onCancel reports to, and click handlers are built with this fragment plus a code:
 * 0 for ok, 1 for pending, 2 for list items.
 */
package app.offline2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.co.rapidplayer.R;

import app.offline.OfflineUtil;

import tasks.DeferredAction;

public class OfflineDialogFragment extends DialogFragment {
    /**
     * Request code passed with setTargetFragment; the code here never reads it back.
     */
    public final static int DEFAULT_CODE = 0;
    /**
     * Set in onAttach and cleared in onDetach; onCancel notifies it only while it is non-null.
     */
    public Callback callback = null;
    public int callbackId = -1;
    /**
     * Stays -1 until onCreateDialog reads the Bundle, and is reset to -1 when the dialog is
     * cancelled.
     */
    public int id = -1;
    public String title = null;
    /**
     * -1 means no icon; onCreateDialog skips setIcon and onSaveInstanceState skips the key in that
     * case.
     */
    public int icon = -1;
    public String message = null;
    public String[] choices = null;
    public String checkBoxText = null;
    /**
     * A null value hides the check box, and onCancel sets it back to null.
     */
    public Boolean checked = null;
    public boolean loading = false;
    /**
     * A null value hides the progress bar; otherwise it is the starting progress on a 0 to 100
     * scale.
     */
    public Integer completionRate = null;
    public String okText = null;
    public String pendingText = null;
    public boolean cancelable = false;
    /**
     * Kept after onCreateDialog so other code can update the message and progress while the dialog
     * is showing; onSaveInstanceState reads progressBar.
     */
    public TextView messageView = null;
    public ProgressBar progressBar = null;

    public interface Callback {
        void onDialogCancelled(DialogFragment dialog);

        void onDialogRequested(OfflineDialogFragment dialog);
    }

    /**
     * Set the public fields, then call show once; any field left null leaves its key out of the
     * Bundle, and the matching view stays hidden.
     */
    public static final class Builder {
        public int requestId = -1;
        public int callbackId = -1;
        public String title = null;
        public Integer icon = null;
        public String message = null;
        public String[] choices = null;
        public String checkBoxText = null;
        /**
         * Defaults to false rather than null, so the "checked" key is written unless a caller
         * clears it, and the check box then appears whenever checkBoxText is set.
         */
        public Boolean checked = false;
        public boolean loading = false;
        /**
         * Only a flag: when it is set, progress always starts at 0.
         */
        public boolean showCompletionRate = false;
        public String okText = null;
        public String pendingText = null;
        /**
         * Defaults to true, unlike the fragment field; the Bundle always carries this builder
         * value.
         */
        public boolean cancelable = true;
        public Fragment targetFragment = null;

        /**
         * Dismisses the previous dialog only while it is being shown as a dialog; an exception
         * from dismiss is printed and ignored so that the new dialog can still be built.
         */
        public Builder(OfflineDialogFragment oldDialog) {
            if (null != oldDialog && oldDialog.getShowsDialog()) {
                try {
                    oldDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        public final OfflineDialogFragment show(FragmentManager fragmentManager) {
            final OfflineDialogFragment dialog = new OfflineDialogFragment();
            final Bundle args = new Bundle();
            // requestId goes under "callback_id" and callbackId under "id"; onCreateDialog reads
            // them into the fields callbackId and id respectively.
            args.putInt("callback_id", requestId);
            args.putInt("id", callbackId);
            if (null != title) {
                args.putString("title", title);
            }
            if (null != icon) {
                args.putInt("icon", icon);
            }
            if (null != message) {
                args.putString("message", message);
            }
            if (null != choices) {
                args.putStringArray("single_choice_list", choices);
            }
            if (null != checkBoxText) {
                args.putString("check_box", checkBoxText);
            }
            if (null != checked) {
                args.putBoolean("checked", checked);
            }
            args.putBoolean("loading", loading);
            if (showCompletionRate) {
                args.putInt("completionRate", 0);
            }
            if (null != okText) {
                args.putString("ok", okText);
            }
            if (null != pendingText) {
                args.putString("isPending", pendingText);
            }
            args.putBoolean("cancelable", cancelable);
            dialog.setArguments(args);
            if (null != targetFragment) {
                dialog.setTargetFragment(targetFragment, DEFAULT_CODE);
            }
            // Throws NullPointerException here when fragmentManager is null, before any show is
            // attempted.
            fragmentManager.getClass();
            // The tag is the class's simple name, so every dialog of this kind shares one tag.
            dialog.show(fragmentManager, OfflineDialogFragment.class.getSimpleName());
            return dialog;
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        final Fragment targetFragment = getTargetFragment();
        try {
            // A target fragment takes precedence over the host context. When the cast fails, the
            // exception is printed and callback keeps its earlier value, which is null after
            // construction or onDetach, so the next line throws.
            callback = (null != targetFragment)
                    ? (Callback) targetFragment : (Callback) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        callback.getClass(); // throws if no callback could be resolved
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state takes precedence over the arguments, so a recreated dialog gets the live
        // progress and any id or checked value that onCancel cleared.
        Bundle args = savedInstanceState;
        if (null == args) {
            args = getArguments();
        }
        if (null != args) {
            callbackId = args.getInt("callback_id");
            id = args.getInt("id");
            // Each key's presence is tested with get, so an absent key leaves the field at its
            // default, such as icon -1 or a null string.
            if (null != args.get("title")) {
                title = args.getString("title");
            }
            if (null != args.get("icon")) {
                icon = args.getInt("icon");
            }
            if (null != args.get("message")) {
                message = args.getString("message");
            }
            if (null != args.get("single_choice_list")) {
                choices = args.getStringArray("single_choice_list");
            }
            if (null != args.get("check_box")) {
                checkBoxText = args.getString("check_box");
            }
            if (null != args.get("checked")) {
                checked = args.getBoolean("checked");
            }
            // loading and cancelable are read without a presence test; both writers always store
            // them.
            loading = args.getBoolean("loading");
            if (null != args.get("completionRate")) {
                completionRate = args.getInt("completionRate");
            }
            if (null != args.get("ok")) {
                okText = args.getString("ok");
            }
            if (null != args.get("isPending")) {
                pendingText = args.getString("isPending");
            }
            cancelable = args.getBoolean("cancelable");
        }

        final Context context = getContext();
        if (null == context) {
            // Happens when the fragment is not attached to a context.
            throw new RuntimeException("getContext() is null");
        }

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final View dialogView = View.inflate(context, R.layout.offline_dialog_fragment, null);

        // With a title, a separator is shown under it; without one, a spacer view takes its place
        // in the layout.
        if (null != title) {
            dialogBuilder.setTitle(title);
            dialogView.findViewById(R.id.title_separator).setVisibility(View.VISIBLE);
        } else {
            dialogView.findViewById(R.id.no_title_space).setVisibility(View.VISIBLE);
        }

        if (-1 != icon) {
            dialogBuilder.setIcon(icon);
        }

        messageView = dialogView.findViewById(R.id.dialog_message);
        if (null != message) {
            // The message goes through OfflineUtil.toSpanned, and LinkMovementMethod lets links in
            // the resulting text respond to taps.
            messageView.setText(OfflineUtil.toSpanned(message));
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            messageView.setVisibility(View.GONE);
        }

        final ListView choiceListView = dialogView.findViewById(R.id.dialog_single_choice_list_view);
        if (null != choices) {
            choiceListView.setAdapter(new ChoiceAdapter(context, choices));
            choiceListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            // Taps on list rows go to ItemClickHandler with code 2.
            choiceListView.setOnItemClickListener(new ItemClickHandler(this, 2));
        } else {
            choiceListView.setVisibility(View.GONE);
        }

        final CheckBox checkBox = dialogView.findViewById(R.id.dialog_check_box);
        // The check box needs both its text and a non-null state; with either one missing it is
        // hidden.
        if (null != checkBoxText && null != checked) {
            checkBox.setText(checkBoxText);
            checkBox.setChecked(checked);
            checkBox.setOnClickListener(new CheckBoxClickListener(this, checkBox));
        } else {
            checkBox.setVisibility(View.GONE);
        }

        if (!loading) {
            dialogView.findViewById(R.id.dialog_progress_loading).setVisibility(View.GONE);
        }

        progressBar = dialogView.findViewById(R.id.dialog_progress_bar);
        // Example: a saved progress of 40 restores the bar at 40 of 100. The Handler binds to the
        // current thread's looper and runs DeferredAction with code 9 after 100 ms.
        if (null == completionRate) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setMax(100);
            progressBar.setProgress(completionRate);
            // schedules a progress update
            //noinspection deprecation
            new Handler().postDelayed(new DeferredAction(this, 9), 100L);
        }

        dialogBuilder.setView(dialogView);

        if (null != okText) {
            // The positive button uses code 0 and the negative button code 1, with the same
            // listener class.
            dialogBuilder.setPositiveButton(okText, new DialogClickListener(this, 0));
        }
        if (null != pendingText) {
            dialogBuilder.setNegativeButton(pendingText, new DialogClickListener(this, 1));
        }
        // When neither button is present, a spacer view takes the place of the button bar.
        if ((null == okText) && (null == pendingText)) {
            dialogView.findViewById(R.id.no_button_space).setVisibility(View.VISIBLE);
        }

        // Applies the Bundle value, which decides whether back presses and outside taps can cancel
        // the dialog and reach onCancel.
        setCancelable(cancelable);
        return dialogBuilder.create();
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (null != callback) {
            id = -1;
            checked = null;
            callback.onDialogCancelled(this);
        }
    }

    @Override
    public final void onDetach() {
        // With completionRate cleared, a later onSaveInstanceState leaves the progress key out.
        completionRate = null;
        callback = null;
        super.onDetach();
    }

    @Override
    public final void onSaveInstanceState(Bundle outputBundle) {
        super.onSaveInstanceState(outputBundle);
        outputBundle.putInt("callback_id", callbackId);
        outputBundle.putInt("id", id);
        if (null != title) {
            outputBundle.putString("title", title);
        }
        if (-1 != icon) {
            outputBundle.putInt("icon", icon);
        }
        if (null != message) {
            outputBundle.putString("message", message);
        }
        if (null != choices) {
            outputBundle.putStringArray("single_choice_list", choices);
        }
        if (null != checkBoxText) {
            outputBundle.putString("check_box", checkBoxText);
        }
        if (null != checked) {
            outputBundle.putBoolean("checked", checked);
        }
        outputBundle.putBoolean("loading", loading);
        if (null != completionRate) {
            outputBundle.putInt("completionRate", progressBar.getProgress());
        }
        if (null != okText) {
            outputBundle.putString("ok", okText);
        }
        if (null != pendingText) {
            outputBundle.putString("isPending", pendingText);
        }
        outputBundle.putBoolean("cancelable", cancelable);
    }
}
