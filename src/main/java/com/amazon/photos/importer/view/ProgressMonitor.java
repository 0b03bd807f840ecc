/*
 * Turns scan and import progress events from the app bus into one ongoing notification and, while
 * the app is in the foreground, a progress dialog. A start event arms a repeating timer that posts
 * ProgressTimer events to the main thread. Each progress event stamps lastUpdateMillis, so a stall
 * longer than noprogressMillis switches the notification and dialog to indeterminate mode.
 * Completion events clear lastProgress, hide the dialog and stop the timer, then show the
 * connected notification or remove it. createNotification must run before any progress or
 * completion event, because it sets the builder, manager and titles those handlers use.
 */
package com.amazon.photos.importer.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.amazon.photos.importer.AppContext;
import com.amazon.photos.importer.MainActivity;
import com.amazon.photos.importer.R;
import com.amazon.photos.importer.model.Event;
import com.amazon.photos.importer.util.Assert;
import com.amazon.photos.importer.util.L;
import com.amazon.photos.importer.view.dialog.ProgressDialog;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to scan/import progress events and updates the progress indicator.
 */
public class ProgressMonitor {
  private final AppContext app;
  private final L.Tag tag = L.tag(getClass());
  /**
   * Id passed to every notify and cancel call, so each update replaces the same notification.
   */
  public static final int NOTIFICATION_ID = 42;
  private NotificationManager noteManager;
  private Notification.Builder noteBuilder;
  private ProgressDialog progressDialog;
  /**
   * The last progress event seen, or null between runs since both completion handlers clear it.
   * onResume and the stall timer use it to redraw.
   */
  private Event.Progress lastProgress;
  private String scanTitle;
  private String importTitle;
  private String connectedTitle;
  /**
   * Null while no run is active. Each start event replaces it and hideDialog cancels it.
   */
  private Timer noprogressTimer = null;

  // If no progress updates occur within some interval, put progress bar in
  // indeterminate mode.
  private static final int noprogressMillis = 5 * 1000;
  /**
   * Uptime of the last progress event, compared with noprogressMillis on each timer tick.
   */
  private long lastUpdateMillis;
  /**
   * Holds the flag last passed to notifyProgress. It keeps onProgressTimer from switching again
   * during the same stall, and it sets the bar mode in updateDialogIfForeground.
   */
  private boolean indeterminate = false;

  public ProgressMonitor(AppContext app) {
    this.app = app;
    // The bus can deliver events as soon as this registers, so createNotification must have run
    // before the first scan or import event.
    app.bus.register(this);
  }

  /**
   * Only arms the stall timer. updateDialogIfForeground creates the dialog lazily on the first
   * progress event.
   */
  @Subscribe
  public void onScan(Event.Scan e) {
    // Wait until the first progress arrives, then set up dialog
    initProgressTimer();
  }

  @Subscribe
  public void onScanProgress(Event.ScanProgress e) {
    // Stamped before notifyProgress, so a tick that lands next compares against this update.
    lastUpdateMillis = SystemClock.uptimeMillis();
    // Fresh progress leaves indeterminate mode before the dialog reads it.
    notifyProgress(e, false);
    updateDialogIfForeground(e);
  }

  @Subscribe
  public void onScanComplete(Event.ScanCompleted e) {
    // The grid and pager are refreshed only in the foreground.
    if (app.foreground) {
      app.view.thumbGrid.notifyDataSetChanged();
      app.view.previewPager.notifyDataSetChanged();
    }
    // Cleared before hiding, so a later onResume hides a leftover dialog instead of redrawing it.
    lastProgress = null;
    hideDialog();
    // If the device dropped during the scan, the notification is removed rather than shown with an
    // empty model, since getModel returns "" when disconnected.
    if (app.device.isConnected())
      notifyConnected();
    else
      noteManager.cancel(NOTIFICATION_ID);
  }

  @Subscribe
  public void onProcessFiles(Event.ProcessFiles e) {
    initProgressTimer();
  }

  @Subscribe
  public void onProcessProgress(Event.ProcessProgress e) {
    lastUpdateMillis = SystemClock.uptimeMillis();
    // Fresh progress leaves indeterminate mode before the dialog reads it.
    notifyProgress(e, false);
    updateDialogIfForeground(e);
  }

  @Subscribe
  public void onProcessComplete(Event.ProcessFilesCompleted e) {
    // Unlike scan completion, this shows the connected notification without checking the device
    // and does not refresh the views.
    lastProgress = null;
    hideDialog();
    notifyConnected();
  }

  // Put the current progress dialog when activity is resumed
  @Subscribe
  public void onResume(Event.ActivityResume e) {
    // The dialog shown is the one the current activity holds: a recreated activity restores its
    // own, and the one before went with the old activity. A dismissed one has no dialog left.
    ProgressDialog shown =
        (ProgressDialog) app.activity.getFragmentManager().findFragmentByTag("progress");
    // A fragment that is found but has lost its dialog counts as none.
    progressDialog = shown != null && shown.getDialog() != null ? shown : null;
    // While a run is active, the dialog is redrawn, or created if the activity holds none.
    // Otherwise a dialog still held is hidden.
    if (lastProgress != null)
      updateDialogIfForeground(lastProgress);
    else if (progressDialog != null)
      hideDialog();
  }

