/*
 * Keeps two toolbars, and only the one picked by cabMode is in use: the contextual bar while
 * selecting, otherwise the header bar. Both share one visible flag, so when the mode switches, the
 * new bar takes the same shown or hidden state. Subtitles read counts from Assets and the model
 * name from Device.
 */
package com.amazon.photos.importer.view;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import com.amazon.photos.importer.AppContext;
import com.amazon.photos.importer.R;
import com.amazon.photos.importer.view.anim.VisibilityAnimator;

/**
 * Drives the header bar (hab) and the contextual bar of select mode (cab). Their menu items go to
 * MainActivity.onOptionsItemSelected.
 */
public class ActionBar {
  private final AppContext app = AppContext.app;
  public final Toolbar cab;
  private final Toolbar hab;
  private final VisibilityAnimator cabAnim;
  private final VisibilityAnimator habAnim;
  private boolean cabMode;
  /** Whether the bar is shown, or being shown; an animated hide takes effect at once here. */
  private boolean visible = true;

  public ActionBar() {
    cab = (Toolbar) app.activity.findViewById(R.id.cab);
    hab = (Toolbar) app.activity.findViewById(R.id.hab);
    cab.setTitle(R.string.CloudDrive_PhotoImporter_cab_title);
    hab.setTitle(R.string.CloudDrive_PhotoImporter_app_name);
    Toolbar.OnMenuItemClickListener listener = new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return app.activity.onOptionsItemSelected(item);
      }
    };
    cab.setOnMenuItemClickListener(listener);
    hab.setOnMenuItemClickListener(listener);
    cabAnim = new VisibilityAnimator(app.activity, cab, R.anim.slide_in_down, R.anim.slide_out_up);
    habAnim = new VisibilityAnimator(app.activity, hab, R.anim.slide_in_down, R.anim.slide_out_up);
  }

  public void startCab() {
    cabMode = true;
    // The hab is hidden at once with no animation, and the cab appears only if the bar is
    // currently meant to be visible.
    hab.setVisibility(View.GONE);
    cab.setVisibility(visible ? View.VISIBLE : View.GONE);
    // The count is set right away, so the cab never shows a stale count.
    updateSelectCount();
  }

  public void stopCab() {
    cabMode = false;
    cab.setVisibility(View.GONE);
    hab.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public boolean inCabMode() {
    return cabMode;
  }

  private Toolbar bar() {
    return cabMode ? cab : hab;
  }

  /** Puts the menu of that mode on the bar in use. */
  public void updateMenu(ViewManager.ViewMode mode) {
    int menu;
    switch (mode) {
      case GRID:
        menu = R.menu.main_action_menu;
        break;
      case SINGLE:
        menu = R.menu.single_action_menu;
        break;
      case SELECT:
        menu = R.menu.cab_action_menu;
        break;
      default:
        menu = R.menu.empty_action_menu;
    }
    // The menu goes on the bar of the current mode, so call this after startCab or stopCab. The
    // clear comes first because inflateMenu adds to the existing items.
    Toolbar bar = bar();
    bar.getMenu().clear();
    bar.inflateMenu(menu);
    if (mode == ViewManager.ViewMode.SINGLE) {
      // Only one of the show-info and hide-info items is visible, chosen from
      // PreviewPager.showInfo; the pager must therefore exist before single mode builds its menu.
      boolean showInfo = app.view.previewPager.showInfo;
      Menu m = bar.getMenu();
      m.findItem(R.id.action_info_show).setVisible(!showInfo);
      m.findItem(R.id.action_info_hide).setVisible(showInfo);
    }
  }

  public void show(boolean animate) {
    visible = true;
    // The animation uses the animator of the bar in use; without animation the bar just becomes
    // visible.
    if (animate)
      (cabMode ? cabAnim : habAnim).show();
    else
      bar().setVisibility(View.VISIBLE);
  }

  public void hide() {
    // hide always animates, and visible turns false before the animation ends.
    visible = false;
    (cabMode ? cabAnim : habAnim).hide();
  }

  public boolean visible() {
    return visible;
  }

  public void updateGridSubtitle() {
    // The arguments are the camera model and the item count, which read as "camera · 4 items" in
    // the tests.
    setHabSubtitle(app.activity.getString(R.string.CloudDrive_PhotoImporter_hab_subtitle,
        app.device.getModel(), app.assets.size()));
  }

  public void setHabSubtitle(String subtitle) {
    hab.setSubtitle(subtitle);
  }

  public void setCabSubtitle(String subtitle) {
    cab.setSubtitle(subtitle);
  }

  public void updateSelectCount() {
    setCabSubtitle(app.activity.getString(R.string.CloudDrive_PhotoImporter_cab_subtitle,
        app.assets.selectedCount()));
  }

  /** The preview's "n of N", pos counting from 0. */
  public void updateSubtitle(int pos) {
    // pos 2 with 4 items reads "3 of 4".
    setHabSubtitle(app.activity.getString(R.string.CloudDrive_PhotoImporter_single_subtitle,
        pos + 1, app.assets.size()));
  }
}
