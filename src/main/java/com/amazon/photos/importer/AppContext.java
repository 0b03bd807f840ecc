package com.amazon.photos.importer;

import android.os.Handler;
import android.os.Looper;

import com.amazon.photos.importer.model.Assets;
import com.amazon.photos.importer.model.Device;
import com.amazon.photos.importer.util.L;
import com.amazon.photos.importer.util.MetricMonitor;
import com.amazon.photos.importer.view.ProgressMonitor;
import com.amazon.photos.importer.view.ViewManager;
import com.squareup.otto.Bus;

/**
 * Provides a single "global" reference to be shared across the app.
 */
public final class AppContext {

  /**
   * Set once by init and never cleared in this class. busRegister and busPostToMain read it
   * without a null check, so init must have run first.
   */
  public static AppContext app;

  private static final L.Tag tag = L.tag(AppContext.class);

  public MainActivity activity;
  public MetricMonitor metrics;
  public volatile boolean foreground = false;

  public ViewManager view;
  public final Bus bus = new Bus();
  public final Device device = new Device(this);
  public final Assets assets = new Assets(this);
  public final ProgressMonitor progressMonitor = new ProgressMonitor(this);

  /* pointer to main thread for posting events */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private AppContext() {
  }

  private void initActivity(MainActivity a) {
    this.activity = a;
    // Metrics outlive a recreated activity. Only the activity and view are replaced on each init.
    if (metrics == null) metrics = new MetricMonitor(this);
    view = new ViewManager();
    view.init();
  }

  /**
   * Retrieve an initialized App Context object (based on the active MainActivity)
   */
  public static synchronized AppContext init(MainActivity a) {
    if (app != null) {
      L.debug(tag, "AppContext already exists. Reinitialize views.");
    } else {
      app = new AppContext();
    }
    // Runs for both a new and an existing context, so a recreated activity always gets a fresh
    // ViewManager.
    app.initActivity(a);
    return app;
  }

  /**
   * Register on the event bus
   */
  public static AppContext busRegister(Object obj) {
    app.bus.register(obj);
    return app;
  }

  /**
   * Send an event on the event bus on the main thread.
   * If called from another thread, the post is handed to the main looper.
   */
  public void busPostToMain(final Object event) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      app.bus.post(event); // already on main, just send it
    } else {
      // The handler is bound to the main looper, so the post runs on the main thread even when
      // this method is called from a worker thread.
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          app.bus.post(event);
        }
      });
    }
  }

  /**
   * Remove any raw view component references
   * Keep the AppContext objs around for follow on (unless
   * the whole app is being shutdown)
   */
  public synchronized void destroyActivity() {
    // Requires a prior initActivity; a second call before the next init would find view null.
    view.destroyView();
    view = null;
    activity = null;
  }

}
