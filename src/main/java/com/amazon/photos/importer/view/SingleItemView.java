/*
 * Fragment showing one asset in the preview pager, identified by its list position pos, which is
 * saved and restored across recreation. onCreateView resolves the handle, inflates the preview
 * layout and wires taps. onViewCreated shows a placeholder and asks the grid's loader for a large
 * image, which arrives through the ImageHolder methods. The info panel follows the pager's
 * showInfo flag and the action bar; the first time it shows, infoTask loads the properties in the
 * background and fills the table. The fragment stays on the bus from onCreateView until
 * onDestroyView, unless it skips building a view.
 */
package com.amazon.photos.importer.view;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.amazon.photos.importer.AppContext;
import com.amazon.photos.importer.R;
import com.amazon.photos.importer.model.AssetInfo;
import com.amazon.photos.importer.model.Event;
import com.amazon.photos.importer.model.MtpHandle;
import com.amazon.photos.importer.util.L;
import com.amazon.photos.importer.view.anim.VisibilityAnimator;
import com.squareup.otto.Subscribe;

import java.util.Map;
import java.util.TreeMap;

/**
 * Fragment that shows image and video views
 */
public class SingleItemView extends Fragment implements ImageHolder {
  private static final L.Tag tag = L.tag(SingleItemView.class);
  private static final String handlePosKey = "handlePos";
  private AppContext app;
  private MtpHandle handle;
  private LayoutInflater inflater;
  // position at the list, needed to recreate fragments on rotation
  private int pos;
  private ViewGroup rootView;
  private ImageView img;
  private VideoPlayer videoPlayer;
  private ThumbnailGrid grid;
  private RelativeLayout infoPanel;
  private VisibilityAnimator infoAnim;
  /**
   * Set once infoTask is started, since an AsyncTask can be executed only once.
   */
  private boolean loadedInfo;
  private ImageView placeholder;
  private Drawable videoPlaceholder;
  private Drawable photoPlaceholder;

  /**
   * The framework recreates fragments through this no-argument constructor, so pos then comes from
   * savedInstanceState.
   */
  public SingleItemView() {
  }

  public SingleItemView(int pos) {
    this.pos = pos;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    // Registers on the bus. The skip path below and onDestroyView each unregister.
    app = AppContext.busRegister(this);
    grid = app.view.thumbGrid;
    if (savedInstanceState != null) {
      super.onCreateView(inflater, container, savedInstanceState);
      pos = savedInstanceState.getInt(handlePosKey);
    }

    // The list may have shrunk since the position was saved. With 3 assets, pos 3 is skipped and
    // no view is built, so handle and the views stay null and the fragment leaves the bus.
    if (pos > app.assets.size() - 1) {
      L.warn(tag, "Trying to create view for invalid asset, skip");
      app.bus.unregister(this);
      return null;
    }

    handle = app.assets.handleAtPos(pos);
    this.inflater = inflater;
    final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.preview_fragment, container, false);
    this.rootView = rootView;
    L.debug(tag, "Create zoom view for #%s", handle);
    img = (ImageView) rootView.findViewById(R.id.previewImage);

    infoPanel = (RelativeLayout) rootView.findViewById(R.id.info_panel);
    // The info panel gets its own Drawable, built from the mutated action-bar background's state,
    // rather than sharing that instance.
    final Drawable bgCopy = app.view.actionBar.cab.getBackground().mutate().getConstantState().newDrawable();
    infoPanel.setBackground(bgCopy);

    infoAnim = new VisibilityAnimator(app.activity, infoPanel, R.anim.slide_in_up, R.anim.slide_out_down);

