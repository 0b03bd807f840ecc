/*
 * Adapter for the gridview found in the current activity, binding each position in app.assets to a
 * SelectableThumb and asking its BitmapLoader for thumbnails. Taps, long taps and the ENTER key
 * all route to handleThumbTap or handleLongTap. These either toggle selection in app.assets or
 * open the single-item view at the cell's position. selectedThumb tracks the focused cell so key
 * presses know their target.
 */
package com.amazon.photos.importer.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.amazon.photos.importer.AppContext;
import com.amazon.photos.importer.R;
import com.amazon.photos.importer.image.BitmapLoader;
import com.amazon.photos.importer.model.MtpHandle;
import com.amazon.photos.importer.util.L;
import com.amazon.photos.importer.view.anim.VisibilityAnimator;

/**
 * Grid view holding a list of devices images and videos.
 * Responsible for calling BitmapLoader to get thumbnails as needed.
 */
public class ThumbnailGrid extends BaseAdapter {
  /**
   * The cell under keyboard focus, which is not the same as asset selection. It is null when
   * nothing is focused.
   */
  private SelectableThumb selectedThumb;
  private final L.Tag tag = L.tag(getClass());
  public final GridView grid;
  /**
   * Zero until the first getView that needs an image, which caches the grid's column width.
   */
  public int thumbSize;

  private final AppContext app;
  private final Context context;
  private final VisibilityAnimator anim;
  public final BitmapLoader loader;

  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      handleThumbTap((SelectableThumb) v);
    }
  };

  /**
   * Outside select mode a long tap enters it and toggles this thumb. Inside it acts as a tap.
   * Returning true consumes the event.
   */
  private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View v) {
      SelectableThumb thumb = (SelectableThumb) v;
      if (!app.view.inSelectMode())
        handleLongTap(thumb);
      else
        handleThumbTap(thumb);
      return true;
    }
  };

  /**
   * Reads AppContext.app and its activity, so the activity layout containing gridview must already
   * exist.
   */
  public ThumbnailGrid() {
    thumbSize = 0;
    selectedThumb = null;
    app = AppContext.app;
    context = app.activity;
    grid = (GridView) app.activity.findViewById(R.id.gridview);
    anim = new VisibilityAnimator(context, grid, R.anim.fade_in, R.anim.fade_out);
    loader = new BitmapLoader(this);

    grid.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Only a non-cancelled ENTER key-down with a focused cell is consumed. Every other key
        // returns false and passes through.
        if (selectedThumb != null && keyCode == KeyEvent.KEYCODE_ENTER &&
            event.getAction() == KeyEvent.ACTION_DOWN && !event.isCanceled()) {
          // ALT+ENTER acts as a long tap
          if (event.isAltPressed())
            handleLongTap(selectedThumb);
          else
            handleThumbTap(selectedThumb);
          consumed = true;
        }
        return consumed;
      }
    });

    grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        selectedThumb = (SelectableThumb) v;
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        selectedThumb = null;
      }
    });
  }

  /**
   * Selection is toggled rather than set, so ALT+ENTER on an already selected cell deselects it.
   */
  private void handleLongTap(SelectableThumb thumb) {
    app.view.enterSelectMode(true);
    boolean nowSelected = app.assets.toggleSelected(thumb.handle);
    thumb.showSelected(nowSelected);
  }

  private void handleThumbTap(SelectableThumb thumb) {
    if (app.view.inSelectMode()) {
      boolean nowSelected = app.assets.toggleSelected(thumb.handle);
      thumb.showSelected(nowSelected);
      L.debug(tag, "Tapped item %s, selected: %s", thumb.handle, app.assets.selected(thumb.handle));
      // Example: one selected item is tapped, so nowSelected is false and the count is 0, and
      // select mode exits.
      if (!nowSelected && app.assets.selectedCount() == 0)
        app.view.exitSelectMode();
    }
    else {
      L.debug(tag, "Zoom pos %s for %s", thumb.pos, thumb.handle);
      app.view.enterSingleMode(thumb.pos);
    }
  }

  @Override
  public int getCount() {
    return app.assets.size();
  }

  /**
   * No item objects or ids are used; cells look up handles by position.
   */
  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final MtpHandle handle = app.assets.handleAtPos(position);
    SelectableThumb view;
    boolean requestImg = true;
    if (convertView == null) {
      view = new SelectableThumb(context);
      view.setOnClickListener(clickListener);
      view.setOnLongClickListener(longClickListener);
    } else {
      view = (SelectableThumb) convertView;
      // remove image when recycling view only if next view is for a different object
      if (handle.equals(view.handle))
        requestImg = false;
    }
    view.handle = handle;
    view.pos = position;
    view.showSelected(app.assets.selected(handle));
    view.setContentDescription(handle.info.getName());
    L.verbose(tag, "GetView: pos %s needs img: %s for obj %s", position, requestImg, view.hashCode());

    if (!requestImg)
        return view;

    // Asynchronously update the actual image from cache/bitmap queue
    if (thumbSize == 0)
      thumbSize = grid.getColumnWidth();
    // The placeholder covers the cell until loadThumb delivers the bitmap through setImageBitmap.
    view.showPlaceholder();
    loader.loadThumb(view, handle, thumbSize);
    return view;
  }

  public void show(boolean animate) {
    app.view.actionBar.show(false);
    if (animate)
      anim.show();
    else
      grid.setVisibility(View.VISIBLE);
    // The subtitle is refreshed after the action bar is shown.
    app.view.actionBar.updateGridSubtitle();
  }

  public void hide() {
    grid.setVisibility(View.GONE);
  }
}
