/*
 * Robolectric tests that plug folder-backed cameras in through TestCamera and AppHost, act on the
 * app and check the rules it keeps: which files a scan counts, what an empty or missing camera
 * shows, which detach disconnects, what a failed import leaves, how thumbnails survive recycling
 * and late loads, and what outlives a recreated or rotated activity. Each test gets its own
 * camera, either the sample copied by TestCamera(File) or one-byte files made by camera(). Each
 * runs the looper to idle before it asserts.
 */
package com.amazon.photos.importer;

import static com.amazon.photos.importer.TestCamera.dialog;
import static com.amazon.photos.importer.TestCamera.imported;
import static com.amazon.photos.importer.TestCamera.importWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.amazon.photos.importer.image.BitmapLoader;
import com.amazon.photos.importer.model.Event;
import com.amazon.photos.importer.model.MtpHandle;
import com.amazon.photos.importer.view.SelectableThumb;
import com.amazon.photos.importer.view.ThumbnailGrid;
import com.squareup.otto.Subscribe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import camera.AppHost;

/** The rules, branches and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  /**
   * A fresh folder per test, deleted afterwards, so no camera or outside file reaches the next
   * test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes each relative path under a folder named camera as a one-byte file, creating parents
   * first; with no paths the camera is empty. The bytes are no image data, so only names and
   * folders matter to the scan.
   */
  private Path camera(String... files) throws IOException {
    Path root = tmp.getRoot().toPath().resolve("camera");
    Files.createDirectories(root);
    for (String f : files) {
      Files.createDirectories(root.resolve(f).getParent());
      Files.write(root.resolve(f), new byte[] {1});
    }
    return root;
  }

  /**
   * Names of every handle the app holds, sorted, so the assertions hold whatever order the scan
   * adds them in.
   */
  private static List<String> names(TestCamera c) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < c.app.assets.size(); i++)
      names.add(c.app.assets.handleAtPos(i).info.getName());
    Collections.sort(names);
    return names;
  }

  @Test
  public void scanSkipsHiddenThumbnailCacheAndNomediaFolders() throws Exception {
    TestCamera c = new TestCamera(camera("DCIM/a.jpg", "DCIM/sub/f.png", "DCIM/notes.txt",
        "DCIM/.hidden/b.jpg", "DCIM/Thumbnails/c.jpg", "DCIM/MyCacheDir/d.jpg",
        "DCIM/private/.nomedia", "DCIM/private/e.jpg"));
    // Only a.jpg and the nested sub/f.png count: the text file, the hidden, Thumbnails and
    // MyCacheDir folders, and e.jpg beside the .nomedia file are all left out.
    assertEquals(List.of("a.jpg", "f.png"), names(c));
  }

  @Test
  public void scanFallsBackToTheRootWhenItHasNoFolders() throws Exception {
    TestCamera c = new TestCamera(camera("a.jpg", "b.mp4", "c.txt"));
    // With no folders the root's own files are scanned; the video counts and the text file does
    // not.
    assertEquals(List.of("a.jpg", "b.mp4"), names(c));
  }

  @Test
  public void emptyCameraShowsNoContentAndAMissingOneTheError() throws Exception {
    TestCamera c = new TestCamera(camera());
    assertTrue(c.activity.findViewById(R.id.noContent).isShown());
    assertEquals("camera · 0 items", c.subtitle());

    // This folder is never created, so ShadowMtpDevice.open finds no directory and returns false,
    // which must end in the toast and the nothing-connected view.
    TestCamera gone = new TestCamera(tmp.getRoot().toPath().resolve("unplugged"));
    assertEquals("Could not open the camera", ShadowToast.getTextOfLatestToast());
    assertFalse(gone.app.device.isConnected());
    assertTrue(gone.activity.findViewById(R.id.nothingConnected).isShown());
  }

  @Test
  public void onlyTheCamerasDetachCountsAndItsOldIntentDoesNotReopenIt() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    // Another device's detach must leave the camera connected and its grid shown.
    AppHost.unplug(AppHost.plug(tmp.newFolder("keyboard")));
    assertTrue(c.app.device.isConnected());
    assertTrue(c.activity.findViewById(R.id.gridview).isShown());

    AppHost.unplug(c.usb);
    // The folder still exists and the activity still holds its attach intent, so this resume
    // checks that the app does not reconnect from it.
    c.app.bus.post(new Event.ActivityResume());
    AppHost.runUntilIdle();
    assertFalse(c.app.device.isConnected());
    assertTrue(c.activity.findViewById(R.id.nothingConnected).isShown());
  }

  @Test
  public void anItemNotImportedStaysOnTheCamera() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    // a folder where IMG_0002.JPG should go makes its copy fail
    assertTrue(new File(imported("trip", "IMG_0002.JPG"), "x").mkdirs());
    // a link where IMG_0003.PNG should go resolves outside the album
    File outside = tmp.newFile("outside.png");
    Files.createSymbolicLink(imported("trip", "IMG_0003.PNG").toPath(), outside.toPath());
    c.action(R.id.action_import_all);
    ((EditText) dialog().findViewById(R.id.albumName)).setText("trip");
    // Of the sample's three photos and a video, two copies fail: with delete after import those
    // two must stay on the camera and in the app's list, while the other two are imported and
    // removed.
    importWith(true);
    assertTrue(c.onCamera("IMG_0002.JPG").exists());
    assertTrue(c.onCamera("IMG_0003.PNG").exists());
    // newFile left the outside file empty, so a length of 0 shows nothing was written through the
    // link.
    assertEquals(0, outside.length());
    assertFalse(c.onCamera("IMG_0001.JPG").exists());
    assertTrue(imported("trip", "IMG_0001.JPG").isFile());
    assertEquals(List.of("IMG_0002.JPG", "IMG_0003.PNG"), names(c));
  }

  @Test
  public void tooLittleSpaceShowsTheTooLargeDialog() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    // External storage now names a folder that does not exist, where the test expects the space
    // check to fail.
    ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath().resolve("no-such-storage"));
    c.action(R.id.action_import_all);
    assertEquals("Not enough space", org.robolectric.Shadows.shadowOf(dialog()).getTitle().toString());
    TestCamera.press(android.app.AlertDialog.BUTTON_NEGATIVE);
    assertEquals(0, c.app.assets.selectedCount());
  }

  @Test
  public void deletingTheLastItemInThePreviewShowsTheGridsSubtitle() throws Exception {
    TestCamera c = new TestCamera(camera("DCIM/a.jpg"));
    c.tap(c.thumb(0));
    assertEquals("1 of 1", c.subtitle());
    c.action(R.id.action_import);
    // Importing with delete removes the last item, so the preview must close back to an empty grid
    // and its subtitle.
    importWith(true);
    assertFalse(c.app.view.inSingleMode());
    assertEquals("camera · 0 items", c.subtitle());
    assertTrue(c.activity.findViewById(R.id.noContent).isShown());
  }

  /**
   * Expects a BitmapDrawable on the thumb's image view, so it is called only after that thumb's
   * load has finished.
   */
  private static Bitmap bitmap(SelectableThumb thumb) {
    return ((BitmapDrawable) ((ImageView) thumb.findViewById(R.id.img)).getDrawable()).getBitmap();
  }

  @Test
  public void aRecycledThumbShowsItsNewItemAfterADeletion() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    ThumbnailGrid grid = c.app.view.thumbGrid;
    SelectableThumb thumb = (SelectableThumb) grid.getView(1, null, grid.grid);
    AppHost.runUntilIdle();
    Bitmap deleted = bitmap(thumb);
    // Removing position 1 moves the next item up, and passing the same thumb back as the convert
    // view recycles it as the grid does.
    c.app.assets.removeHandles(List.of(c.app.assets.handleAtPos(1)));
    grid.getView(1, thumb, grid.grid);
    AppHost.runUntilIdle();
    assertEquals("IMG_0002.JPG", thumb.handle.info.getName());
    assertNotSame(deleted, bitmap(thumb));
  }

  @Test
  public void aLateThumbIsNotSetOnAViewThatNowShowsAnotherItem() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    BitmapLoader loader = c.app.view.thumbGrid.loader;
    int size = c.app.view.thumbGrid.thumbSize;
    MtpHandle late = c.app.assets.handleAtPos(1), cached = c.app.assets.handleAtPos(2);
    // Starts from an empty cache, then loads the cached item into a separate view, so its bitmap
    // is cached before the race.
    loader.clearCache();
    SelectableThumb other = new SelectableThumb(c.activity), thumb = new SelectableThumb(c.activity);
    other.handle = cached;
    loader.loadThumb(other, cached, size);
    AppHost.runUntilIdle();

    thumb.handle = late;
    thumb.pos = 1;
    loader.loadThumb(thumb, late, size);
    // Waits on the thumb pool itself rather than runUntilIdle, so the late load finishes in the
    // background while whatever it posts to the main looper stays queued.
    ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(BitmapLoader.class, "thumbExecutor");
    while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
      Thread.sleep(5);
    thumb.handle = cached;
    loader.loadThumb(thumb, cached, size);
    AppHost.runUntilIdle();
    assertNotNull(bitmap(other));
    // Both views must hold the very same cached bitmap, so the late result did not replace it.
    assertSame(bitmap(other), bitmap(thumb));
  }

  @Test
  public void anUndecodablePhotoKeepsItsPlaceholderInThePreview() throws Exception {
    // as on a device, a file that holds no image decodes to null
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    // Gathers uncaught exceptions from every thread, so a crash on a loader thread fails the test
    // at the end.
    List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    try {
      TestCamera c = new TestCamera(camera("DCIM/a.jpg"));
      c.tap(c.thumb(0));
      assertTrue(c.activity.findViewById(R.id.previewPlaceholder).isShown());
    } finally {
      // Restored in finally so later tests keep the old handler even when an assertion fails.
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
    assertEquals(List.of(), crashes);
  }

  @Test
  public void aRecreatedActivityKeepsTheProgressDialog() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    c.app.bus.post(new Event.ScanProgress(300, "IMG"));
    AppHost.runUntilIdle();
    AppHost.controller.recreate();
    AppHost.runUntilIdle();
    assertEquals("Scanning camera", shadowOf(dialog()).getTitle().toString());
    c.app.bus.post(new Event.ScanProgress(600, "IMG"));
    // No looper run comes between this post and the check, so the recreated activity's dialog must
    // take the event as it is posted.
    assertEquals(600, ((ProgressBar) dialog().findViewById(R.id.progressBar)).getProgress());
    c.app.bus.post(new Event.ScanCompleted());
    AppHost.runUntilIdle();
    assertNull(dialog());
  }

  @Test
  public void aRestoredPageWhoseItemIsGoneTakesNoEvents() throws Exception {
    TestCamera c = new TestCamera(tmp.getRoot());
    c.tap(c.thumb(3));
    // the camera goes while its pages stay, and the recreated activity restores them
    AppHost.unplug(c.usb);
    AppHost.controller.recreate();
    // Nothing is asserted: the test fails only if the event posted below throws on the restored
    // page whose item is gone.
    AppHost.runUntilIdle();
    // as a tap on a page does
    c.app.bus.post(new Event.Fullscreen(false));
  }

  public static final class ConfigListener {
    Event.ConfigChange change;

    @Subscribe
    public void configChange(Event.ConfigChange e) {
      change = e;
    }
  }

  @Test
  public void aTurnedScreenReportsTheOldAndTheNewOrientation() throws Exception {
    TestCamera c = new TestCamera(camera());
    ConfigListener listener = new ConfigListener();
    c.app.bus.register(listener);
    // The current configuration with the orientation flipped: portrait becomes landscape, and
    // anything else becomes portrait.
    Configuration turned = new Configuration(c.activity.getResources().getConfiguration());
    int before = turned.orientation;
    turned.orientation = before == Configuration.ORIENTATION_PORTRAIT
        ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    AppHost.controller.configurationChange(turned);
    // Checked right after configurationChange, so the event must arrive at once carrying both
    // orientations.
    assertEquals(before, listener.change.oldConfig.orientation);
    assertEquals(turned.orientation, listener.change.newConfig.orientation);
  }
}
