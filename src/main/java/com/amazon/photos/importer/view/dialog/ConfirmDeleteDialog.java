/*
 * Asks the user to confirm deleting the selected assets, using singular or plural wording based on
 * the selection count. Confirming moves the preview pager back one item, or leaves single mode
 * when already at the first item, and then posts a ProcessFiles event on the bus. Declining or
 * cancelling clears the selection and leaves select mode.
 */
package com.amazon.photos.importer.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.amazon.photos.importer.AppContext;
import com.amazon.photos.importer.R;
import com.amazon.photos.importer.model.Event;

public class ConfirmDeleteDialog extends DialogFragment {

  final AppContext app = AppContext.app;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.CloudDrive_PhotoImporter_delete_dialog_title);
    // Exactly one selected asset picks the singular text; zero or any count above one picks the
    // plural text.
    builder.setMessage(app.assets.selectedCount() == 1
        ? R.string.CloudDrive_PhotoImporter_delete_dialog_text_single
        : R.string.CloudDrive_PhotoImporter_delete_dialog_text_multi);

    builder.setPositiveButton(R.string.CloudDrive_PhotoImporter_delete_dialog_positive_button,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // jump to previous photo before deleting current
            int show = app.view.previewPager.getCurrentItem() - 1;
            // Example: with the pager at item 0, show is -1, so there is no earlier item to show
            // and single mode is left instead.
            if (show >= 0) {
              app.view.previewPager.show(show, true);
            } else {
              app.view.exitSingleMode();
            }
            // Posted with a null album name and false as the second argument, where ImportDialog
            // passes the typed name and true.
            app.bus.post(new Event.ProcessFiles(null, false, true));
          }});

    builder.setNegativeButton(R.string.CloudDrive_PhotoImporter_delete_dialoge_negative_button,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The negative button goes through the same path as cancelling the dialog, so both
            // clear the selection.
            onCancel(dialog);
          }});

    return builder.create();
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    app.assets.selectNone();
    if (app.view.inSelectMode()) {
      app.view.exitSelectMode();
    }
  }

}
