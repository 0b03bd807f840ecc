/*
 * Lets a bitmap loader fill a view with one camera object's image or a placeholder, and ask which
 * MtpHandle the view currently shows.
 */
package com.amazon.photos.importer.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.amazon.photos.importer.model.MtpHandle;

/**
 * A view that shows the image of one camera object, filled in by BitmapLoader.
 */
public interface ImageHolder {
  void setImageBitmap(Bitmap bitmap);

  void setImageDrawable(Drawable drawable);

  Drawable getImageDrawable();

  void setImageVisibility(int visibility);

  void showPlaceholder();

  MtpHandle handle();
}
