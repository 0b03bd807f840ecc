package com.amazon.photos.importer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import com.amazon.photos.importer.model.Event;
import com.amazon.photos.importer.util.L;
import com.amazon.photos.importer.view.ProgressMonitor;
import com.squareup.otto.Subscribe;

import org.jetbrains.annotations.Nullable;

/**
 * A background processing service that remains active
 * when a valid camera is connected.
 *
 * The purpose of this service is to monitor for device change
 * events, while also keeping the importer in a background status
 * so the app isn't killed.
 */
public class DeviceService extends Service {
  private final L.Tag tag = L.tag(getClass());
  /**
   * Read at construction, so AppContext.init must already have run or the bus register below
   * fails.
   */
  private AppContext app = AppContext.app;

  /**
   * Create service, register for bus
   */
  public DeviceService() {
    super();
    app.bus.register(this);
  }

  /**
   * The service is created once and is used to monitor
   * the state that the application is alive (regardless
   * of the Activity status -- active, suspended etc).
   */
  @Override
  public void onCreate() {
    L.info(tag, "Device Service Created");
    // Foreground status keeps the process alive while the importer works in the background.
    startForeground(ProgressMonitor.NOTIFICATION_ID, app.progressMonitor.createNotification(this));
  }

  /**
   * Registers the detach listener and starts scanning the device.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    L.info(tag, "Starting Device Service");
    // register the detach listener
    IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
    // Unregistered in onDestroy. Each start command also launches a new ScannerTask.
    registerReceiver(intentReceiver, filter);
    ScannerTask task = new ScannerTask();
    task.execute();
    // If the system kills the service, it is not recreated until something starts it again.
    return START_NOT_STICKY; // do not re-instantiate the service.
  }

  /**
   * There is no provided Service binding.
   */
  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Terminate the background service.
   */
  @Override
  public void onDestroy() {
    // The receiver and bus subscription are released here, so no detach event reaches a destroyed
    // service.
    stopForeground(true);
    super.onDestroy();
    unregisterReceiver(intentReceiver);
    app.bus.unregister(this);
    L.info(tag, "Device Service Destroyed");
  }

  ///////////////////////////////////////////////////////////////////////////
  // Service Event (Bus) Handlers

  /**
   * When the device is disconnected, stop the service.
   */
  @Subscribe
  public void disconnected(Event.DeviceDisconnected e) {
    L.info(tag, "Disconnected, stop service");
    // Leads to onDestroy, which unregisters the receiver and the bus subscription.
    stopSelf();
  }

  ///////////////////////////////////////////////////////////////////////////
  /**
   * Listen to usb disconnect event.
   */
  private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      L.debug(tag, "USB Device receiver: %s", intent.getAction());
      String action = intent.getAction();
      if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Only the detach of the open camera counts.
        if (device != null && app.device.isConnected()
            && device.getDeviceName().equals(app.device.mtp.getDeviceName())) {
          app.bus.post(new Event.DeviceDisconnected());
        }
      } else {
        // The filter only matches detach, so this branch only logs.
        L.warn(tag, "Received unexpected action: %s", action);
      }
    }
  };

}
