/*
 * Stand-in for a USB camera: a Robolectric shadow of android.mtp.MtpDevice that serves a folder on
 * disk, named by the UsbDevice's device name, as one MTP storage. It keeps MTP's rules: a stable
 * handle per file and folder while open, folders as associations, parent 0 at the root, and
 * getObjectHandles with parent 0 listing every object of the storage (0xFFFFFFFF: the root's).
 */
package camera;

import android.hardware.usb.UsbDeviceConnection;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpDeviceInfo;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

@Implements(MtpDevice.class)
public class ShadowMtpDevice {
  static final int STORAGE_ID = 0x00010001;
  private static final int ROOT = 0xFFFFFFFF;

  @RealObject private MtpDevice realDevice;
  private File root;
  /** handle to file, handles counting from 1 in the order the folder is walked */
  private final Map<Integer, File> objects = new LinkedHashMap<>();
  private final Map<File, Integer> handles = new HashMap<>();

  @Implementation
  protected synchronized boolean open(UsbDeviceConnection connection) {
    // The connection is ignored and the device name is read as a folder path, where the real
    // MtpDevice talks to the camera over that connection.
    File folder = new File(realDevice.getDeviceName());
    if (!folder.isDirectory())
      return false;
    root = folder;
    objects.clear();
    handles.clear();
    walk(folder);
    return true;
  }

  private void walk(File folder) {
    File[] files = folder.listFiles();
    if (files == null)
      return;
    Arrays.sort(files);
    for (File f : files) {
      objects.put(objects.size() + 1, f);
      handles.put(f, objects.size());
      if (f.isDirectory())
        walk(f);
    }
  }

  @Implementation
  protected synchronized void close() {
    root = null;
    objects.clear();
    handles.clear();
  }

  @Implementation
  protected synchronized MtpDeviceInfo getDeviceInfo() {
    if (root == null)
      return null;
    MtpDeviceInfo info = ReflectionHelpers.callConstructor(MtpDeviceInfo.class);
    // Manufacturer and version are fixed, and model and serial come from the folder, where the
    // real class returns what the camera reports.
    ReflectionHelpers.setField(info, "mManufacturer", "Stand-in");
    ReflectionHelpers.setField(info, "mModel", root.getName());
    ReflectionHelpers.setField(info, "mVersion", "1.0");
    ReflectionHelpers.setField(info, "mSerialNumber", root.getPath());
    return info;
  }

  @Implementation
  protected synchronized int[] getStorageIds() {
    return root == null ? null : new int[] {STORAGE_ID};
  }

  /** Free space of the disk; capacity that plus the folder's files. */
  @Implementation
  protected synchronized MtpStorageInfo getStorageInfo(int storageId) {
    if (root == null || storageId != STORAGE_ID)
      return null;
    long used = 0;
    for (File f : objects.values())
      used += f.isFile() ? f.length() : 0;
    MtpStorageInfo info = ReflectionHelpers.callConstructor(MtpStorageInfo.class);
    ReflectionHelpers.setField(info, "mStorageId", storageId);
    ReflectionHelpers.setField(info, "mFreeSpace", root.getUsableSpace());
    ReflectionHelpers.setField(info, "mMaxCapacity", root.getUsableSpace() + used);
    ReflectionHelpers.setField(info, "mDescription", root.getName());
    return info;
  }

  /** parent 0: every object of the storage; 0xFFFFFFFF: the root's; format 0: any format. */
  @Implementation
  protected synchronized int[] getObjectHandles(int storageId, int format, int parent) {
    if (root == null || storageId != STORAGE_ID)
      return null;
    List<Integer> found = new ArrayList<>();
    for (Map.Entry<Integer, File> e : objects.entrySet()) {
      int parentHandle = parentOf(e.getValue());
      boolean inParent = parent == 0 || parentHandle == parent || (parent == ROOT && parentHandle == 0);
      if (inParent && (format == 0 || format == formatOf(e.getValue())))
        found.add(e.getKey());
    }
    return found.stream().mapToInt(Integer::intValue).toArray();
  }

