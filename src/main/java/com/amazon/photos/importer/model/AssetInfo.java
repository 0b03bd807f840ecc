/*
 * Decides from an object's MTP format code whether the app lists it and whether it is a video, and
 * builds the rows of the info panel. isSupported accepts still-image formats and otherwise defers
 * to isVideo, which in turn falls back to isSupportedVideo, so every playable video also counts as
 * supported. infoProperties first fills rows from the MtpObjectInfo read when the object was
 * found. It then gets a local copy through Assets.getFile and reads from it either the video
 * duration or the EXIF aperture, exposure and ISO.
 */
package com.amazon.photos.importer.model;

import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.text.format.DateUtils;

import com.amazon.photos.importer.AppContext;
import com.amazon.photos.importer.R;
import com.amazon.photos.importer.util.Common;
import com.amazon.photos.importer.util.L;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

/**
 * What the app knows of the formats on a camera, and the details the info panel shows.
 */
public final class AssetInfo {
  private static final L.Tag tag = L.tag(AssetInfo.class);

  private AssetInfo() {
  }

  /** The photos and videos the app shows. */
  public static boolean isSupported(MtpObjectInfo info) {
    // Any format not listed here falls through to isVideo, so video formats count as supported
    // without being repeated in this list.
    switch (info.getFormat()) {
      case MtpConstants.FORMAT_EXIF_JPEG:
      case MtpConstants.FORMAT_JFIF:
      case MtpConstants.FORMAT_PNG:
      case MtpConstants.FORMAT_GIF:
      case MtpConstants.FORMAT_BMP:
      case MtpConstants.FORMAT_TIFF:
      case MtpConstants.FORMAT_TIFF_EP:
      case MtpConstants.FORMAT_DNG:
        return true;
      default:
        return isVideo(info);
    }
  }

  /**
   * These containers count as videos, but isSupportedVideo does not cover them; MP4 and 3GP are
   * added by the fall-through in the default branch.
   */
  public static boolean isVideo(MtpObjectInfo info) {
    switch (info.getFormat()) {
      case MtpConstants.FORMAT_MPEG:
      case MtpConstants.FORMAT_AVI:
      case MtpConstants.FORMAT_ASF:
      case MtpConstants.FORMAT_WMV:
        return true;
      default:
        return isSupportedVideo(info);
    }
  }

  /** Videos the VideoView can play. */
  public static boolean isSupportedVideo(MtpObjectInfo info) {
    return info.getFormat() == MtpConstants.FORMAT_MP4_CONTAINER
        || info.getFormat() == MtpConstants.FORMAT_3GP_CONTAINER;
  }

  /**
   * The info panel's rows, keyed by the string id of their label. A row whose value is unknown is
   * left out. Reads from the camera, so it runs in the background.
   */
  public static TreeMap<Integer, String> infoProperties(MtpHandle handle) {
    Assets assets = AppContext.app.assets;
    MtpObjectInfo info = handle.info;
    // A TreeMap orders the rows by the numeric value of their string ids, not by the order of the
    // put calls below.
    TreeMap<Integer, String> props = new TreeMap<Integer, String>();
    DateFormat dateFormat = DateFormat.getDateTimeInstance();

    props.put(R.string.CloudDrive_PhotoImporter_info_filename, info.getName());
    props.put(R.string.CloudDrive_PhotoImporter_info_path, path(assets.device, info));
    // The size arrives as an int; the mask reads it as unsigned 32 bits, so 3,000,000,000 bytes,
    // stored as a negative int, still formats as "2.8 GB".
    props.put(R.string.CloudDrive_PhotoImporter_info_size,
        Common.formattedFileSize(info.getCompressedSize() & 0xFFFFFFFFL));
    // Zero stands for unknown in these fields; such rows are left out rather than shown as 0 or as
    // the 1970 epoch.
    if (info.getImagePixWidth() > 0 && info.getImagePixHeight() > 0)
      props.put(R.string.CloudDrive_PhotoImporter_info_dimensions,
          info.getImagePixWidth() + " × " + info.getImagePixHeight());
    if (info.getDateCreated() > 0)
      props.put(R.string.CloudDrive_PhotoImporter_info_date_created, dateFormat.format(new Date(info.getDateCreated())));
    if (info.getDateModified() > 0)
      props.put(R.string.CloudDrive_PhotoImporter_info_date_modified, dateFormat.format(new Date(info.getDateModified())));

    // The first call may copy the whole object from the camera, which is why this method runs in
    // the background; when the copy fails, only the rows above are returned.
    File file = assets.getFile(handle);
    if (file == null)
      return props;
    if (isVideo(info)) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        retriever.setDataSource(file.getPath());
        // The duration comes as milliseconds in text form, e.g. "65000", which becomes 65 seconds
        // before it is formatted as elapsed time.
        String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (millis != null)
          props.put(R.string.CloudDrive_PhotoImporter_info_duration, DateUtils.formatElapsedTime(Long.parseLong(millis) / 1000));
        retriever.release();
      } catch (RuntimeException | IOException e) {
        // A bad number or a retriever failure only loses the duration row; e is the extra last
        // argument, so L logs it as a stack trace.
        L.warn(tag, "No duration for %s", handle, e);
      }
    } else {
      try {
        ExifInterface exif = new ExifInterface(file.getPath());
        String aperture = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
        if (aperture != null)
          props.put(R.string.CloudDrive_PhotoImporter_info_exif_aperture, "f/" + aperture);
        // The default of 0 is returned when the tag is missing, and the check below drops that
        // case.
        double exposure = exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0);
        // Short exposures show as a reciprocal: 0.008 gives round(1 / 0.008) = 125, shown as
        // "1/125 s"; exposures of 1 second or more get one decimal, 2.5 as "2.5 s", and Locale.US
        // fixes the decimal point.
        if (exposure > 0)
          props.put(R.string.CloudDrive_PhotoImporter_info_exif_exposure, exposure < 1
              ? "1/" + Math.round(1 / exposure) + " s"
              : String.format(Locale.US, "%.1f s", exposure));
        String iso = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
        if (iso != null)
          props.put(R.string.CloudDrive_PhotoImporter_info_exif_iso, iso);
      } catch (IOException e) {
        L.warn(tag, "No EXIF for %s", handle, e);
      }
    }
    return props;
  }

  /** The folders above an object, from the camera's root: "/DCIM/100CAMERA/". */
  private static String path(MtpDevice device, MtpObjectInfo info) {
    // Starts at "/" and prepends each ancestor's name while walking up; parent 0 ends the walk at
    // the root. For an object in 100CAMERA under DCIM the steps give "/100CAMERA/" and then
    // "/DCIM/100CAMERA/". A folder whose info cannot be read stops the walk early, which leaves a
    // shorter path.
    String path = "/";
    int parent = info.getParent();
    while (parent != 0) {
      MtpObjectInfo folder = device.getObjectInfo(parent);
      if (folder == null)
        break;
      path = "/" + folder.getName() + path;
      parent = folder.getParent();
    }
    return path;
  }
}
