package pager;

import dialog.StorageChoiceDialog;

/** The home screen's storage chooser: StorageChoiceDialog. */
public final class StorageSelectorDialog extends StorageChoiceDialog {
}
