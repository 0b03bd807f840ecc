package com.amazon.photos.importer.view;

import android.view.View;
import android.widget.GridView;

import com.amazon.photos.importer.AppContext;
import com.amazon.photos.importer.R;
import com.amazon.photos.importer.model.Event;
import com.amazon.photos.importer.model.MtpHandle;
import com.amazon.photos.importer.view.anim.VisibilitySwapAnimator;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;

public class ViewManager {
    public ActionBar actionBar;
    public PreviewPager previewPager;
    public ThumbnailGrid thumbGrid;
    public NothingConnectedMsg nothingConnected;
    private GridView gridview; // main holder for content grid view
    protected VideoPlayer videoPlayer;
    /**
     * Registers this instance on the bus as soon as it is constructed.
     */
    final AppContext app = AppContext.busRegister(this);
    private VisibilitySwapAnimator intoSingleAnim;
    private VisibilitySwapAnimator intoGridAnim;
    private View noContentLabel;

    public enum ViewMode {EMPTY, SINGLE, GRID, SELECT} // describes possible view modes

    /**
     * Order matters here. The grid view must be looked up before initGrid sets its adapter, and
     * the grid and pager must exist before the animators take their views.
     */
    public void init() {
        nothingConnected = new NothingConnectedMsg();
        gridview = (GridView) app.activity.findViewById(R.id.gridview);

        initGrid();
        previewPager = new PreviewPager();

        // fade out the grid view and fade in the pager view
        intoSingleAnim = new VisibilitySwapAnimator(app.activity, previewPager.pager,
                thumbGrid.grid, R.anim.fade_in, R.anim.fade_out);

        // fade out the pager view and fade in the grid view
        intoGridAnim = new VisibilitySwapAnimator(app.activity, thumbGrid.grid,
                previewPager.pager, R.anim.fade_in, R.anim.fade_out);
        videoPlayer = new VideoPlayer();
        actionBar = new ActionBar();
        noContentLabel = app.activity.findViewById(R.id.noContent);
    }

    /**
     * The menu is switched before SelectionEntered is posted to the main thread. fromLongTap is
     * passed on unchanged.
     */
    public void enterSelectMode(boolean fromLongTap) {
        actionBar.startCab();
        actionBar.updateMenu(ViewMode.SELECT);
        app.busPostToMain(new Event.SelectionEntered(fromLongTap));
    }

    public void exitSelectMode() {
        actionBar.stopCab();
        actionBar.updateMenu(ViewMode.GRID);
    }

    public boolean inSelectMode() {
        return actionBar.inCabMode();
    }

    /**
     * Single mode is read from the pager's visibility; there is no separate flag.
     */
    public boolean inSingleMode() {
        return previewPager.isVisible();
    }

    // Entering SINGLE mode from GRID view
    public void enterSingleMode(int pos) {
        previewPager.show(pos);

        intoSingleAnim.swap();
        actionBar.updateMenu(ViewMode.SINGLE);
    }

    public MtpHandle getCurrentFullItem() {
        return app.assets.handleAtPos(previewPager.getCurrentItem());
    }

    public void destroyView() {
        for (Field f : getClass().getDeclaredFields()) {
            try {
                app.bus.unregister(f.get(this));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        app.bus.unregister(this);
        videoPlayer.destroy();
    }

    // UI Logic follows -- back press
    public boolean backPress() {
        if (inSingleMode()) // Item
            exitSingleMode(); // Show Grid
        else if (inSelectMode()) // SELECT
            exitSelectMode(); // Show Grid
        else
            return false;

        return true;
    }

    public void exitSingleMode() {
        intoGridAnim.swap();
        actionBar.updateMenu(ViewMode.GRID);
        actionBar.show(false);
        actionBar.updateGridSubtitle();

        // Stops playback and takes the video layout out of the pager's container.
        videoPlayer.detachFromView();

        // in case content was deleted while in pager view
        updateNoContentVisibility();
    }

    public void toggleInfo() {
        previewPager.toggleInfo();
    }

    @Subscribe public void onDeviceConnected(Event.DeviceConnected e) {
        nothingConnected.hide();
        // Device info can be null, and then the subtitle is cleared.
        if (app.device.mtp.getDeviceInfo() != null)
            actionBar.setHabSubtitle(app.device.mtp.getDeviceInfo().getModel());
        else
            actionBar.setHabSubtitle("");

        // in case it's empty from an earlier connection.
        initGrid();
        // initGrid builds a fresh adapter on every connection.
        thumbGrid.show(true);
    }

    // create our own thumbnail grid based on current assets.
    private void initGrid() {
        thumbGrid = new ThumbnailGrid();
        gridview.setAdapter(thumbGrid);
    }

    @Subscribe public void onDeviceDisconnected(Event.DeviceDisconnected e) {
        actionBar.setHabSubtitle("");
        actionBar.setCabSubtitle("");
        // Called whether or not select mode is active.
        exitSelectMode();
        nothingConnected.show();
        previewPager.hide(true);
        thumbGrid.hide();
        thumbGrid.loader.clearCache();
        noContentLabel.setVisibility(View.GONE);
    }

    @Subscribe public void onScanCompleted(Event.ScanCompleted e) {
        if (app.device.isConnected()) { // in case this was scan initiated from an unmounted device
            actionBar.updateGridSubtitle();
            updateNoContentVisibility();
        }
    }

    @Subscribe public void onScanStart(Event.Scan e) {
        noContentLabel.setVisibility(View.GONE); // in case it becomes temporarily true during scan
    }

    @Subscribe public void onSelectionChange(Event.SelectionChange e) {
        actionBar.updateSelectCount();
        if (e.updateGrid)
            thumbGrid.notifyDataSetChanged();
    }

    @Subscribe public void activityResumed(Event.ActivityResume event) {

        if (app.device.isConnected()) {
            nothingConnected.hide();

            // If the pager was showing before pause, the grid stays hidden and the pager keeps the
            // screen.
            if (!inSingleMode()) {
                thumbGrid.show(false); // show without animation
                actionBar.updateMenu(ViewMode.GRID);
            }
            else { // keep original view we switched to prior to pause
                thumbGrid.hide();
                actionBar.updateMenu(ViewMode.SINGLE);
            }
            updateNoContentVisibility();
        }
        else {
            nothingConnected.show();
            thumbGrid.hide();
        }

        // Both adapters are refreshed in every branch so they match the current assets.
        previewPager.notifyDataSetChanged();
        thumbGrid.notifyDataSetChanged();
    }

    // clear selection if we deleted something and update state of actionbar
    @Subscribe public void processFilesCompleted(Event.ProcessFilesCompleted e) {
        app.assets.selectNone();
        previewPager.notifyDataSetChanged();
        thumbGrid.notifyDataSetChanged();

        // When nothing is left, exitSingleMode also updates the no-content label and the grid's
        // subtitle; the preview's subtitle belongs only to the preview.
        if (inSingleMode()) {
            // nothing left to show in the pager.  Exit to grid.
            if (app.assets.size() == 0)
                exitSingleMode();
            else
                actionBar.updateSubtitle(previewPager.getCurrentItem());
        }
        else {
            actionBar.updateGridSubtitle();
            updateNoContentVisibility();
        }
    }

    private void updateNoContentVisibility() {
        // The label shows only when there are zero assets.
        noContentLabel.setVisibility(app.assets.size() > 0 ? View.GONE : View.VISIBLE);
    }
}
