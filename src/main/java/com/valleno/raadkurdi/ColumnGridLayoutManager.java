/*
 * Keeps a grid's span count matched to the RecyclerView it is attached to, recomputing it in
 * onAttachedToWindow. If the view has no width yet, a one-shot SpanCountUpdater waits for the next
 * global layout to recompute it. The setSpanCount override keeps the spanCount field in step, so
 * each recompute starts from the last applied count.
 */
package com.valleno.raadkurdi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * Weak, so the layout manager does not keep a detached view alive; it is cleared on detach.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
  protected int spanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  /**
   * On large screens it aims at a column width of screen width divided by spanCount, then tries
   * spanCount through spanCount+8 and stops as soon as the difference from that width starts to
   * grow. Example: screen 1200, spanCount 3, target 400; view width 800 gives 266 (diff 134) at 3
   * and 200 (diff 200) at 4, so it returns 3.
   */
  protected final int computeSpanCount(int spanCount) {
    final RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) return spanCount;

    // Width is zero in onAttachedToWindow but we know that onGlobalLayout will
    // be called.
    if (recyclerView.getWidth() == 0) {
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
        new SpanCountUpdater(recyclerView));
      return spanCount;
    }

    final Context context = recyclerView.getContext();
    if (DisplayUtils.isLargeScreen(context)) {
      final int columnWidth = DisplayUtils.getScreenWidth(context) / spanCount;

      // try up to 9 span counts, starting with the given one, and keep the one
      // whose column width comes closest to the target width
      int lastDiff = Integer.MAX_VALUE;
      int bestSpanCount = spanCount;
      int bestDiff = Integer.MAX_VALUE;
      for (int i = 0; i < 9; i++) {  
        final int count = spanCount + i;
        final int width = recyclerView.getWidth() / count;
        final int diff = Math.abs(width - columnWidth);
        if (diff < bestDiff) {

          bestSpanCount = spanCount + i;
          bestDiff = diff;
        } else if (diff > lastDiff) {
          return bestSpanCount;
        }
        lastDiff = diff;
      }
      return bestSpanCount;
    } else {
      recyclerView.getWidth();
    }
    return spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);

    recyclerViewRef = new WeakReference<RecyclerView>(view);
    setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);

    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);

    this.spanCount = spanCount;
  }

  /**
   * Holds a strong reference to the view until the next layout, then recomputes through the outer
   * manager.
   */
  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      // removeOnGlobalLayoutListener exists only from API 16, so older versions use the deprecated
      // name; removing the listener first makes it run once.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      final GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
      layoutManager.setSpanCount(computeSpanCount(spanCount));
    }
  }
}