  @Implementation
  protected synchronized MtpObjectInfo getObjectInfo(int handle) {
    File f = objects.get(handle);
    if (f == null)
      return null;
    BasicFileAttributes attrs;
    try {
      attrs = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
    } catch (IOException e) {
      return null;
    }
    int format = formatOf(f);
    MtpObjectInfo.Builder b = new MtpObjectInfo.Builder()
        .setObjectHandle(handle)
        .setStorageId(STORAGE_ID)
        .setParent(parentOf(f))
        .setName(f.getName())
        .setFormat(format)
        .setCompressedSize(f.isFile() ? f.length() : 0)
        .setDateCreated(attrs.creationTime().toMillis())
        .setDateModified(attrs.lastModifiedTime().toMillis());
    if (f.isDirectory())
      b.setAssociationType(MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER);
    // Pixel and thumbnail fields come from ImageIO reading the file here, so only formats it can
    // read get them; a real camera reports its own values.
    int[] size = pixelSize(f);
    if (size != null)
      b.setImagePixWidth(size[0]).setImagePixHeight(size[1]).setThumbFormat(format)
          .setThumbCompressedSize(f.length());
    return b.build();
  }

  /** A photo's thumbnail is its own bytes; other objects have none. */
  @Implementation
  protected synchronized byte[] getThumbnail(int handle) {
    File f = objects.get(handle);
    if (f == null || pixelSize(f) == null)
      return null;
    try {
      return Files.readAllBytes(f.toPath());
    } catch (IOException e) {
      return null;
    }
  }

  @Implementation
  protected synchronized boolean importFile(int handle, String destPath) {
    File f = objects.get(handle);
    if (f == null || !f.isFile())
      return false;
    try {
      Files.copy(f.toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  @Implementation
  protected synchronized boolean deleteObject(int handle) {
    File f = objects.get(handle);
    if (f == null || !f.delete())
      return false;
    objects.remove(handle);
    handles.remove(f);
    return true;
  }

  /** the folder's handle, 0 at the root */
  private int parentOf(File f) {
    return handles.getOrDefault(f.getParentFile(), 0);
  }

  private static int formatOf(File f) {
    if (f.isDirectory())
      return MtpConstants.FORMAT_ASSOCIATION;
    String name = f.getName().toLowerCase(Locale.ROOT);
    String ext = name.substring(name.lastIndexOf('.') + 1);
    switch (ext) {
      case "jpg":
      case "jpeg":
        return MtpConstants.FORMAT_EXIF_JPEG;
      case "png":
        return MtpConstants.FORMAT_PNG;
      case "gif":
        return MtpConstants.FORMAT_GIF;
      case "bmp":
        return MtpConstants.FORMAT_BMP;
      case "tif":
      case "tiff":
        return MtpConstants.FORMAT_TIFF;
      case "dng":
        return MtpConstants.FORMAT_DNG;
      case "mp4":
        return MtpConstants.FORMAT_MP4_CONTAINER;
      case "3gp":
        return MtpConstants.FORMAT_3GP_CONTAINER;
      case "avi":
        return MtpConstants.FORMAT_AVI;
      case "txt":
        return MtpConstants.FORMAT_TEXT;
      default:
        return MtpConstants.FORMAT_UNDEFINED;
    }
  }

  /** width and height of an image file, or null when it is none */
  private static int[] pixelSize(File f) {
    if (!f.isFile())
      return null;
    try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
      java.util.Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
      if (readers == null || !readers.hasNext())
        return null;
      ImageReader reader = readers.next();
      try {
        reader.setInput(in);
        return new int[] {reader.getWidth(0), reader.getHeight(0)};
      } finally {
        reader.dispose();
      }
    } catch (IOException e) {
      return null;
    }
  }
}
