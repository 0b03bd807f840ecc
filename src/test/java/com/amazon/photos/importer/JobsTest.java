/*
 * Drives the whole app through Robolectric, one test per user task. Every test after the first
 * builds a TestCamera in a temporary folder; from the assertions that follow, the activity is then
 * running with a camera already scanned. Each test then acts through taps, menu actions, key
 * events and back presses. It checks views, subtitles, toasts, dialogs, the progress notification,
 * and the files on the camera and in the album. AppHost.runUntilIdle follows the steps whose
 * effects are queued rather than immediate.
 */
package com.amazon.photos.importer;

import static com.amazon.photos.importer.TestCamera.dialog;
import static com.amazon.photos.importer.TestCamera.dialogText;
import static com.amazon.photos.importer.TestCamera.imported;
import static com.amazon.photos.importer.TestCamera.importWith;
import static com.amazon.photos.importer.TestCamera.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;

import com.amazon.photos.importer.model.Event;
import com.amazon.photos.importer.view.ProgressMonitor;
import com.amazon.photos.importer.view.SelectableThumb;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import camera.AppHost;

/** One test a job of the app, each started the way Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  /**
   * Each test gets a fresh, empty root folder, which is deleted afterwards.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static boolean shown(MainActivity a, int id) {
    // isShown is true only when the view and all its ancestors are visible, so a view inside a
    // hidden screen counts as not shown.
    return a.findViewById(id).isShown();
  }

  private static Notification notification(Context c) {
    // Returns null when nothing is posted under that id, which the disconnect test relies on.
    return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(ProgressMonitor.NOTIFICATION_ID);
  }

  @Test
  public void opensWithNoCamera() {
    // With no USB device given, the no-camera screen must be the one showing.
    MainActivity a = AppHost.launch(null);
    assertTrue(shown(a, R.id.nothingConnected));
    assertTrue(shown(a, R.id.imageView));
    assertEquals("No camera connected", ((TextView) a.findViewById(R.id.textView)).getText().toString());
    assertTrue(shown(a, R.id.textView2));
    assertFalse(shown(a, R.id.gridview));
  }

  @Test
  public void connectsScansAndShowsTheGrid() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    assertFalse(shown(c.activity, R.id.nothingConnected));
    assertEquals("camera · 4 items", c.subtitle());
    // The subtitle and the grid agree on the four objects found.
    assertEquals(4, c.app.view.thumbGrid.grid.getCount());
    String names = "";
    for (int i = 0; i < 4; i++)
      names += c.thumb(i).getContentDescription() + " ";
    // the last found comes first; .thumbnails and the .nomedia folder are skipped
    assertEquals("MVI_0004.MP4 IMG_0003.PNG IMG_0002.JPG IMG_0001.JPG ", names);
    Notification n = notification(c.activity);
    // The notification text is the camera model, the same name the subtitle starts with.
    assertEquals("Camera connected", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("camera", n.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void browsesThumbsWithTheKeyboard() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    // Position 1 holds IMG_0003.PNG, a photo whose thumbnail loads as a bitmap.
    SelectableThumb photo = (SelectableThumb) c.thumb(1);
    assertTrue(((ImageView) photo.findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable);
    assertFalse(photo.findViewById(R.id.placeholder).isShown());
    // the stand-in camera has no thumbnail for the video: its placeholder stays
    assertTrue(c.thumb(0).findViewById(R.id.placeholder).isShown());

    c.app.view.thumbGrid.grid.setSelection(1);
    AppHost.runUntilIdle();
    // Enter with Alt held selects the focused thumb and enters select mode instead of opening the
    // preview.
    c.app.view.thumbGrid.grid.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, KeyEvent.META_ALT_ON));
    AppHost.runUntilIdle();
    assertEquals("1 selected", c.subtitle());
    // Back leaves select mode; plain Enter then opens position 1 in the preview, counted from 1 as
    // "2 of 4".
    c.activity.onBackPressed();
    c.app.view.thumbGrid.grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    AppHost.runUntilIdle();
    assertTrue(c.app.view.inSingleMode());
    assertEquals("2 of 4", c.subtitle());
  }

  @Test
  public void previewsOneItem() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    // Position 2 holds IMG_0002.JPG.
    c.tap(c.thumb(2));
    assertTrue(shown(c.activity, R.id.previewPager));
    assertFalse(shown(c.activity, R.id.gridview));
    assertEquals("3 of 4", c.subtitle());
    // Moving the pager directly still updates the subtitle, through the page-change listener.
    c.app.view.previewPager.pager.setCurrentItem(3);
    AppHost.runUntilIdle();
    assertEquals("4 of 4", c.subtitle());
    // IMG_0001.JPG is 320x240 with EXIF "rotate 90": it shows 240 wide, 320 high
    ImageView image = currentPage(c).findViewById(R.id.previewImage);
    assertEquals(240, image.getDrawable().getIntrinsicWidth());
    assertEquals(320, image.getDrawable().getIntrinsicHeight());
    assertFalse(currentPage(c).findViewById(R.id.previewPlaceholder).isShown());

    // One tap on the image hides the header bar, and a second tap brings it back.
    c.tap(image);
    assertFalse(shown(c.activity, R.id.hab));
    c.tap(image);
    assertTrue(shown(c.activity, R.id.hab));
    // Back from the preview returns to the grid and restores its subtitle.
    c.activity.onBackPressed();
    AppHost.runUntilIdle();
    assertTrue(shown(c.activity, R.id.gridview));
    assertEquals("camera · 4 items", c.subtitle());
  }

  /** The page of the pager's current item, known by its image's description. */
  private static ViewGroup currentPage(TestCamera c) {
    // The pager's children are the pages it keeps alive, in no promised order, so the page is
    // matched by file name rather than by index.
    ViewGroup pager = c.app.view.previewPager.pager;
    String name = c.app.view.getCurrentFullItem().info.getName();
    for (int i = 0; i < pager.getChildCount(); i++)
      if (name.equals(pager.getChildAt(i).findViewById(R.id.previewImage).getContentDescription()))
        return (ViewGroup) pager.getChildAt(i);
    throw new AssertionError("no page for " + name);
  }

  @Test
  public void showsAndHidesTheInfoPanel() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    // Position 3 holds IMG_0001.JPG, the JPEG with EXIF data.
    c.tap(c.thumb(3));
    c.action(R.id.action_info_show);
    View panel = currentPage(c).findViewById(R.id.info_panel);
    assertTrue(panel.isShown());
    Map<String, String> rows = new HashMap<>();
    // The panel's first child is the table, and each row holds a label and then a value.
    TableLayout table = (TableLayout) ((ViewGroup) panel).getChildAt(0);
    for (int i = 0; i < table.getChildCount(); i++) {
      TableRow row = (TableRow) table.getChildAt(i);
      rows.put(((TextView) row.getChildAt(0)).getText().toString(), ((TextView) row.getChildAt(1)).getText().toString());
    }
    assertEquals("IMG_0001.JPG", rows.get("File name"));
    // The path comes from walking the parent folders up to the camera's root.
    assertEquals("/DCIM/100CAMERA/", rows.get("Path"));
    assertEquals("320 × 240", rows.get("Dimensions"));
    assertEquals("f/2.8", rows.get("Aperture"));
    // The EXIF exposure comes back in reciprocal form.
    assertEquals("1/125 s", rows.get("Exposure"));
    assertEquals("200", rows.get("ISO"));
    // Size and Modified are only checked for presence.
    assertTrue(rows.containsKey("Size") && rows.containsKey("Modified"));
    c.action(R.id.action_info_hide);
    assertFalse(panel.isShown());
  }

  @Test
  public void playsAVideo() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    // Position 0 holds MVI_0004.MP4, an MP4 the player supports, so its page offers a play icon.
    c.tap(c.thumb(0));
    View play = currentPage(c).findViewById(R.id.videoPlayIcon);
    assertTrue(play.isShown());
    // Tapping play shows the VideoView with the object's file as its source, and the spinner is
    // gone.
    c.tap(play);
    VideoView video = currentPage(c).findViewById(R.id.videoView);
    assertTrue(video.isShown());
    assertTrue(shadowOf(video).getVideoURIString().endsWith("MVI_0004.MP4"));
    assertFalse(currentPage(c).findViewById(R.id.videoSpinner).isShown());
    // the player leaves the bus with the screen that made it
    AppHost.controller.pause().stop().destroy();
    // Passes only if this post, made after the screen is destroyed, raises nothing.
    c.app.bus.post(new Event.ShowInfo());
  }

  @Test
  public void selectsAndLeavesSelectMode() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    // A long tap enters select mode with that thumb already selected.
    c.longTap(c.thumb(0));
    assertTrue(shown(c.activity, R.id.cab));
    assertEquals("1 selected", c.subtitle());
    c.tap(c.thumb(1));
    assertEquals("2 selected", c.subtitle());
    assertTrue(c.thumb(1).findViewById(R.id.check).isShown());
    // With only some items selected, select all picks every item; with all of them selected, it
    // clears them.
    c.action(R.id.action_select_all);
    assertEquals("4 selected", c.subtitle());
    c.action(R.id.action_select_all);
    assertEquals("0 selected", c.subtitle());
    // Back ends select mode and brings the header bar back.
    c.activity.onBackPressed();
    assertFalse(c.app.view.inSelectMode());
    assertTrue(shown(c.activity, R.id.hab));

    // Select mode entered from the menu starts with nothing selected. Selecting one thumb and then
    // unselecting it leaves the mode once the count is back at zero.
    c.action(R.id.action_select);
    assertTrue(c.app.view.inSelectMode());
    c.tap(c.thumb(2));
    c.tap(c.thumb(2));
    assertFalse(c.app.view.inSelectMode());
  }

  @Test
  public void importsTheSelectionAndDeletesIt() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    c.action(R.id.action_select);
    c.action(R.id.action_import);
    assertEquals("No photos or videos selected", ShadowToast.getTextOfLatestToast());
    c.tap(c.thumb(1));
    c.tap(c.thumb(2));
    c.action(R.id.action_import);
    // The album name field defaults to today's date in year-month-day form.
    assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), dialogText(R.id.albumName));
    // The size line covers just the two selected files.
    assertTrue(dialogText(R.id.import_sizeDetails).startsWith("Import size: 12."));
    // From the assertions below, importWith(true) confirms the import with delete on and returns
    // the album name, which locates the imported copies.
    String album = importWith(true);
    assertTrue(imported(album, "IMG_0003.PNG").isFile());
    assertTrue(imported(album, "IMG_0002.JPG").isFile());
    // Only the imported items leave the camera; IMG_0001.JPG was not selected and stays.
    assertFalse(c.onCamera("IMG_0002.JPG").exists());
    assertTrue(c.onCamera("IMG_0001.JPG").exists());
    assertEquals("Import complete", ShadowToast.getTextOfLatestToast());
    // Afterwards the grid and the subtitle shrink to two items, the selection is empty and select
    // mode has ended.
    assertEquals(2, c.app.view.thumbGrid.grid.getCount());
    assertEquals("camera · 2 items", c.subtitle());
    assertEquals(0, c.app.assets.selectedCount());
    assertFalse(c.app.view.inSelectMode());
  }

  @Test
  public void importsAll() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    // Import all needs no selection; with delete off, every file is both imported and kept on the
    // camera.
    c.action(R.id.action_import_all);
    String album = importWith(false);
    for (String name : new String[] {"IMG_0001.JPG", "IMG_0002.JPG", "IMG_0003.PNG", "MVI_0004.MP4"}) {
      assertTrue(imported(album, name).isFile());
      assertTrue(c.onCamera(name).exists());
    }
    assertEquals(4, c.app.view.thumbGrid.grid.getCount());
  }

  @Test
  public void importsAndDeletesTheItemInThePreview() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    // In the preview, import acts only on the page shown, IMG_0003.PNG, and not on the items
    // beside it.
    c.tap(c.thumb(1));
    c.action(R.id.action_import);
    String album = importWith(false);
    assertTrue(imported(album, "IMG_0003.PNG").isFile());
    assertFalse(imported(album, "IMG_0002.JPG").exists());

    // Delete in the preview asks about this one item; afterwards the preview stays open over the
    // remaining three.
    c.action(R.id.action_delete);
    assertEquals("Delete this item from the camera? This cannot be undone.", dialogText(android.R.id.message));
    press(AlertDialog.BUTTON_POSITIVE);
    assertFalse(c.onCamera("IMG_0003.PNG").exists());
    assertEquals(3, c.app.assets.size());
    assertEquals("Delete complete", ShadowToast.getTextOfLatestToast());
    assertEquals("1 of 3", c.subtitle());
  }

  @Test
  public void deletesTheSelectionOrCancels() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    c.longTap(c.thumb(2));
    c.tap(c.thumb(3));
    c.action(R.id.action_delete);
    assertEquals("Delete the selected items from the camera? This cannot be undone.", dialogText(android.R.id.message));
    // Cancelling keeps the files but still clears the selection and leaves select mode.
    press(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(0, c.app.assets.selectedCount());
    assertFalse(c.app.view.inSelectMode());
    assertTrue(c.onCamera("IMG_0002.JPG").exists());

    // The same two items, IMG_0002.JPG and IMG_0001.JPG, are selected again and this time deleted.
    c.longTap(c.thumb(2));
    c.tap(c.thumb(3));
    c.action(R.id.action_delete);
    press(AlertDialog.BUTTON_POSITIVE);
    assertFalse(c.onCamera("IMG_0002.JPG").exists());
    assertFalse(c.onCamera("IMG_0001.JPG").exists());
    assertEquals(2, c.app.view.thumbGrid.grid.getCount());
    assertEquals("Delete complete", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void disconnects() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    c.action(R.id.action_import_all);
    // An import dialog is left open so the test can show that unplugging also dismisses it.
    assertNotNull(dialog());
    // Unplugging shows the no-camera screen, removes the dialog and the notification, and leaves
    // the device closed.
    AppHost.unplug(c.usb);
    assertTrue(shown(c.activity, R.id.nothingConnected));
    assertFalse(shown(c.activity, R.id.gridview));
    assertNull(dialog());
    assertNull(notification(c.activity));
    assertFalse(c.app.device.isConnected());
  }

  @Test
  public void stalledProgressTurnsIndeterminateAndShowsAgainOnResume() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    // The dialog's bar takes the raw value on the Progress scale.
    c.app.bus.post(new Event.ScanProgress(100, null));
    AppHost.runUntilIdle();
    c.app.bus.post(new Event.ScanProgress(300, "IMG"));
    ProgressBar bar = dialog().findViewById(R.id.progressBar);
    assertEquals(300, bar.getProgress());
    assertFalse(bar.isIndeterminate());
    // After 5001 ms with no new progress, the next timer tick turns both the dialog's bar and the
    // notification indeterminate.
    SystemClock.sleep(5001);
    c.app.bus.post(new Event.ProgressTimer());
    assertTrue(bar.isIndeterminate());
    assertTrue(notification(c.activity).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

    c.app.bus.post(new Event.ScanCompleted());
    // While the app is in the background, progress updates open no dialog. The next resume brings
    // the dialog back, titled for the import job because ProcessProgress was the last update.
    c.app.foreground = false;
    c.app.bus.post(new Event.ProcessProgress(600, "IMG_0002.JPG"));
    assertNull(dialog());
    c.app.foreground = true;
    c.app.bus.post(new Event.ActivityResume());
    AppHost.runUntilIdle();
    assertEquals("Importing", shadowOf(dialog()).getTitle().toString());
  }
}
