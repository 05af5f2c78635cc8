/*
 * Binds a list of download entries to rows built from the offline_download_row layout, using a
 * holder stored as each row's tag so a recycled row skips its view lookups. Each bind rewrites the
 * row from the item plus shared maps in DownloadState, keyed by the item's libraryId: a moving
 * entry replaces the control icon and status text, a non-empty entry in DownloadState.messages
 * replaces the item's own status message, and allowPlaybackMap decides the icon of an unfinished
 * item. Clicks on the control icon go to an OfflineItemClickListener that holds this adapter, the
 * item and its position.
 */
package app.offline2;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import jp.co.rapidplayer.R;

import app.offline.DownloadState;
import app.offline.OfflineUtil;

public final class OfflineDownloadAdapter
        extends ArrayAdapter<OfflineLibraryItem> {

    /* Members */
    public final ArrayList items;

    public final LayoutInflater inflater;
    public final Context context;
    public final OfflineListFragment fragment;

    /* ViewHolder */
    public static final class DownloadRowHolder {

        public ImageView thumbnail;
        public ImageView control;

        public TextView title;
        public TextView subtitle;
        public TextView date;
        public TextView status;
        public TextView size;

        public LinearLayout progressLayout;
        public ProgressBar progressBar;
        public TextView rate;
    }

    public OfflineDownloadAdapter(Context context, ArrayList items, OfflineListFragment fragment) {
        super(context, R.layout.offline_download_row, items);
        this.context = context;
        this.fragment = fragment;
        this.items = items;

        // Taken from the system service rather than LayoutInflater.from, but either way getView
        // inflates rows through this one instance.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = null;
        DownloadRowHolder holder;

        // A new row gets a fresh holder set as its tag before the lookups; a recycled convertView
        // must already carry a DownloadRowHolder tag from this branch, or the cast below fails.
        if (null == convertView) {
            (row = inflater.inflate(R.layout.offline_download_row, parent, false))
                    .setTag(holder = new DownloadRowHolder());

            holder.thumbnail = (ImageView) row.findViewById(R.id.item_thumbnail);
            holder.control = (ImageView) row.findViewById(R.id.item_control);

            holder.title = (TextView) row.findViewById(R.id.item_title);
            holder.subtitle = (TextView) row.findViewById(R.id.item_subtitle);
            holder.date = (TextView) row.findViewById(R.id.item_date);
            holder.status = (TextView) row.findViewById(R.id.item_status);
            holder.size = (TextView) row.findViewById(R.id.item_size);

            holder.progressLayout = (LinearLayout) row.findViewById(R.id.view_progress);
            holder.progressBar = (ProgressBar) row.findViewById(R.id.item_progress);
            holder.rate = (TextView) row.findViewById(R.id.item_rate);
        } else {
            row = convertView;
            holder = (DownloadRowHolder) row.getTag();
        }

        OfflineLibraryItem item = (OfflineLibraryItem) items.get(position);
        // A null element leaves a recycled row showing whatever it held before, since nothing
        // below runs.
        if (null != item) {
            holder.thumbnail.setImageBitmap(
                    item.selected ? item.defaultThumbnail : item.thumbnail);

            int offlineRowId = item.libraryId;
            Boolean playableState = DownloadState.allowPlaybackMap.get(offlineRowId);
            // Icon precedence: a selected item shows the check mark, a failed one the error icon,
            // an unfinished one the play icon only when allowPlaybackMap holds true for its id
            // (absent counts as false) and the download icon otherwise, and a finished one picks
            // between error and play by item.playable.
            int imageId = item.selected ?
                    R.drawable.ic_action_checked :
                    (!item.failed ?
                            (!item.finished ?
                                    (!(null == playableState ?
                                            Boolean.FALSE :
                                            playableState) ?
                                            R.drawable.ic_action_download :
                                            R.drawable.ic_action_play_over_video) :
                                    (item.playable ?
                                            R.drawable.ic_action_error :
                                            R.drawable.ic_action_play_over_video)) :
                            R.drawable.ic_action_error);

            // Any entry in DownloadState.moving for this id overrides every icon above, the check
            // mark included.
            imageId = null != DownloadState.moving.get(offlineRowId) ?
                    R.drawable.ic_action_moving :
                    imageId;

            holder.control.setImageBitmap(BitmapFactory.decodeResource(
                    context.getResources(), imageId));

            // Mode 0 here, where the library adapter passes 1; the listener is replaced on every
            // bind, so a recycled row never keeps a click target from its previous item.
            OfflineItemClickListener listener = new OfflineItemClickListener(
                    this, item, position, 0);
            holder.control.setOnClickListener(listener);

            holder.title.setText(item.title);
            holder.date.setText(OfflineUtil.getShortDate(item.date));
            // holder.subtitle is null when the row layout has no item_subtitle view; the other
            // holder views are used without this check.
            if (null != holder.subtitle)
                holder.subtitle.setText(item.subtitle);

            // Tags built from the row id are rewritten on every bind, so a recycled row's status,
            // size, progress and rate views always carry the id of the item they now show.
            holder.status.setTag("tag_item_status" + offlineRowId);
            String offlineItemStatus = DownloadState.messages.get(offlineRowId);
            if (TextUtils.isEmpty(offlineItemStatus)) {
                offlineItemStatus = item.statusMessage;
            }

            if (null != DownloadState.moving.get(offlineRowId)) {
                // Format moving status.
                offlineItemStatus = context.getString(R.string.offline_dialog_moving);
                if (null != DownloadState.progressMap.get(offlineRowId)) {
                    Double progress = DownloadState.progressMap.get(offlineRowId);
                    if (null != progress) {
                        // Going through String.valueOf keeps the decimal text of the double, and
                        // DOWN truncates: 42.57 becomes "42.5%", and the status then reads "42.5%
                        // " followed by the moving text.
                        String progressText = new BigDecimal(String.valueOf(progress))
                                .setScale(1, RoundingMode.DOWN)
                                .toPlainString() + "%";
                        offlineItemStatus = progressText
                                .concat(" ").concat(offlineItemStatus);
                    }
                }
            }
            holder.status.setText(offlineItemStatus);

            holder.size.setTag("tag_item_size" + offlineRowId);
            holder.size.setText(item.sizeText);

            // The bar spins while the item is preparing; with a maximum of 100, progressPercent is
            // read as 0 to 100.
            holder.progressBar.setIndeterminate(item.preparing);
            holder.progressBar.setMax(100);
            holder.progressBar.setTag("tag_item_progress" + offlineRowId);
            holder.progressBar.setProgress(item.progressPercent);

            holder.rate.setTag("tag_item_rate" + offlineRowId);
            holder.rate.setText(item.progressText);

            // Only unfinished downloads show the progress bar and rate line.
            holder.progressLayout.setVisibility(
                    (item.finished) ? View.GONE : View.VISIBLE);
        }

        return row;
    }
}