    // Each tap flips the action bar. The Fullscreen event carries false when hiding and true when
    // showing. Every subscribed fragment then rechecks its info panel, so panels hide along with
    // the bar.
    img.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (app.view.actionBar.visible()) {
          app.view.actionBar.hide();
          app.bus.post(new Event.Fullscreen(false));
        }
        else {
          app.view.actionBar.show(true);
          app.bus.post(new Event.Fullscreen(true));
        }
      }
    });

    infoPanel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        app.view.toggleInfo();
      }
    });

    img.setContentDescription(handle.info.getName());
    // The play icon appears only for supported videos and starts playback inside this fragment's
    // root view.
    if (AssetInfo.isSupportedVideo(handle.info)) {
      final ImageView playIcon = (ImageView) rootView.findViewById(R.id.videoPlayIcon);
      playIcon.setVisibility(View.VISIBLE);
      playIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          videoPlayer = app.view.videoPlayer.play(handle, rootView, SingleItemView.this);
        }
      });
    }

    placeholder = (ImageView) rootView.findViewById(R.id.previewPlaceholder);
    Resources rootResources = rootView.getContext().getResources();
    videoPlaceholder = rootResources.getDrawable(R.drawable.placeholder_video_large);
    photoPlaceholder = rootResources.getDrawable(R.drawable.placeholder_photo_large);

    return rootView;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    L.debug(tag, "On view created for %s", handle);
    super.onViewCreated(view, savedInstanceState);

    // The image is requested at the longer screen side in pixels. For example, 640dp by 360dp at
    // density 2.0 gives 1280.
    final float scale = app.activity.getResources().getDisplayMetrics().density;
    final Configuration conf = app.activity.getResources().getConfiguration();
    int size = (int) (Math.max(conf.screenWidthDp, conf.screenHeightDp) * scale);
    // The placeholder goes up first, and setImageBitmap hides it once the loader delivers.
    this.showPlaceholder();
    grid.loader.loadLarge(this, handle, size);
    // The first layout shows or hides the panel without animation.
    showInfo(false);
  }

  @Override
  public void showPlaceholder() {
    placeholder.setVisibility(View.VISIBLE);
    placeholder.setImageDrawable(AssetInfo.isVideo(handle.info) ? videoPlaceholder : photoPlaceholder);
    img.setImageDrawable(null);
  }

  /**
   * INVISIBLE keeps the placeholder's layout space, unlike GONE.
   */
  public void hidePlaceholder() {
    placeholder.setVisibility(View.INVISIBLE);
  }

  @Subscribe
  public void showInfo(Event.ShowInfo e) {
    showInfo(true);
  }

  @Subscribe
  public void fullscreen(Event.Fullscreen fs) {
    showInfo(true);
  }

  /**
   * The panel shows only when the pager's showInfo flag is on and the action bar is visible;
   * otherwise it is hidden and nothing loads.
   */
  protected void showInfo(boolean animated) {
    if (!app.view.previewPager.showInfo || !app.view.actionBar.visible()) {
      if (animated)
        infoAnim.hide();
      else
        infoPanel.setVisibility(View.INVISIBLE);
      return;
    }

    if (!loadedInfo) {
      infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      loadedInfo = true;
    }
    if (animated)
      infoAnim.show();
    else
      infoPanel.setVisibility(View.VISIBLE);
  }

  @Override
  public void onDestroyView() {
    // cancel(true) also interrupts a running load, so onPostExecute does not fill a destroyed
    // view.
    infoTask.cancel(true);
    // A fragment that built no view left the bus already.
    if (handle != null)
      app.bus.unregister(this);
    super.onDestroyView();
  }

  @Override
  public void setImageBitmap(Bitmap bitmap) {
    img.setImageBitmap(bitmap);
    hidePlaceholder();
  }

  @Override
  public void setImageVisibility(int visibility) {
    img.setVisibility(visibility);
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    img.setImageDrawable(drawable);
  }

  @Override
  public MtpHandle handle() {
    return handle;
  }

  @Override
  public Drawable getImageDrawable() {
    // Always returns null here, unlike the grid thumbs.
    return null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the position is saved, and onCreateView turns it back into a handle.
    outState.putInt(handlePosKey, pos);
  }

  /**
   * Created with the fragment, one task per instance, and started at most once through loadedInfo.
   */
  private AsyncTask<Void, Void, TreeMap<Integer, String>> infoTask =
      new AsyncTask<Void, Void, TreeMap<Integer, String>>() {
        @Override
        protected TreeMap<Integer, String> doInBackground(Void... params) {
          return AssetInfo.infoProperties(handle);
        }

        @Override
        protected void onPostExecute(TreeMap<Integer, String> info) {
          // The table must be the panel's first child and the loading row its second. Rows are
          // appended in ascending key order, because TreeMap sorts its keys.
          TableLayout infoTable = (TableLayout) infoPanel.getChildAt(0);
          for (Map.Entry<Integer, String> e : info.entrySet()) {
            TableRow row = (TableRow) inflater.inflate(R.layout.info_table_row, infoPanel, false);
            TextView key = (TextView) row.getChildAt(0);
            // The key is passed as an int, so setText treats it as a string resource id.
            key.setText(e.getKey().intValue());
            TextView value = (TextView) row.getChildAt(1);
            value.setText(e.getValue());
            infoTable.addView(row);
          }
          // Remove "loading" row
          infoPanel.removeViewAt(1);
        }
      };
}
