/*
 * The start: does Android's part under Robolectric and no more. It plugs in the stand-in camera
 * (the folder named by -Dcamera), launches MainActivity with the USB attach intent (without a
 * camera: plainly), creates the services the app asks Android to start, runs the main looper until
 * the app is idle, and prints what the screen shows.
 */
package camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.amazon.photos.importer.AppContext;
import com.amazon.photos.importer.MainActivity;
import com.amazon.photos.importer.image.BitmapLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
  /** running services by class name */
  private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  private static int startId;
  /** the launched activity's controller, as Android would recreate or reconfigure it */
  public static ActivityController<MainActivity> controller;

  @Test
  public void start() {
    String camera = System.getProperty("camera");
    MainActivity activity = launch(camera == null ? null : plug(new File(camera)));
    System.out.println(screen(activity));
  }

  /** A UsbDevice for the camera folder, plugged in with permission. */
  public static UsbDevice plug(File folder) {
    // Every call on this serial reader returns null, where a real device's reader gives its serial
    // number.
    IUsbSerialReader serial = (IUsbSerialReader) Proxy.newProxyInstance(AppHost.class.getClassLoader(),
        new Class<?>[] {IUsbSerialReader.class}, (proxy, method, args) -> null);
    // The IDs and classes are fixed and there are no configurations, whatever folder the device
    // stands for; only the name, the folder's absolute path, sets devices apart, and
    // ShadowMtpDevice opens that path.
    UsbDevice device = new UsbDevice.Builder(folder.getAbsolutePath(), 0x1234, 0x5678, 6, 1, 1,
        "Stand-in", folder.getName(), "1.0", new UsbConfiguration[0], null,
        false, false, false, false, false).build(serial);
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
        .addOrUpdateUsbDevice(device, true);
    return device;
  }

  /** Starts the app as a new process would, with the attach intent when a camera is given. */
  public static MainActivity launch(UsbDevice device) {
    // Clearing AppContext.app and the service table stands in for the new process Android would
    // start for the app.
    AppContext.app = null;
    services.clear();
    Intent intent = device == null ? new Intent(Intent.ACTION_MAIN)
        : new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
    intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    MainActivity activity = controller.get();
    runUntilIdle();
    return activity;
  }

  /** Sends the USB detach of that device, as Android does when it is unplugged. */
  public static void unplug(UsbDevice device) {
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).removeUsbDevice(device);
    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    runUntilIdle();
  }

  /**
   * Runs the main looper, creating and starting the services the app asks for and destroying those
   * that stop themselves, until no message, background task or bitmap load is left.
   */
  public static void runUntilIdle() {
    int quiet = 0;
    while (quiet < 10) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      boolean busy = startServices() | busy(AsyncTask.THREAD_POOL_EXECUTOR)
          | busy(ReflectionHelpers.getStaticField(BitmapLoader.class, "thumbExecutor"))
          | busy(ReflectionHelpers.getStaticField(BitmapLoader.class, "fullExecutor"));
      quiet = busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private static boolean busy(Object executor) {
    ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
    return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
  }

  @SuppressWarnings("unchecked")
  private static boolean startServices() {
    boolean changed = false;
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      ServiceController<? extends Service> service = services.get(name);
      if (service == null) {
        try {
          service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
        services.put(name, service);
      }
      service.withIntent(intent).startCommand(0, ++startId);
      changed = true;
    }
    for (ServiceController<? extends Service> service : services.values().toArray(new ServiceController[0])) {
      if (shadowOf(service.get()).isStoppedBySelf()) {
        services.remove(service.get().getClass().getName());
        service.destroy();
        changed = true;
      }
    }
    return changed;
  }

  /** What the screen shows: bars, labels, grid items, then an open dialog and the last toast. */
  public static String screen(MainActivity activity) {
    StringBuilder out = new StringBuilder();
    describe(activity.getWindow().getDecorView(), out);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      out.append("dialog:\n");
      describe(dialog.getWindow().getDecorView(), out);
    }
    if (ShadowToast.getTextOfLatestToast() != null)
      out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
    return out.toString();
  }

  private static void describe(View view, StringBuilder out) {
    if (!view.isShown())
      return;
    if (view instanceof Toolbar) {
      Toolbar bar = (Toolbar) view;
      out.append("bar: ").append(bar.getTitle()).append(" | ").append(bar.getSubtitle()).append('\n');
    } else if (view instanceof TextView) {
      out.append("label: ").append(((TextView) view).getText()).append('\n');
    } else if (view.getParent() instanceof GridView) {
      out.append("item: ").append(view.getContentDescription()).append('\n');
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      if (view instanceof GridView)
        out.append("grid: ").append(((GridView) view).getCount()).append(" items\n");
      for (int i = 0; i < group.getChildCount(); i++)
        describe(group.getChildAt(i), out);
    }
  }
}
