/*
 * Binds OfflineItem entries to rows built from the offline_library_row layout, caching child views
 * in a holder kept as each row's tag. Each bind draws the item's precomputed fields, checked
 * thumbnail, title, status, location, size and date, and consults DownloadState only for items
 * that are moving. The control icon gets a new OfflineItemClickListener per bind, carrying this
 * adapter, the item and its position. Subtitles appear only when a boolean resource allows them
 * and the text is non-empty.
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
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import jp.co.rapidplayer.R;

import app.offline.DownloadState;
import app.offline.OfflineUtil;

public final class OfflineLibraryAdapter
        extends ArrayAdapter<OfflineItem> {

    /* ViewHolder */
    public static final class LibraryRowHolder {

        public ImageView thumbnail;
        public ImageView control;

        public TextView title;
        public TextView status;
        public TextView location;
        public TextView size;
        public TextView date;
        public TextView subtitle;
    }

    /* Members */
    public final OfflineLibraryFragment fragment;
    /**
     * The same list given to ArrayAdapter, held raw; getView casts each element to OfflineItem.
     */
    public final ArrayList items;

    public final LayoutInflater inflater;
    public final Context context;

    public OfflineLibraryAdapter(Context context, ArrayList items, OfflineLibraryFragment fragment) {
        super(context, R.layout.offline_library_row, items);

        this.context = context;
        this.fragment = fragment;
        this.items = items;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = null;
        LibraryRowHolder holder;

        // A new row stores its holder as the tag before the lookups, so a recycled convertView can
        // hand the holder back without calling findViewById again.
        if (null == convertView) {
            (row = inflater.inflate(R.layout.offline_library_row, parent, false))
                    .setTag(holder = new LibraryRowHolder());

            holder.thumbnail = (ImageView) row.findViewById(R.id.item_thumbnail);
            holder.control = (ImageView) row.findViewById(R.id.item_control);
            holder.title = (TextView) row.findViewById(R.id.item_title);
            holder.status = (TextView) row.findViewById(R.id.item_status);
            holder.location = (TextView) row.findViewById(R.id.item_location);
            holder.size = (TextView) row.findViewById(R.id.item_size);
            holder.date = (TextView) row.findViewById(R.id.item_date);
            holder.subtitle = (TextView) row.findViewById(R.id.item_subtitle);
        }else {
            row = convertView;
            holder = (LibraryRowHolder) row.getTag();
        }

        OfflineItem item = (OfflineItem) items.get(position);
        // A null element returns the row unchanged, so a recycled row keeps the content it showed
        // before.
        if (null != item) {
            holder.thumbnail.setImageBitmap(
                    item.checked ? item.defaultThumbnail : item.thumbnail);

            // A checked item shows the check mark; otherwise either hasError or unavailable is
            // enough for the error icon, and only an item with both false shows the play icon.
            int imageId = item.checked ?
                    R.drawable.ic_action_checked :
                    (!item.hasError && !item.unavailable ?
                            R.drawable.ic_action_play_over_video : R.drawable.ic_action_error);
            // A moving entry for the row id overrides the icon chosen above, even for a checked
            // item.
            imageId = null != DownloadState.moving.get(item.rowId) ?
                    R.drawable.ic_action_moving : imageId;
            holder.control.setImageBitmap(BitmapFactory.decodeResource(
                    context.getResources(), imageId));

            OfflineItemClickListener listener = new OfflineItemClickListener(
                    this, item, position, 1);
            holder.control.setOnClickListener(listener);

            holder.title.setText(item.title);

            String offlineItemStatus;
            // Moving replaces the stored status entirely; with a progress of 7.89 the text becomes
            // "7.8% " followed by the moving string, since the scale is truncated to one decimal.
            if (null != DownloadState.moving.get(item.rowId)) {
                // Format moving status.
                offlineItemStatus = context.getString(R.string.offline_dialog_moving);
                if (null != DownloadState.progressMap.get(item.rowId)) {
                    Double progress = DownloadState.progressMap.get(item.rowId);
                    if (null != progress) {
                        String progressText = new BigDecimal(String.valueOf(progress))
                                .setScale(1, RoundingMode.DOWN)
                                .toPlainString() + "%";
                        offlineItemStatus = progressText
                                .concat(" ").concat(offlineItemStatus);
                    }
                }
            } else {
                offlineItemStatus = item.statusMessage;
            }
            holder.status.setText(offlineItemStatus);

           // Hidden when locationText is null or empty, which is the case for items built with
           // showLocationType false.
           holder.location.setVisibility(TextUtils.isEmpty(item.locationText) ? View.GONE : View.VISIBLE);
            holder.location.setText(item.locationText);

            holder.size.setText(item.sizeText);
            holder.date.setText(OfflineUtil.getShortDate(item.downloadedDateText));

            // The resource switch hides subtitles for every row; when it is on, an empty subtitle
            // still hides the view so no blank line is shown.
            if (!getContext().getResources().getBoolean(R.bool.offline_show_subtitle_in_library)) {
                holder.subtitle.setVisibility(View.GONE);
            } else {
                holder.subtitle.setVisibility(TextUtils.isEmpty(item.subtitle) ?
                        View.GONE : View.VISIBLE);
                holder.subtitle.setText(item.subtitle);
            }
        }

        return row;
    }
}
