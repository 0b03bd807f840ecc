/*
 * Keeps the found handles in display order and a set of the selected ones; a new camera or a
 * disconnect empties both. Every selection change is posted on the app bus as a SelectionChange
 * event. Object info, thumbnails and file copies are all read through the MtpDevice given to
 * setMtpDevice, so that call must come before any of those reads. Local copies live in an mtp
 * folder under the activity's cache directory.
 */
package com.amazon.photos.importer.model;

import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;

import com.amazon.photos.importer.AppContext;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The camera's photos and videos in display order, and which of them are selected.
 */
public final class Assets {
  private final AppContext app;
  public MtpDevice device;
  private final List<MtpHandle> handles = new ArrayList<MtpHandle>();
  /**
   * A HashSet works here because MtpHandle equality rests only on the handle value, so a handle
   * rebuilt with fresh info still matches.
   */
  private final Set<MtpHandle> selected = new HashSet<MtpHandle>();

  public Assets(AppContext app) {
    this.app = app;
    app.bus.register(this);
  }

  /** Binds to a camera and starts empty, local copies of another camera's files included. */
  public void setMtpDevice(MtpDevice device) {
    this.device = device;
    handles.clear();
    selected.clear();
    // Copies are named by handle value, and those values belong to the previous camera, so they
    // are deleted rather than reused.
    File[] copies = copyDir().listFiles();
    if (copies != null)
      for (File f : copies)
        f.delete();
  }

  public void add(MtpHandle handle) {
    handles.add(handle);
  }

  public void reverseOrder() {
    Collections.reverse(handles);
  }

  public int size() {
    return handles.size();
  }

  public MtpHandle handleAtPos(int pos) {
    // Throws IndexOutOfBoundsException for a position outside 0..size()-1.
    return handles.get(pos);
  }

  /** The object's info as the camera has it now; null when it is gone. */
  public MtpObjectInfo info(MtpHandle handle) {
    return device.getObjectInfo(handle.value);
  }

  public byte[] getThumbnail(MtpHandle handle) {
    return device.getThumbnail(handle.value);
  }

  /** A local copy of the object, fetched from the camera once; null when that fails. */
  public synchronized File getFile(MtpHandle handle) {
    // The handle-value prefix keeps two objects with the same name in different folders from
    // sharing a copy, e.g. 17-IMG_0001.JPG and 42-IMG_0001.JPG.
    File file = new File(copyDir(), handle.value + "-" + handle.info.getName());
    // An existing copy is reused without asking the camera again, and a failed import deletes any
    // partial file it left. The method is synchronized, so two threads never import into the same
    // path at once.
    if (!file.exists() && !device.importFile(handle.value, file.getPath())) {
      file.delete();
      return null;
    }
    return file;
  }

  private File copyDir() {
    // mkdirs runs on every call, so the folder is recreated if the cache was cleared in the
    // meantime.
    File dir = new File(app.activity.getCacheDir(), "mtp");
    dir.mkdirs();
    return dir;
  }

  public boolean selected(MtpHandle handle) {
    return selected.contains(handle);
  }

  /** Returns whether the item is selected now. */
  public boolean toggleSelected(MtpHandle handle) {
    // Set.add returns false when the handle was already present, and that is the case that
    // deselects it.
    boolean nowSelected = selected.add(handle);
    if (!nowSelected)
      selected.remove(handle);
    // false: only the tapped thumb needs a redraw.
    app.bus.post(new Event.SelectionChange(false));
    return nowSelected;
  }

  /** With everything selected, selects nothing; else everything. */
  public void toggleSelectAll() {
    // Only the counts are compared; with no items, 0 equals 0 and the selection is simply cleared.
    if (selected.size() == handles.size())
      selected.clear();
    else
      selected.addAll(handles);
    app.bus.post(new Event.SelectionChange(true));
  }

  public void selectNone() {
    selected.clear();
    app.bus.post(new Event.SelectionChange(true));
  }

  public int selectedCount() {
    return selected.size();
  }

  public long selectedFileSize() {
    // Sums in a long the size recorded when each handle was found, each masked as unsigned 32
    // bits, so many large files cannot overflow the total.
    long size = 0;
    for (MtpHandle h : selected)
      size += h.info.getCompressedSize() & 0xFFFFFFFFL;
    return size;
  }

  /** The selected items, in display order. */
  public List<MtpHandle> getSelectedHandles() {
    // Walks the display list rather than the set, since the HashSet has no useful order.
    List<MtpHandle> list = new ArrayList<MtpHandle>();
    for (MtpHandle h : handles)
      if (selected.contains(h))
        list.add(h);
    return list;
  }

  public void removeHandles(Collection<MtpHandle> removed) {
    handles.removeAll(removed);
    selected.removeAll(removed);
  }

  @Subscribe
  public void disconnected(Event.DeviceDisconnected e) {
    handles.clear();
    selected.clear();
  }
}
