/*
 * Pairs an MTP object handle with the info read when the object was found. equals and hashCode use
 * only the int value and ignore the info, which may be stale. toString gives the bare number that
 * log messages print.
 */
package com.amazon.photos.importer.model;

import android.mtp.MtpObjectInfo;

/**
 * An object on the camera: its MTP handle and the info read when it was found. Handles are equal
 * when their values are.
 */
public final class MtpHandle {
  public final int value;
  public final MtpObjectInfo info;

  private MtpHandle(int value, MtpObjectInfo info) {
    this.value = value;
    this.info = info;
  }

  public static MtpHandle create(int handle, MtpObjectInfo info) {
    return new MtpHandle(handle, info);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MtpHandle && ((MtpHandle) o).value == value;
  }

  @Override
  public int hashCode() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
