/*
 * Opens the USB camera named by the activity's attach intent and closes it when a
 * DeviceDisconnected event arrives. A successful open stores the MtpDevice, posts DeviceConnected
 * and starts DeviceService. A failed open closes the USB connection and shows a toast. The two
 * progress flags are volatile, so a write on one thread is seen by reads on another.
 */
package com.amazon.photos.importer.model;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpDevice;
import android.mtp.MtpDeviceInfo;
import android.widget.Toast;

import com.amazon.photos.importer.AppContext;
import com.amazon.photos.importer.DeviceService;
import com.amazon.photos.importer.R;
import com.amazon.photos.importer.util.L;
import com.squareup.otto.Subscribe;

/**
 * The connected camera. Opens it when the activity resumes with a USB attach intent, and closes it
 * when it is detached.
 */
public final class Device {
  private final L.Tag tag = L.tag(getClass());
  private final AppContext app;
  /** null while no camera is open */
  public MtpDevice mtp;
  public volatile boolean inScanProgress;
  public volatile boolean inProcessProgress;
  /** The attach intent already acted on, so that it does not reopen a detached camera. */
  private Intent handledIntent;

  public Device(AppContext app) {
    this.app = app;
    app.bus.register(this);
  }

  public boolean isConnected() {
    return mtp != null;
  }

  public String getModel() {
    // The field is read once into a local, so a disconnect that nulls mtp between the checks
    // cannot cause a null dereference; with no camera or no device info the result is "".
    MtpDevice device = mtp;
    MtpDeviceInfo info = device == null ? null : device.getDeviceInfo();
    return info == null ? "" : info.getModel();
  }

  @Subscribe
  public void onResume(Event.ActivityResume e) {
    Intent intent = app.activity.getIntent();
    // Returns early when a camera is already open, when this same intent object was handled before
    // (compared by identity), or when the intent is not a USB attach.
    if (mtp != null || intent == handledIntent
        || !UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))
      return;
    // The intent is marked as handled before the open is tried, so a failed open is not retried on
    // the next resume with the same intent.
    handledIntent = intent;
    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    if (usbDevice == null)
      return;

    UsbManager manager = (UsbManager) app.activity.getSystemService(Context.USB_SERVICE);
    UsbDeviceConnection connection = manager.openDevice(usbDevice);
    MtpDevice device = new MtpDevice(usbDevice);
    // When openDevice returns null, device.open is never called, and the same failure path is
    // taken.
    if (connection == null || !device.open(connection)) {
      L.warn(tag, "Could not open MTP device %s", usbDevice.getDeviceName());
      if (connection != null)
        connection.close();
      Toast.makeText(app.activity, R.string.CloudDrive_PhotoImporter_error_mtp_connect, Toast.LENGTH_LONG).show();
      return;
    }
    L.info(tag, "Opened MTP device %s", usbDevice.getDeviceName());
    // mtp is set before DeviceConnected is posted, so subscribers already see isConnected() return
    // true.
    mtp = device;
    app.bus.post(new Event.DeviceConnected());
    // the service scans the camera and keeps the app alive while it is connected
    app.activity.startService(new Intent(app.activity, DeviceService.class));
  }

  @Subscribe
  public void onDisconnected(Event.DeviceDisconnected e) {
    if (mtp != null) {
      // The device is closed and then nulled, so later isConnected() calls return false and a
      // second event does nothing.
      mtp.close();
      mtp = null;
    }
  }
}
