/*
 * Wraps the ViewPager and its state adapter. The adapter's count reads Assets live, so callers
 * must call notifyDataSetChanged after adding or removing items. Every page change, whether from a
 * swipe or from show, updates the header subtitle through ActionBar. The showInfo flag is read by
 * ActionBar when it builds the single-mode menu.
 */
package com.amazon.photos.importer.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.amazon.photos.importer.AppContext;
import com.amazon.photos.importer.R;
import com.amazon.photos.importer.model.Event;
import com.amazon.photos.importer.view.anim.VisibilityAnimator;

/**
 * The full-screen pager of single mode: one SingleItemView page per asset.
 */
public class PreviewPager {
  private final AppContext app = AppContext.app;
  public final RotatableViewPager pager;
  /** whether the info panel is wanted */
  public boolean showInfo;
  private final FragmentStatePagerAdapter adapter;
  private final VisibilityAnimator anim;

  public PreviewPager() {
    pager = (RotatableViewPager) app.activity.findViewById(R.id.previewPager);
    adapter = new FragmentStatePagerAdapter(app.activity.getSupportFragmentManager()) {
      @Override
      public Fragment getItem(int pos) {
        // FragmentStatePagerAdapter may save and destroy pages that are off screen and ask for
        // them again later, so each call builds a fresh page for that position.
        return new SingleItemView(pos);
      }

      @Override
      public int getCount() {
        return app.assets.size();
      }

      @Override
      public int getItemPosition(Object page) {
        // pages are rebuilt, so that they follow deletions
        return PagerAdapter.POSITION_NONE;
      }
    };
    pager.setAdapter(adapter);
    pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int pos) {
        app.view.actionBar.updateSubtitle(pos);
      }
    });
    anim = new VisibilityAnimator(app.activity, pager, R.anim.fade_in, R.anim.fade_out);
  }

  /** Moves to that page; the pager's visibility is left alone. */
  public void show(int pos) {
    show(pos, false);
  }

  public void show(int pos, boolean smooth) {
    // The subtitle is set here as well, so it is right even when pos is already the current page
    // and no page-selected callback comes.
    pager.setCurrentItem(pos, smooth);
    app.view.actionBar.updateSubtitle(pos);
  }

  public void hide(boolean animate) {
    // Only hiding animates here; making the pager visible is left to the caller.
    if (animate)
      anim.hide();
    else
      pager.setVisibility(View.GONE);
  }

  public boolean isVisible() {
    return pager.getVisibility() == View.VISIBLE;
  }

  public int getCurrentItem() {
    return pager.getCurrentItem();
  }

  public void notifyDataSetChanged() {
    adapter.notifyDataSetChanged();
  }

  public void toggleInfo() {
    // The flag flips before the event is posted and before updateMenu reads it, so the pages and
    // the menu both see the new value.
    showInfo = !showInfo;
    app.bus.post(new Event.ShowInfo());
    app.view.actionBar.updateMenu(ViewManager.ViewMode.SINGLE);
  }
}
