/*
 * Shows the details of one downloaded library entry, picked by the extra_item_id intent extra, and
 * lets the user play it, delete it or move it between built-in storage and SD card. onCreate reads
 * the extras and opens the database. startInitialization runs from onStart on API levels above M
 * and from onResume otherwise; it registers a message receiver, schedules a status poller and
 * calls loadItemViews. loadItemViews reads the library row and the content's MediaParcel metadata
 * into fields that the menu, playback and move code read later. updateDetailViews fills in the
 * description, running time, release date and license status. Dialogs are built through
 * dialogFactory and tracked in dialog so they survive a state save and restore, and the user's
 * choices come back through onDialogRequested and onDialogCancelled.
 */
package jp.co.ixnerex.cencplayerlib.offline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.util.Util;

import androidx.core.content.ContextCompat;
import app.loader2.ContentLoader;
import app.offline2.OfflineDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.offline.core.ContentMetadataStore;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;
import jp.co.ixnerex.cencplayerlib.offline.service.InitializeService;
import jp.co.ixnerex.cencplayerlib.offline.service.MoveContentService;

import app.loader.LoaderFactory;

import offline.ContentRemover;
import app.offline.DatabaseHelper;
import app.offline.DownloadNetwork;
import app.offline.DownloadState;
import app.offline.IdRequest;
import app.offline.MediaParcel;
import app.offline.OfflineLicenseUtils;
import app.offline.OfflineUtil;

import org.json.JSONObject;

import dialog.DialogHost;

import tasks.DeferredAction;

import callback.MessageCallback;

public class DetailActivity extends AppCompatActivity implements OfflineDialogFragment.Callback {
  /**
   * Keys passed to OfflineMessageReceiver.create in startInitialization, so the receiver is
   * registered for move-canceled, move-done and system-error messages.
   */
  public static final ArrayList<String> messageKeys = new ArrayList<String>(Arrays.asList("message_content_move_canceled", "message_content_move_done", "message_system_error"));

  /**
   * Writable library database opened in onCreate and queried by loadItemViews; updateDetailViews
   * gets its own handle from the same helper.
   */
  public SQLiteDatabase database = null;
  /**
   * Read once in onCreate; together with isLibraryFragment it decides whether the move menu item
   * is shown.
   */
  public boolean moveAllowed = false;
  /**
   * True when getStorageStatus returns 2; it matters only when content on built-in storage is
   * being moved, where checkFileSizeLimit then decides whether the move starts.
   */
  public boolean sdCardLimited = false;
  public boolean isLibraryFragment = false;

  // 2: DASH, 1: Smooth Streaming, 3: not resolved
  public int mediaType = 3;
  /**
   * Canonical absolute path of the media file, built in loadItemViews as contentDirectory, "/" and
   * the media URL; used to resolve mediaType, to read the DASH license summary and to take a
   * legacy file name.
   */
  public String filePath = "";
  public ContentMetadataStore.ContentMetadata contentInfo = null;
  /**
   * Set only for DASH content, copied from isLocalMedia; when true the media file's name is sent
   * to the move service and checked for a clash at the destination.
   */
  public boolean hasLegacyFileName = false;

  /**
   * Library row _id from the intent; it stays -1 when the extra is missing, and then the query in
   * loadItemViews finds no row and the views stay unfilled.
   */
  public int itemId = -1;
  public String universalName = "";
  public String revision = "";
  public String contentPath = "";
  // 0: built-in storage, otherwise SD card
  public int location = 0;
  public long totalSize = 0L;
  public String title = "";
  /**
   * Path of the thumbnail under contentDirectory, sent to MoveContentService as
   * extra_large_icon_path.
   */
  public String largeIconPath = "";
  /**
   * Absolute folder of the content: the offline directory of the storage named by location, then
   * "/" and the relative path stored in the row.
   */
  public String contentDirectory = "";
  /**
   * License retake URL from the metadata; when it is non-empty and a Smooth Streaming license
   * can't be used, playContent opens a packageName:browse:<key> URI instead of showing a dialog.
   */
  public String browseKey = "";

  public DialogHost dialogFactory;
  public OfflineDialogFragment dialog;
  /**
   * Runs statusPoller; all of its pending posts are dropped together in onPause or onStop.
   */
  public final Handler handler = new Handler();
  /**
   * Created on the first startInitialization only, then posted again one second after each later
   * initialization.
   */
  public DeferredAction statusPoller;

  public ImageView controlIcon = null;
  public TextView statusHeader = null;
  public TextView statusText = null;

