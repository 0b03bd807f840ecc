/*
 * Stand-in for the device vendor's amazon.widget.MediaController, which no registry serves: the
 * plain android.widget.MediaController, inflatable from a layout and shown inside it. (The
 * framework's own controller, inflated from a layout, fails on its anchor: it has no window.)
 */
package amazon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MediaController extends android.widget.MediaController {

  public MediaController(Context context) {
    super(context);
  }

  public MediaController(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** Builds the controls inside this view: with no anchor there is no floating window to place. */
  @Override
  public void setAnchorView(View view) {
    super.setAnchorView(null);
  }
}
