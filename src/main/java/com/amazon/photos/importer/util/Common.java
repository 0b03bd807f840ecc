/*
 * Small helpers: cleaning album names for use as folder names, printing byte counts as short
 * sizes, and checking free space on external storage.
 */
package com.amazon.photos.importer.util;

import android.os.Environment;

import java.util.Locale;

public final class Common {

  private Common() {
  }

  /**
   * A name fit for one folder: the ends are trimmed, and characters a file name cannot hold become
   * '_'.
   */
  public static String cleanAlbumName(String name) {
    // The trim runs first, so a trailing newline is removed rather than turned into '_'.
    return name.trim().replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
  }

  /** Bytes as a short human size, e.g. "1.5 MB". */
  public static String formattedFileSize(long bytes) {
    if (bytes < 1024)
      return bytes + " B";
    // unit is the power of 1024 at or below the value. For 1536, log 1536 / log 1024 ≈ 1.06, so
    // unit is 1; then 1536/1024 = 1.5 and charAt(0) gives 'K', making "1.5 KB".
    int unit = (int) (Math.log(bytes) / Math.log(1024));
    return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
  }

  /** Usable bytes of the external storage that imports are written to. */
  public static long storageUsableSize() {
    return Environment.getExternalStorageDirectory().getUsableSpace();
  }

  public static boolean haveSpaceFor(long bytes) {
    return bytes <= storageUsableSize();
  }
}
