/*
 * Builds one of two dialogs on creation, depending on whether there is room for the total size of
 * the selected assets. With room, it asks for an album name, which defaults to today's date, and
 * shows a checkbox; confirming posts a ProcessFiles event carrying the name, true and the checkbox
 * state. Without room, it shows the needed and usable sizes and offers only a cancel button.
 * Cancelling either dialog leaves select mode and clears the selection. The fragment stays
 * registered on the bus from construction until onDestroy, so a device disconnect dismisses
 * whichever dialog is showing.
 */
package com.amazon.photos.importer.view.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.photos.importer.AppContext;
import com.amazon.photos.importer.R;
import com.amazon.photos.importer.model.Event;
import com.amazon.photos.importer.util.Common;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * This dialog is presented to the user to enter the Album name and confirm
 * Import.
 * </p>
 * <p>
 * Also, Used for presenting that user doesn't have enough available storage
 * space to import their selected photos.
 * </p>
 */
public class ImportDialog extends DialogFragment {
  /** Default album name, is today's date in this format. */
  private static final String albumDateFormat = "yyyy-MM-dd";

  /**
   * Registered with the bus so disconnectDevice below receives DeviceDisconnected events, until
   * onDestroy.
   */
  private final AppContext app = AppContext.busRegister(this);

  @SuppressLint("InflateParams")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Read once and passed to whichever dialog is built, so the space check and the displayed size
    // use the same number.
    final long importSize = app.assets.selectedFileSize();

    return (Common.haveSpaceFor(importSize)
        ? createImportDialog(importSize)
        : createNotEnoughSpaceDialog(importSize));
  }

  private Dialog createImportDialog(long importSize) {
    // Today's date is formatted with the device's default locale and time zone.
    final String date = new SimpleDateFormat(albumDateFormat).format(new Date());

    LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.import_dialog, null);

    layout.getChildAt(0).requestFocus();

    final EditText text = (EditText) layout.findViewById(R.id.albumName);
    text.setText(date);

    final CheckBox deleteCheck = (CheckBox) layout.findViewById(R.id.import_delete_checkBox);

    TextView sizeView = (TextView) layout.findViewById(R.id.import_sizeDetails);
    // The format string takes the selection size first and the usable storage second, both as
    // readable size strings from Common.
    String sizeText = String.format(
        getString(R.string.CloudDrive_PhotoImporter_import_size_label),
        Common.formattedFileSize(importSize),
        Common.formattedFileSize(Common.storageUsableSize()));
    sizeView.setText(sizeText);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(getString(R.string.CloudDrive_PhotoImporter_import_dialog_title));

    builder.setView(layout);

    builder.setPositiveButton(getString(R.string.CloudDrive_PhotoImporter_import_dialog_positive_button),
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The field and checkbox are read when the button is pressed, so edits made after the
        // dialog opened are included; the name is sent as typed, even if the user cleared it.
        AppContext.app.bus.post(new Event.ProcessFiles(text.getText().toString(), true,
            deleteCheck.isChecked()));
      }});

    builder.setNegativeButton(getString(R.string.CloudDrive_PhotoImporter_import_dialog_negative_button),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            onCancel(dialog);
          }});

    return builder.create();
  }

  /**
   * Only a negative button is offered, so the user can only back out; the message gives the two
   * sizes in the same order as the import size label.
   */
  private Dialog createNotEnoughSpaceDialog(long importSize) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.CloudDrive_PhotoImporter_import_too_large_title);

    String message = String.format(
        getString(R.string.CloudDrive_PhotoImporter_import_too_large_message),
        Common.formattedFileSize(importSize),
        Common.formattedFileSize(Common.storageUsableSize()));
    builder.setMessage(message);

    builder.setNegativeButton(
        getString(R.string.CloudDrive_PhotoImporter_import_dialog_negative_button),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            onCancel(dialog);
          }
        });

    return builder.create();
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    if (app.view.inSelectMode()) {
      app.view.exitSelectMode();
    }
    app.assets.selectNone();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with busRegister in the field initialiser; without this the bus would keep a reference
    // to the destroyed fragment and keep delivering events to it.
    app.bus.unregister(this);
  }

  @Subscribe
  public void disconnectDevice(Event.DeviceDisconnected e) {
    // Closes the dialog whichever of the two variants is showing.
    dismiss();
  }
}
