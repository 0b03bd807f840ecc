/*
 * Grid cell that inflates the selectable_thumb layout into itself, holding an image, a selection
 * mask, a check mark and a type placeholder. The adapter sets handle and pos, then calls
 * showPlaceholder until the loader delivers a bitmap through setImageBitmap, which hides the
 * placeholder. showSelected shows or hides the mask and check together.
 */
package com.amazon.photos.importer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amazon.photos.importer.R;
import com.amazon.photos.importer.model.AssetInfo;
import com.amazon.photos.importer.model.MtpHandle;
import com.amazon.photos.importer.util.L;

/**
 * Grid item that allows selection by tapping and can update its contents.
 */
public final class SelectableThumb extends RelativeLayout implements ImageHolder {

  private static final L.Tag tag = L.tag(SelectableThumb.class);
  /**
   * Must be set before showPlaceholder, which reads handle.info to pick the video or photo
   * drawable.
   */
  public MtpHandle handle;
  // position in the list, used to check whether a recycled view needs a new image
  public int pos;
  SquareImageView imgView;
  SquareImageView mask;
  ImageView check;
  ImageView placeholder;
  private Drawable videoPlaceholder;
  private Drawable photoPlaceholder;

  public SelectableThumb(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public SelectableThumb(Context context) {
    super(context);
    init(context);
  }

  /**
   * Shared by both constructors. Inflating with attachToRoot true adds the layout as children of
   * this view and returns this view as rootView.
   */
  private void init(Context context) {
    View rootView = LayoutInflater.from(context).inflate(R.layout.selectable_thumb, this, true);
    assert rootView != null;

    imgView = (SquareImageView) rootView.findViewById(R.id.img);
    mask = (SquareImageView) rootView.findViewById(R.id.mask);
    check = (ImageView) rootView.findViewById(R.id.check);
    placeholder = (ImageView) rootView.findViewById(R.id.placeholder);

    // The overlays start hidden until selection or loading state is applied.
    mask.setVisibility(GONE);
    check.setVisibility(GONE);
    placeholder.setVisibility(GONE);

    // Both placeholders are loaded once per cell and reused every time the cell is recycled.
    videoPlaceholder = context.getResources().getDrawable(R.drawable.placeholder_video_small);
    photoPlaceholder = context.getResources().getDrawable(R.drawable.placeholder_photo_small);
  }

  @Override
  public void setImageBitmap(Bitmap imageBitmap) {
    imgView.setImageBitmap(imageBitmap);
    placeholder.setVisibility(GONE);
  }

  @Override
  public void showPlaceholder() {
    placeholder.setVisibility(VISIBLE);
    placeholder.setImageDrawable(AssetInfo.isVideo(handle.info) ? videoPlaceholder : photoPlaceholder);
    // Clears the image so a recycled cell does not show the previous asset's bitmap.
    imgView.setImageDrawable(null);
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    imgView.setImageDrawable(drawable);
  }

  @Override
  public MtpHandle handle() {
    return handle;
  }

  @Override
  public Drawable getImageDrawable() {
    return imgView.getDrawable();
  }

  @Override
  public void setImageVisibility(int visibility) {
    imgView.setVisibility(visibility);
  }

  public void showSelected(boolean selected) {
    mask.setVisibility(selected ? VISIBLE : GONE);
    check.setVisibility(selected ? VISIBLE : GONE);
  }
}
