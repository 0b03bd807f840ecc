/*
 * Displays a titled dialog with a message and a progress bar whose range is 0 to 1000. Callers
 * build it with a title and message and call show, which adds it through the activity's fragment
 * manager under the tag progress. They then push updates through text and bar, which do nothing
 * until onCreateDialog has built the views. Title and message are saved in the instance state and
 * read back when the framework recreates the fragment, and hide dismisses only while the app is in
 * the foreground.
 */
package com.amazon.photos.importer.view.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.photos.importer.AppContext;
import com.amazon.photos.importer.R;
import com.amazon.photos.importer.util.L;

/**
 * <p>
 * A progress dialog showing a message and a progress bar.
 * </p>
 */
public class ProgressDialog extends DialogFragment {
  private static final String titleKey = "title";
  private static final String messageKey = "message";
  private L.Tag tag = L.tag(getClass());
  private String title;
  private String message;
  private TextView messageView;
  private ProgressBar bar;
  private Dialog dialog;

  /**
   * Used when the framework recreates the dialog. title and message then come from the saved
   * state.
   */
  public ProgressDialog() {
  }

  public ProgressDialog(String title, String message) {
    this.title = title;
    this.message = message;
  }

  @SuppressLint("InflateParams")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Saved state, when present, replaces the fields, because a recreated fragment is built with
    // the empty constructor and has no title or message of its own.
    if (savedInstanceState != null) {
      title = savedInstanceState.getString(titleKey);
      message = savedInstanceState.getString(messageKey);
    }

    View layout = getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, null);
    bar = (ProgressBar) layout.findViewById(R.id.progressBar);
    messageView = (TextView)layout.findViewById(R.id.progressMessage);
    messageView.setText(message);
    bar.setProgress(0);
    // Callers must scale progress to this range; for example, 500 fills half the bar.
    bar.setMax(1000);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(title);
    builder.setView(layout);

    dialog = builder.create();
    return dialog;
  }

  /**
   * A null text is ignored and the current message stays. Only the view changes, not the message
   * field, so a recreated dialog shows the message given at construction.
   */
  public void text(String text) {
    if (text != null && messageView != null) {
      messageView.setText(text);
    }
  }

  public void bar(int progress, boolean indeterminate) {
    if (bar != null) {
      bar.setIndeterminate(indeterminate);
      // ProgressBar keeps the value within 0 and the maximum, so out-of-range values fill the bar
      // or empty it.
      bar.setProgress(progress);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Lets a recreated dialog show the same title and message.
    outState.putString(titleKey, title);
    outState.putString(messageKey, message);
  }

  public void show() {
    L.info(tag, "Progress dialog show() called");
    show(AppContext.app.activity.getFragmentManager(), "progress");
  }

  public void hide() {
    // When the app is not in the foreground the call does nothing and the dialog stays shown.
    if (AppContext.app.foreground) {
      dismiss();
    }
  }
}
