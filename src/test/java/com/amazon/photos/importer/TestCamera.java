/*
 * Helpers that plug a camera folder in through AppHost, launch MainActivity with it and act as a
 * user does: tapping views, bar actions and dialog buttons, each followed by AppHost.runUntilIdle
 * so the next check sees a settled screen. File helpers derive where an item sits on the camera
 * and where an import puts it.
 */
package com.amazon.photos.importer;

import android.app.AlertDialog;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import camera.AppHost;

/** Makes camera folders and drives the app the way a user does. */
final class TestCamera {
  final File folder;
  final UsbDevice usb;
  final MainActivity activity;
  final AppContext app;

  /** A copy of the sample camera (3 photos and a video), plugged in and scanned. */
  TestCamera(File tmp) throws IOException {
    this(copySample(tmp));
  }

  TestCamera(Path folder) {
    this.folder = folder.toFile();
    usb = AppHost.plug(this.folder);
    activity = AppHost.launch(usb);
    app = activity.app;
  }

  static Path copySample(File tmp) throws IOException {
    // Relative to the working directory. Files.walk gives the root first, which maps onto to
    // itself and creates it, then parents before children; since that root copy fails if the
    // folder already exists, each temporary folder takes one sample.
    Path from = Paths.get("stubs/camera");
    Path to = tmp.toPath().resolve("camera");
    try (Stream<Path> files = Files.walk(from)) {
      for (Path p : (Iterable<Path>) files::iterator)
        Files.copy(p, to.resolve(from.relativize(p).toString()));
    }
    return to;
  }

  File onCamera(String name) {
    return new File(folder, "DCIM/100CAMERA/" + name);
  }

  static File imported(String album, String name) {
    return new File(Environment.getExternalStorageDirectory(), "Pictures/camera/" + album + "/" + name);
  }

  Toolbar bar() {
    // The contextual bar while items are selected, the home bar otherwise.
    return (Toolbar) activity.findViewById(app.view.inSelectMode() ? R.id.cab : R.id.hab);
  }

  String subtitle() {
    return String.valueOf(bar().getSubtitle());
  }

  /** Taps a menu action on the bar in use. */
  void action(int id) {
    bar().getMenu().performIdentifierAction(id, 0);
    AppHost.runUntilIdle();
  }

  View thumb(int pos) {
    return app.view.thumbGrid.grid.getChildAt(pos);
  }

  void tap(View v) {
    v.performClick();
    AppHost.runUntilIdle();
  }

  void longTap(View v) {
    v.performLongClick();
    AppHost.runUntilIdle();
  }

  static AlertDialog dialog() {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    // Null when the latest dialog is dismissed, so press and dialogText need one showing.
    return d != null && d.isShowing() ? d : null;
  }

  static String dialogText(int id) {
    return ((TextView) dialog().findViewById(id)).getText().toString();
  }

  static void press(int button) {
    dialog().getButton(button).performClick();
    AppHost.runUntilIdle();
  }

  /** The import dialog's OK, with "delete after import" as given; returns the album name. */
  static String importWith(boolean delete) {
    // Read before OK, so the caller learns the album name the dialog proposed.
    String album = dialogText(R.id.albumName);
    ((android.widget.CheckBox) dialog().findViewById(R.id.import_delete_checkBox)).setChecked(delete);
    press(AlertDialog.BUTTON_POSITIVE);
    return album;
  }
}
