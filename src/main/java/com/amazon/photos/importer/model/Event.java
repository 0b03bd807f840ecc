/*
 * Message types carried on the app's Otto bus: activity lifecycle steps, the start, progress and
 * end of scans and of import or delete jobs, device connection, and UI state changes. Most carry
 * no data and are told apart by class alone, since subscribers are picked by the parameter type of
 * their @Subscribe methods.
 */
package com.amazon.photos.importer.model;

import android.content.res.Configuration;

/**
 * The events sent on the bus.
 */
public final class Event {

  private Event() {
  }

  public static final class ActivityCreate {}
  public static final class ActivityStart {}
  public static final class ActivityResume {}
  public static final class ActivityPause {}
  public static final class ActivityStop {}

  /**
   * Holds both configurations, so a subscriber can compare them to see what changed.
   */
  public static final class ConfigChange {
    public final Configuration newConfig;
    public final Configuration oldConfig;

    public ConfigChange(Configuration newConfig, Configuration oldConfig) {
      this.newConfig = newConfig;
      this.oldConfig = oldConfig;
    }
  }

  public static final class Scan {}
  public static final class ScanCompleted {}

  /** Progress on the 0..1000 scale, with an optional text. */
  public abstract static class Progress {
    /**
     * Unlike the fields of the other events, these two are not final.
     */
    public int progress;
    public String extra;

    /**
     * Package-private, so only classes in this package can subclass Progress.
     */
    Progress(int progress, String extra) {
      this.progress = progress;
      this.extra = extra;
    }
  }

  public static final class ScanProgress extends Progress {
    public ScanProgress(int progress, String extra) {
      super(progress, extra);
    }
  }

  public static final class ProcessProgress extends Progress {
    public ProcessProgress(int progress, String extra) {
      super(progress, extra);
    }
  }

  /** Import and/or delete the selected items. */
  public static final class ProcessFiles {
    public final String albumName;
    /**
     * The two flags are independent, which allows import only, delete only, or both.
     */
    public final boolean shouldImport;
    public final boolean shouldDelete;

    public ProcessFiles(String albumName, boolean shouldImport, boolean shouldDelete) {
      this.albumName = albumName;
      this.shouldImport = shouldImport;
      this.shouldDelete = shouldDelete;
    }
  }

  /**
   * Carries the request it answers along with the number of items handled, so a listener can read
   * the import and delete flags of the finished job.
   */
  public static final class ProcessFilesCompleted {
    public final ProcessFiles event;
    public final int count;

    public ProcessFilesCompleted(ProcessFiles event, int count) {
      this.event = event;
      this.count = count;
    }
  }

  public static final class ProgressTimer {}
  public static final class DeviceConnected {}
  public static final class DeviceDisconnected {}

  public static final class SelectionChange {
    /** More than the tapped thumb changed, so the whole grid needs a redraw. */
    public final boolean updateGrid;

    public SelectionChange(boolean updateGrid) {
      this.updateGrid = updateGrid;
    }
  }

  public static final class SelectionEntered {
    public final boolean fromLongTap;

    public SelectionEntered(boolean fromLongTap) {
      this.fromLongTap = fromLongTap;
    }
  }

  public static final class Fullscreen {
    public final boolean actionBarVisible;

    public Fullscreen(boolean actionBarVisible) {
      this.actionBarVisible = actionBarVisible;
    }
  }

  public static final class ShowInfo {}
}
