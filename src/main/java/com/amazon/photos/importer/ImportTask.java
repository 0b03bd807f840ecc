package com.amazon.photos.importer;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.amazon.photos.importer.model.Assets;
import com.amazon.photos.importer.model.Event;
import com.amazon.photos.importer.model.MtpHandle;
import com.amazon.photos.importer.util.Common;
import com.amazon.photos.importer.util.L;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Background task to download / import selected files.
 */
final class ImportTask extends AsyncTask<Void, Integer, String> {

  private static final String importRoot = "Pictures";

  private final L.Tag tag = L.tag(getClass());
  private final AppContext app = AppContext.app;
  private final Event.ProcessFiles event;
  private final Context context;

  private final List<MtpHandle> selectedAssets;
  /**
   * Fixed when the task is created and used as the progress denominator. Selection changes made
   * later do not affect this run.
   */
  private final int numToImport;
  private final MtpDevice device;
  /* track imported handles that were successfully deleted */
  private final List<MtpHandle> deletedHandles = Collections.synchronizedList(new ArrayList<MtpHandle>());

  /**
   * Counts every item whose info was fetched, including ones skipped or failed afterwards. This is
   * the count reported in ProcessFilesCompleted.
   */
  private int numImported = 0;
  /* set during progress -- keep track of the last item that was imported */
  private volatile String lastImported;
  /* progress event, re-used during loop */
  private Event.ProcessProgress progress;

  /**
   * Create the import task
   *
   * @param ev      the event that triggered this import
   * @param context provided so that OS can import photo into system
   *                  Gallery app picks up assets automatically
   */
  ImportTask(Event.ProcessFiles ev, Context context) {
    this.event = ev;
    this.context = context;

    Assets assets = app.assets;
    selectedAssets = assets.getSelectedHandles();
    numToImport = selectedAssets.size();
    device = assets.device;

    L.info(tag, "Import task created, %s to process. Import=%s, Delete=%s",
        numToImport, ev.shouldImport, ev.shouldDelete);
  }

  @Override
  protected void onPreExecute() {
    // Cleared only in onPostExecute.
    app.device.inProcessProgress = true;
    progress = new Event.ProcessProgress(0, "");
  }

  @Override
  protected String doInBackground(Void... voids) {
    // setup import location folder
    File destFolder = null;
    if (event.shouldImport) {
      File rootStorage = Environment.getExternalStorageDirectory();
      // Example: model "M" and album "A" give <external storage>/Pictures/M/A, with both names
      // first passed through cleanAlbumName.
      String importLocation = String.format("%s/%s/%s", importRoot,
          Common.cleanAlbumName(app.device.getModel()),
          Common.cleanAlbumName(event.albumName));
      destFolder = new File(rootStorage, importLocation);
      L.verbose(tag, "Will import content to %s", destFolder);

      if (!destFolder.isDirectory()) {
        if (!destFolder.mkdirs()) {
          L.err(tag, "Couldn't create dir '%s', aborting import", destFolder);
          // Returning here skips every asset, deletes included.
          return null;
        }
      }
    }

    boolean success = true;
    for (MtpHandle h : selectedAssets) {
      int handle = h.value;
      L.verbose(tag, "Import for %s (%s)", h.info.getName(), handle);

      // Checked between items, so the item already in progress finishes first.
      if (isCancelled()) {
        L.warn(tag, "Cancelled during import, skipping remaining assets");
        break;
      }

      // fetch current info from the device
      MtpObjectInfo info = device.getObjectInfo(handle);
      if (null == info) {
        L.warn(tag, "Could not obtain info for handle %s, skipping import. Disconnected?", h);
        continue;
      }

      lastImported = info.getName();
      // Counted before the import and delete, so skipped or failed items still advance the
      // progress.
      this.publishProgress(++this.numImported);

      if (event.shouldImport) {
        File destination = new File(destFolder, info.getName());
        if (!isWithinFolder(destFolder, destination)) {
          L.warn(tag, "Name of %s resolves outside of '%s', skipping", h, destFolder);
          // continue also skips the delete, so this object stays on the device.
          continue;
        }
        String path = destination.getAbsolutePath();
        success = device.importFile(handle, path);
        L.info(tag, "Imported %s: %s", h, success);
        if (success) {
          // ask the android system to "scan" the file (add it to Gallery).
          MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
      }

      // An item whose import failed stays on the device.
      if (event.shouldDelete && (!event.shouldImport || success)) {
        success = device.deleteObject(handle);
        L.info(tag, "Deleted %s: %s", h, success);
        if (success) {
          // Removed from Assets only in onPostExecute, on the main thread.
          deletedHandles.add(h);
        }
      }
    }

    L.info(tag, "Import task completed");
    return null;
  }

  private static boolean isWithinFolder(File folder, File file) {
    try {
      // The trailing separator stops a sibling such as ".../Album2/x" from matching the prefix
      // ".../Album".
      String base = folder.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      // A path that cannot be resolved is treated as outside.
      return false;
    }
  }

  /**
   * Update progress view
   */
  @Override
  protected void onProgressUpdate(Integer... num) {
    // progress is the fraction of processed items, scaled to 0..1000
    int completion = (int) ((1d * num[0] / numToImport) * 1000d);
    // Example: 3 of 8 items gives 375. With no items, publishProgress is never called, so
    // numToImport is never zero here.
    progress.extra = lastImported;
    progress.progress = completion;
    app.bus.post(progress);
  }

  @Override
  protected void onPostExecute(String s) {
    app.device.inProcessProgress = false;
    // done, file handles that were deleted can be removed.
    app.assets.removeHandles(deletedHandles);
    Toast.makeText(
        context,
        event.shouldImport ? R.string.CloudDrive_PhotoImporter_import_complete_toast :
            R.string.CloudDrive_PhotoImporter_delete_complete_toast,
        Toast.LENGTH_SHORT
    ).show();
    // numImported can be less than numToImport after a cancellation or unreadable items.
    app.bus.post(new Event.ProcessFilesCompleted(event, numImported));
  }
}