  @Subscribe
  public void onProgressTimer(Event.ProgressTimer e) {
    long now = SystemClock.uptimeMillis();
    // Example: last update at 10,000 and a tick at 15,500 gives 5,500 > 5,000, so both switch to
    // indeterminate. A gap of exactly 5,000 does not switch.
    if (!indeterminate && now - lastUpdateMillis > noprogressMillis) {
      L.debug(tag, "No progress updates recently, going indeterminate");
      // The dialog bar resets to 0 in indeterminate mode.
      if (app.foreground && progressDialog != null)
        progressDialog.bar(0, true);
      if (lastProgress != null)
        notifyProgress(lastProgress, true);
    }
  }

  /**
   * Builds the first connected notification for the caller to post and caches the builder, the
   * manager and the three titles the handlers reuse. Tapping it opens MainActivity, and
   * FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent.
   */
  public Notification createNotification(Context context) {
    Intent intent = new Intent(context, MainActivity.class);
    int flags = PendingIntent.FLAG_CANCEL_CURRENT;
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);

    scanTitle = context.getString(R.string.CloudDrive_PhotoImporter_scanning_title);
    importTitle = context.getString(R.string.CloudDrive_PhotoImporter_importing_title);
    connectedTitle = context.getString(R.string.CloudDrive_PhotoImporter_progress_connected);
    noteBuilder = new Notification.Builder(context)
        .setContentTitle(connectedTitle)
        .setContentText(getModel())
        .setSmallIcon(R.drawable.ic_download_amazon_dark)
        .setContentIntent(pendingIntent);

    noteManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    return noteBuilder.build();
  }

  /**
   * A progress of 0 with max 0 removes the bar, leaving the connected title and device model.
   */
  private void notifyConnected() {
    noteBuilder.setProgress(0, 0, false)
        .setContentTitle(connectedTitle)
        .setContentText(getModel());
    noteManager.notify(NOTIFICATION_ID, noteBuilder.build());
  }

  /**
   * Progress is drawn against a max of 1000, so 250 shows a quarter-full bar. ScanProgress gets
   * the scan title and any other type gets the import title. A null extra keeps the previous text.
   */
  private void notifyProgress(Event.Progress progress, boolean indeterminate) {
    noteBuilder.setContentTitle(progress instanceof Event.ScanProgress ? scanTitle : importTitle)
        .setProgress(1000, progress.progress, indeterminate);
    if (progress.extra != null)
      noteBuilder.setContentText(progress.extra);
    noteManager.notify(NOTIFICATION_ID, noteBuilder.build());
    // Stored after posting, so the field matches what the notification shows.
    this.indeterminate = indeterminate;
  }

  /**
   * Scan dialogs open with the device model as text and import dialogs with empty text.
   * lastProgress is recorded even in the background so onResume can redraw.
   */
  private void updateDialogIfForeground(Event.Progress e) {
    if (app.foreground) {
      if (progressDialog == null) {
        if (e instanceof Event.ScanProgress) {
          progressDialog = app.activity.createProgressDialog(scanTitle, getModel());
        }
        else if (e instanceof Event.ProcessProgress) {
          progressDialog = app.activity.createProgressDialog(importTitle, "");
        }
        else
          Assert.wtf("Unexpected progress type %s", e.getClass().getName());
      }
      progressDialog.text(e.extra);
      // Uses the indeterminate field, which the progress handlers reset through notifyProgress
      // just before this call.
      progressDialog.bar(e.progress, indeterminate);
    }
    lastProgress = e;
  }

  /**
   * The dialog and select mode are touched only in the foreground, but the timer is cancelled in
   * every case. In the background progressDialog is kept, and onResume reassigns it.
   */
  private void hideDialog() {
    if (app.foreground) {
      if (progressDialog != null)
        progressDialog.hide();
      progressDialog = null;
      if (app.view.inSelectMode())
        app.view.exitSelectMode();
    }
    cancelProgressTimer();
  }

  /**
   * Returns an empty string and logs a warning when no device is connected.
   */
  private String getModel() {
    if (app.device.isConnected())
      return app.device.getModel();

    L.warn(tag, "Trying to show model for disconnected device");
    return "";
  }

  /**
   * Cancelling the old timer first leaves one running per run. The first tick comes one interval
   * after start, then one per interval. Posting to the main thread keeps onProgressTimer on the
   * thread that owns the dialog and notification builder.
   */
  private void initProgressTimer() {
    if (noprogressTimer != null)
      noprogressTimer.cancel();
    noprogressTimer = new Timer();
    noprogressTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        app.busPostToMain(new Event.ProgressTimer());
      }
    }, noprogressMillis, noprogressMillis);
  }

  private void cancelProgressTimer() {
    if (noprogressTimer != null) {
      noprogressTimer.cancel();
      noprogressTimer = null;
    }
  }
}
