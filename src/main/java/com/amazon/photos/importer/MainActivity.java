/*
 * Hosts the importer screen and bridges Android callbacks to the shared event bus. onCreate must
 * run first: it sets up the shared AppContext, which the other methods read through the app field,
 * then registers this activity as a bus subscriber. Lifecycle and configuration callbacks are
 * re-posted as bus events. Menu actions adjust the shared selection in app.assets or open dialogs,
 * and a ProcessFiles event from the bus starts an ImportTask. onDestroy unregisters from the bus
 * and drops the view references while keeping the AppContext for the next activity.
 */
package com.amazon.photos.importer;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.amazon.photos.importer.model.Event;
import com.amazon.photos.importer.util.L;
import com.amazon.photos.importer.view.dialog.ConfirmDeleteDialog;
import com.amazon.photos.importer.view.dialog.ImportDialog;
import com.amazon.photos.importer.view.dialog.ProgressDialog;
import com.squareup.otto.Subscribe;

public class MainActivity extends FragmentActivity {

  private final L.Tag tag = L.tag(getClass());

  AppContext app;
  /** The configuration last seen: the resources already hold a new one when it arrives. */
  private Configuration config;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    L.debug(tag, "onCreate");
    super.onCreate(savedInstanceState);
    // theme resource id outside this app's own resources
    setTheme(268894272);
    setContentView(R.layout.main);
    config = new Configuration(getResources().getConfiguration());
    // AppContext.init reuses any existing context and rebuilds its views for this activity, so app
    // must be assigned before the bus is used on the next two lines.
    app = AppContext.init(this);
    app.bus.register(this);
    app.bus.post(new Event.ActivityCreate());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = true;
    switch (item.getItemId()) {
      case R.id.action_import:
        triggerImport();
        break;
      case R.id.action_delete:
        triggerDelete();
        break;
      case R.id.action_select_all:
        triggerToggleSelectAll();
        break;
      case R.id.action_import_all:
        triggerImportAll();
        break;
      case R.id.action_select:
        triggerCab();
        break;
      case R.id.action_info_hide:
      case R.id.action_info_show:
        triggerToggleInfo();
        break;
      default:
        // Ids not listed here go to the framework, and its answer decides whether the item counts
        // as consumed.
        consumed = super.onOptionsItemSelected(item);
        break;
    }
    return consumed;
  }

  @Override
  public void onBackPressed() {
    // The view manager gets the first chance at back; default back handling runs only when
    // backPress returns false.
    if (!app.view.backPress()) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onNewIntent(Intent i) {
    L.debug(tag, "onNewIntent");
    super.onNewIntent(i);
    // app.activity was set to this activity by AppContext.init, so this updates the intent that
    // later getIntent calls on it return.
    app.activity.setIntent(i);
  }

  ///////////////////////////////////////////////////////////////////////////
  //      Lifecycle Methods
  @Override
  protected void onStart() {
    L.debug(tag, "onStart");
    super.onStart();
    app.bus.post(new Event.ActivityStart());
  }

  @Override
  protected void onResume() {
    L.debug(tag, "onResume");
    super.onResume();
    // The volatile flag is set before the resume event is posted, so subscribers reading it during
    // that event already see true.
    app.foreground = true;
    app.bus.post(new Event.ActivityResume());
  }

  ///////////////////////////////////////////////////////////////////////////
  //     Actionable methods

  void triggerImport() {
    if (app.view.inSingleMode()) {
      // In single-item mode the item on screen has its selection toggled, so it is included in the
      // count checked next.
      app.assets.toggleSelected(app.view.getCurrentFullItem());
    }

    if (app.assets.selectedCount() > 0) {
      DialogFragment dialog = new ImportDialog();
      dialog.show(getFragmentManager(), "import");
    } else {
      // With zero items selected no dialog opens; the user only sees a toast.
      Toast.makeText(this, R.string.CloudDrive_PhotoImporter_import_no_assets_selected, Toast.LENGTH_SHORT).show();
    }
  }

  void triggerImportAll() {
    // Select-all is toggled first, so the import path's count check sees the new selection.
    app.assets.toggleSelectAll();
    triggerImport();
  }

  @Subscribe
  public void onImportRequested(Event.ProcessFiles e) {
    L.info(tag, "Starting import");
    // ImportTask reads the selected handles in its constructor, so the selection at this moment is
    // what gets processed.
    ImportTask t = new ImportTask(e, this);
    t.execute();
  }

  void triggerToggleSelectAll() {
    app.assets.toggleSelectAll();
  }

  void triggerDelete() {
    if (app.view.inSingleMode()) {
      app.assets.toggleSelected(app.view.getCurrentFullItem());
    }
    DialogFragment dialog = new ConfirmDeleteDialog();
    dialog.show(getFragmentManager(), "delete");
  }

  void triggerCab() {
    app.view.enterSelectMode(false);
  }

  void triggerToggleInfo() {
    app.view.toggleInfo();
  }

  @Override
  protected void onPause() {
    L.debug(tag, "onPause");
    // Cleared before the pause event and before super.onPause, the reverse of the order in
    // onResume.
    app.foreground = false;
    app.bus.post(new Event.ActivityPause());
    super.onPause();
  }

  @Override
  protected void onStop() {
    L.debug(tag, "onStop");
    super.onStop();
    app.bus.post(new Event.ActivityStop());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    L.debug(tag, "onDestroy");
    app.bus.unregister(this);
    // destroyActivity clears the view and activity references, so nothing may use app.view after
    // this line.
    app.destroyActivity();
  }

  ///////////////////////////////////////////////////////////////////////////
  // Memory and Config events

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // The resources already hold newConfig here, so the old configuration is the copy kept from
    // onCreate or the last change.
    Configuration oldConfig = config;
    // A copy is stored so the saved value stays fixed and serves as the old configuration on the
    // next change.
    config = new Configuration(newConfig);
    super.onConfigurationChanged(newConfig);
    app.bus.post(new Event.ConfigChange(newConfig, oldConfig));
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    L.debug(tag, "Trim Memory request to %s", level);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Dialog Access

  public ProgressDialog createProgressDialog(String title, String message) {
    ProgressDialog d = new ProgressDialog(title, message);
    d.show(getFragmentManager(), "progress");
    // Made non-cancelable right after showing, so the user cannot dismiss the progress dialog with
    // back or an outside tap.
    d.setCancelable(false);
    return d;
  }
}
