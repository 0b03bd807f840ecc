package com.amazon.photos.importer.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.amazon.photos.importer.util.L;

/**
 * A pager that reports its size to the base pager minus the page margin.
 */
public class RotatableViewPager extends ViewPager
{
  private final L.Tag tag = L.tag(getClass());

  public RotatableViewPager(Context context) {
    super(context);
  }

  public RotatableViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    L.debug(tag, "RotatableViewPager updated size to %sx%s", w, h);
    // Both new and old widths lose the margin, so the base pager sees a consistent change. With
    // w=1080 and a margin of 40, it gets 1040.
    super.onSizeChanged(w - getPageMargin(), h, oldw - getPageMargin(), oldh);
  }
}