  /**
   * Callbacks for the IdRequest loader, which is started in onStart when IdRequest.enabled is set
   * and in playContent before a license renewal; arg_id carries itemId.
   */
  public final LoaderFactory.LoaderCallbacks loaderCallbacks = new LoaderFactory.LoaderCallbacks() {
    @Override
    public final IdRequest onCreateLoader(Bundle args) {
      final int entryId = args.getInt("arg_id");
      return new IdRequest(DetailActivity.this, entryId);
    }

    @Override
    public final void onLoadFinished(ContentLoader loader, Object data) {
      final Integer entryId = (Integer) data;
      final DetailActivity context = DetailActivity.this;
      // The loader is destroyed first so it delivers only once, then the detail views are
      // refreshed on the UI thread because the license state may have changed.
      LoaderFactory.create(context).destroyLoader(loader.loadId);

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          updateDetailViews();
        }
      });

      // A result of -1 means the request failed: the last error is read and cleared, so it is
      // reported in this dialog only once; any other id is handed to playback.
      if (-1 == entryId.intValue()) {
        final String message = DownloadState.getLastError();
        DownloadState.clearLastError();
        dialog = dialogFactory.showErrorDialog(message);
      } else {
        OfflineContentHelper.startPlayback(context, entryId);
      }
    }

    @Override
    public final void onLoaderReset() {
    }
  };

  public OfflineMessageReceiver moveTask = null;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.offline_detail_activity);

    final Intent intent = getIntent();
    if (intent.hasExtra("extra_item_id")) {
      itemId = intent.getIntExtra("extra_item_id", -1);
    }

    // Storage capabilities are read only here, so a change while the screen is open shows up only
    // after the activity is recreated.
    moveAllowed = OfflineUtil.hasRemovableStorage(this);
    sdCardLimited = OfflineUtil.getStorageStatus(this) == 2;
    if (intent.hasExtra("extra_is_library_fragment")) {
      isLibraryFragment = intent.getBooleanExtra("extra_is_library_fragment", false);
    }

    final DatabaseHelper helper = DatabaseHelper.getInstance(this);
    database = helper.getWritableDatabase();
    // The show* helpers and the builder-based dialogs below all go through this host and its
    // fragment manager.
    dialogFactory = new DialogHost(this, null, getSupportFragmentManager());
  }

  /**
   * Reads the library row and the metadata into the fields and fills the static views; it is
   * called from startInitialization on every start or resume, so the fields are refreshed each
   * time. It returns early, leaving later fields at their previous values, when no row matches
   * itemId or the MediaParcel can't be loaded.
   */
  public final void loadItemViews() {
    if (getSupportActionBar() != null) {
      final androidx.appcompat.app.ActionBar bar = getSupportActionBar();
      bar.setDisplayHomeAsUpEnabled(true);
      bar.setHomeButtonEnabled(true);
      bar.show();
    }

    controlIcon = (ImageView) findViewById(R.id.item_control);
    statusHeader = (TextView) findViewById(R.id.item_status_header);
    statusText = (TextView) findViewById(R.id.item_status);
    final ImageView thumbnailView = (ImageView) findViewById(R.id.item_thumbnail);
    final TextView titleView = (TextView) findViewById(R.id.item_title);
    final TextView subtitleView = (TextView) findViewById(R.id.item_subtitle);
    final TextView vendorView = (TextView) findViewById(R.id.item_content_vendor);
    final TextView dateView = (TextView) findViewById(R.id.item_date);
    final TextView sizeView = (TextView) findViewById(R.id.item_size);
    final TextView locationView = (TextView) findViewById(R.id.item_location);
    final TextView directoryView = (TextView) findViewById(R.id.item_directory);
    final View fileNameContainer = findViewById(R.id.view_file_name);
    final TextView fileNameView = (TextView) findViewById(R.id.item_file_name);
    final View posterContainer = findViewById(R.id.view_poster);
    final ImageView posterView = (ImageView) findViewById(R.id.item_poster);

    // The column order fixes the indexes 0 to 5 read below.
    final Cursor entry = database.rawQuery("select universal_name, revision, path, location, total_size, downloaded_date from library where _id=?;", new String[] { String.valueOf(itemId) });
    if (!entry.moveToFirst()) {
      entry.close();
      return;
    }

    universalName = entry.getString(0);
    revision = entry.getString(1);
    contentPath = entry.getString(2);
    location = entry.getInt(3);
    totalSize = entry.getLong(4);
    final String downloadedDate = entry.getString(5);
    entry.close();

    /* Build the absolute path to the content */ {
      final StringBuilder str = new StringBuilder();
      // Every later path (media file, thumbnail, poster, the move size check) is built on top of
      // this directory.
      contentDirectory = str.append(OfflineContentHelper.getOfflineDir(this, location)).append("/").append(contentPath).toString();
    }

    final MediaParcel mediaParcel = new MediaParcel();
    // Without readable metadata there is no media URL, so nothing further is filled and
    // updateDetailViews is not reached from here.
    if (!mediaParcel.load(contentDirectory)) {
      return;
    }

    {
      final StringBuilder str = new StringBuilder();
      filePath = str.append(contentDirectory).append("/").append(mediaParcel.getMediaUrl()).toString();
      filePath = OfflineUtil.getCanonicalPath2(filePath);
      // The type comes from the canonical path together with the parcel's own type; values other
      // than 1 and 2 end in the unsupported-media toast in playContent.
      mediaType = OfflineUtil.resolveMediaType(this, filePath, mediaParcel.getMediaType());
    }

    // Only DASH content loads stored metadata; for other types contentInfo stays null and every
    // fallback to it below is skipped.
    if (2 == mediaType) {
      contentInfo = ContentMetadataStore.loadMetadata(this, itemId);
      hasLegacyFileName = mediaParcel.isLocalMedia();
    }

    browseKey = mediaParcel.getLicenseRetakeUrl();

    final DisplayMetrics metrics = getResources().getDisplayMetrics();
    title = mediaParcel.getMetadataString("title");
    // The title falls back from the metadata to contentInfo.describe(), and ends as "" rather than
    // null, so setText and the move service extra always get a string.
    if (TextUtils.isEmpty(title) && null != contentInfo) {
      title = contentInfo.describe();
    }
    if (null == title) {
      title = "";
    }

    String thumbnailUrl = mediaParcel.getMetadataString("thumbnail_url");
    // When the metadata has no thumbnail, the second element of the icon URI parts is used under
    // images/, relative to contentDirectory.
    if (TextUtils.isEmpty(thumbnailUrl) && null != contentInfo) {
      final String[] uriParts = contentInfo.getIconUriParts();
      if (null != uriParts) {
        final StringBuilder temp = new StringBuilder();
        temp.append("images/").append(uriParts[1]);
        thumbnailUrl = temp.toString();
      }
    }

    // use smaller of width, height if portrait
    final int bitmapEdge;
    // Example: a 1080×1920 portrait screen gives an edge of 1080; a 1920×1080 landscape screen
    // gives 1920 / 2 = 960. The same edge is used for both width and height.
    if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
      bitmapEdge = Math.min(metrics.widthPixels, metrics.heightPixels);
    } else {
      // use half of larger for landscape
      bitmapEdge = Math.max(metrics.widthPixels, metrics.heightPixels) / 2;
    }
    thumbnailView.setImageBitmap(OfflineContentHelper.loadThumbnail(this, bitmapEdge, bitmapEdge, contentDirectory, thumbnailUrl));

    /* Build the absolute path to the thumbnail image */ {
      final StringBuilder str = new StringBuilder();
      largeIconPath = str.append(contentDirectory).append("/").append(thumbnailUrl).toString();
    }

    // Tapping the large control icon goes through the same playContent checks as the Play menu
    // item.
    controlIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        playContent();
      }
    });

    titleView.setText(title);

    // An empty subtitle hides its view; the vendor falls back to contentInfo.vendor before it is
    // hidden.
    final String subtitle = mediaParcel.getMetadataString("subtitle");
    if (TextUtils.isEmpty(subtitle)) {
      subtitleView.setVisibility(View.GONE);
    } else {
      subtitleView.setText(subtitle);
    }

    String vendor = mediaParcel.getMetadataString("content_vendor");
    if (TextUtils.isEmpty(vendor) && null != contentInfo) {
      vendor = contentInfo.vendor;
    }
    if (TextUtils.isEmpty(vendor)) {
      vendorView.setVisibility(View.GONE);
    } else {
      vendorView.setText(vendor);
    }

    if (!TextUtils.isEmpty(downloadedDate)) {
      // Only the first 19 characters of the stored download date text are shown.
      dateView.setText(downloadedDate.substring(0, 19));
    }

    // The size comes from the row's total_size, not from the files on disk.
    sizeView.setText(OfflineUtil.formatByteSize(2, totalSize));
    // Location 0 shows built-in storage; any other value shows SD card.
    locationView.setText(getString(0 == location ? R.string.offline_menu_builtin_storage_msg : R.string.offline_menu_sd_card));

    // Local media shows the media file's folder and name separately; other content shows the
    // content directory and hides the file-name row.
    if (!mediaParcel.isLocalMedia()) {
      directoryView.setText(contentDirectory);
      fileNameContainer.setVisibility(View.GONE);
    } else {
      final File file = new File(filePath);
      directoryView.setText(file.getParent());
      fileNameView.setText(file.getName());
    }

    final String posterUrl = mediaParcel.getMetadataString("poster_url");
    if (TextUtils.isEmpty(posterUrl)) {
      posterContainer.setVisibility(View.GONE);
    } else {
      // The poster is decoded at the smaller screen dimension for both edges, whatever the
      // orientation.
      final int posterEdge = Math.min(metrics.widthPixels, metrics.heightPixels);
      final Bitmap posterImage = OfflineContentHelper.loadThumbnail(this, posterEdge, posterEdge, contentDirectory, posterUrl);
      posterView.setImageBitmap(posterImage);
    }

    // The dynamic part (description, running time, license) is filled last through
    // updateDetailViews.
    updateDetailViews();
  }

  @SuppressLint("UsableSpace")
  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // This local holds the menu item id and hides the itemId field within this method.
    final int itemId = item.getItemId();
    if (android.R.id.home == itemId) {
      finish();

    } else if (R.id.action_detail_play == itemId) {
      playContent();

    } else if (R.id.action_detail_delete == itemId) {
      dialog = dialogFactory.showDeleteConfirmDialog();

    } else if (R.id.action_detail_move_to == itemId) {
      // The target is the opposite storage: location 0 moves to storage 1, and any other location
      // moves to storage 0.
      final String dirPath = OfflineContentHelper.findStorageRoot(this, 0 != location ? 0 : 1);
      final String offlinePath;
      {
        final StringBuilder str = new StringBuilder();
        offlinePath = str.append(dirPath).append("/offline/").toString();
      }
      String oldFileName = null;
      if (hasLegacyFileName) {
        oldFileName = new File(filePath).getName();
      }

      final String destination;
      {
        final StringBuilder str = new StringBuilder();
        destination = str.append(offlinePath).append(contentPath).toString();
      }

      // content already exists at the destination
      if (new File(destination).exists()) {
        dialog = dialogFactory.showAlreadyExistsDialog();
        return super.onOptionsItemSelected(item);
      }

      // old file already exists
      if (null != oldFileName) {
        final String file;
        final StringBuilder str = new StringBuilder();
        // The legacy media file name is also looked up in the destination's video directory, and a
        // file with the same name there blocks the move too.
        file = str.append(OfflineContentHelper.getVideoDir(this, 0 != location ? 0 : 1)).append("/").append(oldFileName).toString();
        if (new File(file).exists()) {
          dialog = dialogFactory.showAlreadyExistsDialog();
          return super.onOptionsItemSelected(item);
        }
      }

      // Bytes still to be downloaded to the destination are reserved before comparing. Example: 10
      // GB usable, 3 GB pending and 8 GB of content gives 10 − 3 = 7 < 8, so the
      // insufficient-space dialog is shown.
      final long contentSize = OfflineContentHelper.getRemainingDownloadBytes(this, String.valueOf(0 != location ? 0 : 1));
      final long freeSpace = new File(dirPath).getUsableSpace();
      // check free space
      if (freeSpace - contentSize < OfflineUtil.directorySize(contentDirectory)) {
        dialog = dialogFactory.showInsufficientSpaceDialog();
        return super.onOptionsItemSelected(item);
      }

      // The media file path is passed only for legacy names; otherwise only the directory is
      // checked.
      final int fileLimited = OfflineContentHelper.checkFileSizeLimit(contentDirectory, hasLegacyFileName ? filePath : null);
      // The limit result matters only when moving off built-in storage while the SD card is
      // limited: 0 moves at once, 2 asks with a continue/cancel warning, and any other value
      // blocks with the file-size-limit dialog.
      if (0 != location || !sdCardLimited || 0 == fileLimited) {
        startMoveContent();
      } else if (2 == fileLimited) {
        final DialogHost host = dialogFactory;
        final Context context = (Context) host.context;
        final OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder((OfflineDialogFragment) host.dialog);
        // The dialog is stored on both the host and this activity, so onSaveInstanceState can keep
        // it; onDialogRequested starts the move for a dialog whose callbackId is 114.
        builder.requestId = 114;
        builder.title = context.getString(R.string.offline_dialog_sd_warning_title);
        builder.icon = R.drawable.ic_action_warning;
        builder.message = String.format(context.getString(R.string.offline_dialog_2gb_limit_move), context.getString(R.string.offline_dialog_sd_warning_url));
        builder.okText = context.getString(R.string.offline_dialog_continue);
        builder.pendingText = context.getString(R.string.offline_dialog_cancel);
        builder.targetFragment = host.fragment;
        final OfflineDialogFragment shown = builder.show(host.fragmentManager);
        host.dialog = shown;
        dialog = shown;
      } else {
        dialog = dialogFactory.showFileSizeLimitDialog();
      }

    }

    // Every branch, including the early exits above, returns the superclass result.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {

    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.offline_detail_options, menu);
    return true;
  }

  @Override
  public final boolean onPrepareOptionsMenu(Menu menu) {

    // Play is hidden only when getPlaybackTimeLeft returns exactly 0; other marker values keep it
    // visible so playContent can handle them.
    MenuItem item = menu.findItem(R.id.action_detail_play);
    if (null != item) {
      // hide play button when no playback time is left
      long playbackLeft = OfflineLicenseUtils.getPlaybackTimeLeft(this, universalName, revision);
      if (0 == playbackLeft) {
        item.setVisible(false);
      }
    }

    item = menu.findItem(R.id.action_detail_delete);
    if (null != item) {
      // Delete and move are offered only when the screen was opened from the library fragment, and
      // move also needs removable storage; the move title names the storage the content will go
      // to.
      if (!isLibraryFragment) {
        item.setVisible(false);
      }
    }

    item = menu.findItem(R.id.action_detail_move_to);
    if (null != item) {
      if (!moveAllowed || !isLibraryFragment) {
        item.setVisible(false);
      } else {
        item.setTitle(0 == location ? R.string.offline_menu_detail_move_to_sd_card : R.string.offline_menu_detail_move_to_builtin_storage);
      }
    }

    return true;
  }

  @Override
  public final void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // The dialog is restored only when none is tracked yet. A non-null string under the key means
    // onSaveInstanceState stored a dialog, and a missing fragment for it throws
    // IllegalStateException; the host is pointed at the same dialog so later builders start from
    // it.
    if (null != savedInstanceState && null == dialog) {
      final FragmentManager fm = getSupportFragmentManager();
      final String fragId = savedInstanceState.getString("DETAIL_DIALOG_FRAGMENT");
      Fragment singleton = null;
      if (fragId != null) {
        singleton = fm.getFragment(savedInstanceState, "DETAIL_DIALOG_FRAGMENT");
        if (singleton == null)
          throw (new IllegalStateException("Fragment no longer exists for key DETAIL_DIALOG_FRAGMENT: unique id " + fragId));
      }
      dialog = (OfflineDialogFragment) singleton;

      dialogFactory.dialog = dialog;
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only a dialog that is still attached is saved.
    if (null != dialog && dialog.isAdded()) {
      getSupportFragmentManager().putFragment(outState, "DETAIL_DIALOG_FRAGMENT", dialog);
    }
  }

  /**
   * Closes the screen when the metadata can't be read and stops early until DownloadState.ready is
   * set; otherwise fills the description, running time, release date and license status. It runs
   * at the end of loadItemViews and after each loader result, so every view's visibility is set
   * both ways.
   */
  public final void updateDetailViews() {
    // close the screen when the content metadata can no longer be read
    final MediaParcel mediaParcel = new MediaParcel();
    if (!mediaParcel.load(contentDirectory)) {
      finish();
      return;
    }

    if (!DownloadState.ready) {
      return;
    }

    final View detailDescription = findViewById(R.id.view_description);
    final View contentDescriptionContainer = findViewById(R.id.view_content_description);
    final TextView contentDescription = (TextView) findViewById(R.id.item_content_description);
    final View runningTimeContainer = findViewById(R.id.view_running_time);
    final TextView runningTime = (TextView) findViewById(R.id.item_running_time);
    final View releaseDateContainer = findViewById(R.id.view_release_date);
    final TextView releaseDate = (TextView) findViewById(R.id.item_release_date);
    String descriptionValue = mediaParcel.getMetadataString("content_description");
    // The description falls back to contentInfo.description, which exists only for DASH content.
    if (TextUtils.isEmpty(descriptionValue) && null != contentInfo) {
      descriptionValue = contentInfo.description;
    }

    // duration stored in the library, in milliseconds
    final long duration;
    {
      final DatabaseHelper helper = DatabaseHelper.getInstance(this);
      final SQLiteDatabase database = helper.getWritableDatabase();

      // This query uses its own handle; a missing row gives a duration of 0, which falls through
      // to the metadata running time.
      final Cursor entry = database.rawQuery("select duration from library where _id=?;", new String[] { String.valueOf(itemId) });
      if (!entry.moveToFirst()) {
        entry.close();
        duration = 0;
      } else {
        duration = entry.getLong(0);
        entry.close();
      }
    }

    /* running time from the metadata, used when the library has no duration */
    Long runningTimeValue = null;
    {
      final boolean hasJsonCastle;
      // When the castle metadata loads, its extra fills metadataExtra unless that was already set;
      // running_time is then read and used as seconds, and a missing key gives NaN from optDouble,
      // which the long cast turns into 0.
      if (mediaParcel.loadMetadataCastle()) {
        hasJsonCastle = true;
        if (null == mediaParcel.metadataExtra) {
          mediaParcel.metadataExtra = mediaParcel.metadataCastle.extra;
        }
      } else {
        hasJsonCastle = false;
      }

      final JSONObject jsonExtra;
      if (hasJsonCastle && null != (jsonExtra=mediaParcel.metadataExtra)) {
        runningTimeValue = (long) jsonExtra.optDouble("running_time");
      }
    }

    // Example: a duration of 5,430,000 ms gives 5430 s, formatted as 90 minutes and 5430 % 60 = 30
    // seconds. A total of 0 or less leaves formattedTime null, which hides the row.
    long timeInSeconds = TimeUnit.MILLISECONDS.toSeconds(duration);
    if (0 == timeInSeconds) {
      timeInSeconds = null == runningTimeValue ? 0 : runningTimeValue;
    }
    String formattedTime = null;
    if (0 < timeInSeconds) {
      final StringBuilder formatted = new StringBuilder(getString(R.string.offline_detail_running_time_value));
      formattedTime = String.format(formatted.toString(), TimeUnit.SECONDS.toMinutes(timeInSeconds), timeInSeconds % (60));
    }

    String releaseDateValue = mediaParcel.getMetadataString("release_date");
    final long releaseTimestamp = OfflineUtil.parseTimestamp(releaseDateValue);
    // parseTimestamp's Long.MIN_VALUE and Long.MAX_VALUE results are treated as unparseable, which
    // hides the release date.
    if (Long.MIN_VALUE == releaseTimestamp || Long.MAX_VALUE == releaseTimestamp) {
      releaseDateValue = null;
    }

    // The whole section is hidden only when all three values are empty; otherwise each row is
    // shown or hidden by its own value.
    if (TextUtils.isEmpty(descriptionValue) && TextUtils.isEmpty(formattedTime) && TextUtils.isEmpty(releaseDateValue)) {
      detailDescription.setVisibility(View.GONE);
      contentDescriptionContainer.setVisibility(View.GONE);
      runningTimeContainer.setVisibility(View.GONE);
      releaseDateContainer.setVisibility(View.GONE);
    } else {
      detailDescription.setVisibility(View.VISIBLE);

      if (TextUtils.isEmpty(descriptionValue)) {
        contentDescriptionContainer.setVisibility(View.GONE);
      } else {
        contentDescriptionContainer.setVisibility(View.VISIBLE);
        // The description is shown as spanned text, and its links respond to taps through
        // LinkMovementMethod.
        contentDescription.setText(OfflineUtil.toSpanned(descriptionValue));
        contentDescription.setMovementMethod(LinkMovementMethod.getInstance());
      }

      if (TextUtils.isEmpty(formattedTime)) {
        runningTimeContainer.setVisibility(View.GONE);
      } else {
        runningTimeContainer.setVisibility(View.VISIBLE);
        runningTime.setText(formattedTime);
      }

      if (TextUtils.isEmpty(releaseDateValue)) {
        releaseDateContainer.setVisibility(View.GONE);
      } else {
        releaseDateContainer.setVisibility(View.VISIBLE);
        // The formatted release date is cut to its first 10 characters.
        releaseDate.setText(OfflineUtil.formatTimestamp(new Date(releaseTimestamp)).substring(0, 10));
      }
    }

    // license state
    boolean licenseExpired = false;
    String licenseValue = "";
    // DASH content gets a ready-made summary read from the media file, and licenseExpired stays
    // false; unresolved types show an empty status.
    if (2 == mediaType) {
      licenseValue = ContentMetadataStore.getLicenseSummary(this, filePath);

    } else if (1 == mediaType) {
      // Smooth Streaming returns playback and expiration remaining seconds, where Long.MIN_VALUE
      // and Long.MAX_VALUE act as markers; zero in either is tested first, so the branch order
      // matters.
      final Pair<Long, Long> licenseState = OfflineLicenseUtils.getRemainingTimes(this, universalName, revision);
      final long playbackSeconds = licenseState.first;
      final long expirationSeconds = licenseState.second;

      if (0 == playbackSeconds || 0 == expirationSeconds) {
        licenseExpired = true;
        licenseValue = getString(R.string.offline_status_expired);

      } else if (Long.MIN_VALUE == playbackSeconds && Long.MIN_VALUE == expirationSeconds) {
        licenseValue = getString(R.string.offline_status_not_acquired);
        statusHeader.setText(getString(R.string.offline_detail_license));

      } else if (Long.MIN_VALUE == playbackSeconds && Long.MAX_VALUE == expirationSeconds) {
        licenseExpired = true;
        licenseValue = getString(R.string.offline_status_acquisition_failure);
        statusHeader.setText(getString(R.string.offline_detail_license));

      } else if (Long.MAX_VALUE == playbackSeconds && Long.MAX_VALUE == expirationSeconds) {
        licenseValue = getString(R.string.offline_status_never_expire);

      } else if (Long.MAX_VALUE != playbackSeconds && Long.MAX_VALUE == expirationSeconds) {
        // Example: 3600 playback seconds shows the moment now + 3,600,000 ms, cut to 19
        // characters.
        final Date expiration = new Date(new Date().getTime() + playbackSeconds * TimeUnit.SECONDS.toMillis(1));
        licenseValue = OfflineUtil.formatTimestamp(expiration).substring(0, 19);

      } else if (Long.MAX_VALUE != playbackSeconds) {
        final StringBuilder statuses = new StringBuilder();

        // A negative expiration shows the playback end date plus, on a second line, the remaining
        // time for the negated value.
        if (0 > expirationSeconds) {
          final Date expiration = new Date(new Date().getTime() + playbackSeconds * TimeUnit.SECONDS.toMillis(1));
          statuses.append(OfflineUtil.formatTimestamp(expiration).substring(0, 19));
          statuses.append('\n').append(OfflineUtil.formatRemainingTime(this, expirationSeconds * -1));
          licenseValue = statuses.toString();

        } else if (playbackSeconds <= expirationSeconds) {
          final Date expiration = new Date(new Date().getTime() + playbackSeconds * TimeUnit.SECONDS.toMillis(1));
          statuses.append(OfflineUtil.formatTimestamp(expiration).substring(0, 19));
          licenseValue = statuses.toString();

        } else {
          licenseValue = OfflineUtil.formatRemainingTime(this, expirationSeconds);
        }
      } else {
        // Reached when playback is Long.MAX_VALUE and expiration is finite; only the remaining
        // expiration is shown.
        licenseValue = OfflineUtil.formatRemainingTime(this, expirationSeconds);
      }
    }

    statusText.setText(licenseValue);
    // The control icon becomes the error image when the license counts as expired, and the play
    // overlay otherwise.
    controlIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), licenseExpired ? R.drawable.ic_action_error_l : R.drawable.ic_action_play_over_video_l));
  }

  @Override
  public final void onStart() {
    super.onStart();

    // Above API level M the work starts here and stops in onStop; at M and below it starts in
    // onResume and stops in onPause. The pairs have to stay matched so that each registered
    // receiver is unregistered.
    if (Build.VERSION_CODES.M < Util.SDK_INT) {
      startInitialization();
    }

    // When IdRequest.enabled is set, the loader starts again on every start and reports to
    // loaderCallbacks.
    if (IdRequest.enabled) {
      final Bundle args = new Bundle();
      args.putInt("arg_id", itemId);
      LoaderFactory.create(this).initLoader(args, loaderCallbacks);
    }
  }

  @Override
  public final void onResume() {
    super.onResume();

    if (Build.VERSION_CODES.M >= Util.SDK_INT) {
      startInitialization();
    }
  }

  @Override
  public final void onPause() {
    super.onPause();

    if (Build.VERSION_CODES.M >= Util.SDK_INT) {
      // Passing null removes every pending post, including statusPoller, and the receiver is
      // unregistered so that no messages arrive while the screen is away.
      handler.removeCallbacksAndMessages(null);

      if (null != moveTask) {
        moveTask.localBroadcastManager.unregisterReceiver(moveTask);
      }
    }
  }

  @Override
  public final void onStop() {
    super.onStop();

    if (Build.VERSION_CODES.M < Util.SDK_INT) {
      handler.removeCallbacksAndMessages(null);

      if (null != moveTask) {
        moveTask.localBroadcastManager.unregisterReceiver(moveTask);
      }
    }
  }

  /**
   * Saves the user agent, makes sure InitializeService is running, and builds a new receiver for
   * messageKeys with MessageCallback id 7; the new receiver replaces the stored reference, so the
   * stop methods unregister the latest one.
   */
  public final void startInitialization() {
    OfflineUtil.saveUserAgent(this);

    // ensure initialized
    InitializeService.startIfNotRunning(this, InitializeService.START_MODE.ACTION_NORMAL);

    moveTask = OfflineMessageReceiver.create(this, messageKeys, new MessageCallback(this, 7));

    if (null == statusPoller) {
      statusPoller = new DeferredAction(this, 3);
    }

    // The first status poll runs one second after initialization.
    handler.postDelayed(statusPoller, 1000L);

    // The views are reloaded on every start or resume, which picks up a move or a license change.
    loadItemViews();
  }

  /**
   * Does nothing until DownloadState.ready is set; otherwise it hands the move to
   * MoveContentService and shows a progress dialog.
   */
  public final void startMoveContent() {
    if (!DownloadState.ready) {
      return;
    }

    String oldFileName = null;
    if (hasLegacyFileName) {
      oldFileName = new File(filePath).getName();
    }

    final Context applicationContext = getApplicationContext();
    final Intent intent = new Intent(applicationContext, MoveContentService.class);
    // itemId serves as both the notification id and the content id.
    intent.putExtra("extra_notification_id", itemId);
    intent.putExtra("extra_content_title", title);
    intent.putExtra("extra_large_icon_path", largeIconPath);
    intent.putExtra("extra_content_id", itemId);
    intent.putExtra("extra_current_location", location);
    intent.putExtra("extra_path", contentPath);
    intent.putExtra("extra_total_size", totalSize);
    // The extra is null unless the media file uses a legacy name.
    intent.putExtra("extra_compat_old_wsdc_file_name", oldFileName);
    // From Android O on, the service is started as a foreground service.
    if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
      ContextCompat.startForegroundService(applicationContext, intent);
    } else {
      applicationContext.startService(intent);
    }

    // show progress dialog
    final DialogHost host = dialogFactory;
    final Context context = (Context) host.context;
    // The progress dialog shows a completion rate and can't be dismissed by back or outside taps;
    // its callbackId is set to itemId.
    final OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder((OfflineDialogFragment) host.dialog);
    builder.requestId = 115;
    builder.callbackId = itemId;
    builder.message = context.getString(R.string.offline_dialog_moving);
    builder.showCompletionRate = true;
    builder.pendingText = context.getString(R.string.offline_dialog_cancel);
    builder.cancelable = false;
    builder.targetFragment = host.fragment;
    final OfflineDialogFragment shown = builder.show(host.fragmentManager);
    host.dialog = shown;
    dialog = shown;
  }

  /**
   * Checks the date and time settings first, then dispatches by mediaType: DASH plays at once,
   * Smooth Streaming checks its license, and anything else shows a toast.
   */
  public final void playContent() {
    final boolean dateSettingsRequired = OfflineUtil.isDateTimeSettingsRequired(this);
    final boolean canPlay;
    if (dateSettingsRequired) {
      dialog = dialogFactory.showDateSettingsDialog();
      canPlay = false;
    } else {
      canPlay = true;
    }

    if (!canPlay) {
      return;
    }

    if (2 == mediaType) {
      OfflineContentHelper.startPlayback(this, itemId);

    } else if (1 == mediaType) {
      final long playbackSeconds = OfflineLicenseUtils.getPlaybackTimeLeft(this, universalName, revision);

      // 0 or Long.MIN_VALUE + 1 means the license can't be used: with a browse key the app's
      // browse URI is opened and the screen finishes; otherwise 0 shows the expired dialog and the
      // other value shows the invalid dialog.
      if (0 == playbackSeconds || Long.MIN_VALUE + 1 == playbackSeconds) {
        if (!TextUtils.isEmpty(browseKey)) {
          final Uri applicationUri = Uri.parse(getApplication().getPackageName() + ":browse:" + browseKey);
          startActivity(new Intent(Intent.ACTION_VIEW, applicationUri));
          finish();
        } else if (0 == playbackSeconds) {
          dialog = dialogFactory.showLicenseExpiredDialog(itemId);
        } else {
          dialog = dialogFactory.showLicenseInvalidDialog(itemId);
        }

      } else if (Long.MIN_VALUE == playbackSeconds) {
        final int connectivity = OfflineUtil.getNetworkType(this);
        if (1 == connectivity) {
          dialog = dialogFactory.showNoConnectionDialog();
        } else if (!DownloadNetwork.isMobileNetworkAllowed(this) && 3 != connectivity) {
          dialog = dialogFactory.showNetworkRestrictedDialog();
        } else {
          final boolean dateSettingsRequiredForRenewal;
          // Date settings are checked again right before the renewal request.
          if (OfflineUtil.isDateTimeSettingsRequired(this)) {
            dialog = dialogFactory.showDateSettingsDialog();
            dateSettingsRequiredForRenewal = true;
          } else {
            dateSettingsRequiredForRenewal = false;
          }

          if (dateSettingsRequiredForRenewal) {
            return;
          }

          final Bundle args = new Bundle();
          args.putInt("arg_id", itemId);
          // The loader requests the license while the renewal dialog is shown; onLoadFinished then
          // either plays or shows the error.
          LoaderFactory.create(this).initLoader(args, loaderCallbacks);
          dialog = dialogFactory.showLicenseRenewalDialog();
        }

      } else {
        // Any other value, including positive remaining seconds and Long.MAX_VALUE, plays
        // directly.
        OfflineContentHelper.startPlayback(this, itemId);
      }

    } else {
      Toast.makeText(getApplicationContext(), getString(R.string.offline_error_media_type_is_not_supported), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public final void onDialogRequested(OfflineDialogFragment dialog) {
    final int callbackId = dialog.callbackId;

    // Callback ids 109, 110 and 111 delete the content through ContentRemover and close the
    // screen.
    if (109 == callbackId || 110 == callbackId || 111 == callbackId) {
      ContentRemover.remove(getApplicationContext(), itemId);
      finish();

    } else if (113 == callbackId) {
      final Intent moveIntent = new Intent();
      moveIntent.setAction(Settings.ACTION_DATE_SETTINGS);
      // The system date settings are opened in a new task.
      moveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(moveIntent);

    } else if (114 == callbackId) {
      startMoveContent();

    } else if (106 == callbackId) {
      finish();
    }
  }

  @Override
  public final void onDialogCancelled(DialogFragment dialogFragment) {
    final int callbackId = ((OfflineDialogFragment) dialogFragment).callbackId;
    // Only a dialog whose callbackId is 115 is handled, and only while DownloadState.moving holds
    // an entry for itemId: the entry is set to true, and a loading dialog that can't be dismissed
    // is shown in place of the progress dialog.
    if (115 == callbackId) {
      if (null != DownloadState.moving.get(itemId)) {
        DownloadState.moving.put(itemId, true);

        final DialogHost host = dialogFactory;
        final Context context = (Context) host.context;
        final OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder((OfflineDialogFragment) host.dialog);
        builder.requestId = 116;
        builder.message = context.getString(R.string.offline_message_canceling_move);
        builder.loading = true;
        builder.cancelable = false;
        builder.targetFragment = host.fragment;
        final OfflineDialogFragment shown = builder.show(host.fragmentManager);
        host.dialog = shown;
        dialog = shown;
      }
    }
  }

}
