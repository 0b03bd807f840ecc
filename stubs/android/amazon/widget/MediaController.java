/*
 * Stand-in for the device vendor's amazon.widget.MediaController, which no registry serves: the
 * plain android.widget.MediaController, inflatable from a layout.
 */
package amazon.widget;

import android.content.Context;
import android.util.AttributeSet;

public class MediaController extends android.widget.MediaController {

  public MediaController(Context context) {
    super(context);
  }

  public MediaController(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
