/*
 * Looks up its view when constructed, so it must be built after the activity's layout is set. show
 * also resets the action bar to the empty menu and shows the bar without animation.
 */
package com.amazon.photos.importer.view;

import android.view.View;

import com.amazon.photos.importer.AppContext;
import com.amazon.photos.importer.R;

/**
 * The "nothing connected" screen shown while no camera is open.
 */
public class NothingConnectedMsg {
  private final AppContext app = AppContext.app;
  private final View view = app.activity.findViewById(R.id.nothingConnected);

  public void show() {
    view.setVisibility(View.VISIBLE);
    // with no camera there is nothing to act on
    app.view.actionBar.updateMenu(ViewManager.ViewMode.EMPTY);
    app.view.actionBar.show(false);
  }

  public void hide() {
    view.setVisibility(View.GONE);
  }
}
