/*
 * Registers on the bus and records SystemClock.elapsedRealtime when Scan or ProcessFiles is
 * posted. When the matching completion event arrives, it logs the time elapsed since then.
 * elapsedRealtime keeps counting through device sleep and does not change when the wall clock is
 * set.
 */
package com.amazon.photos.importer.util;

import android.os.SystemClock;

import com.amazon.photos.importer.AppContext;
import com.amazon.photos.importer.model.Event;
import com.squareup.otto.Subscribe;

/**
 * Logs how each scan and each import or delete ended: items and time taken.
 */
public final class MetricMonitor {
  private final L.Tag tag = L.tag(getClass());
  private final AppContext app;
  private long scanStart;
  private long processStart;

  public MetricMonitor(AppContext app) {
    this.app = app;
    app.bus.register(this);
  }

  @Subscribe
  public void onScan(Event.Scan e) {
    scanStart = SystemClock.elapsedRealtime();
  }

  @Subscribe
  public void onScanCompleted(Event.ScanCompleted e) {
    // If no Scan event came first, scanStart is still 0, and the logged time is the time since
    // boot.
    L.info(tag, "Scan found %s items in %s ms", app.assets.size(), SystemClock.elapsedRealtime() - scanStart);
  }

  @Subscribe
  public void onProcessFiles(Event.ProcessFiles e) {
    processStart = SystemClock.elapsedRealtime();
  }

  @Subscribe
  public void onProcessFilesCompleted(Event.ProcessFilesCompleted e) {
    L.info(tag, "Processed %s items (import=%s, delete=%s) in %s ms", e.count, e.event.shouldImport,
        e.event.shouldDelete, SystemClock.elapsedRealtime() - processStart);
  }
}
