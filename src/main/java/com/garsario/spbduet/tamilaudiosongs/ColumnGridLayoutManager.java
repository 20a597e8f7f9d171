/*
 * Picks the grid column count from the RecyclerView's actual width, but only on large screens.
 * Elsewhere it keeps the count it is given. The view is held by a weak reference set on attach and
 * cleared on detach. When the view has not been laid out yet, a one-shot global layout listener
 * runs the calculation again once the width is known. setSpanCount keeps the spanCount field in
 * step with the base class, so each recalculation starts from the last count applied.
 */
package com.garsario.spbduet.tamilaudiosongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Being weak, this reference does not keep the view alive. An empty reference makes
     * computeSpanCount return its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    /**
     * Aims for columns about as wide as the screen width divided by spanCount, so a wider
     * RecyclerView gets more columns.
     */
    protected final int computeSpanCount(@SuppressWarnings("SameParameterValue") int spanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (null == recyclerView) {
            return spanCount;    //this may not be the best value
        } else {
            if (0 == recyclerView.getWidth()) {
                // A width of 0 means the view has no layout yet, so the count is worked out again
                // in ColumnLayoutListener once layout finishes.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
                return spanCount;   //this may not be the best value
            } else {
                Context context = recyclerView.getContext();
                if (ScreenUtils.isLargeScreen(context)) {
                    int recyclerWidthPx = recyclerView.getWidth();
                    final int targetWidthPx = ScreenUtils.getScreenWidthPx(context) / spanCount;
                    int spanCountMinusDiffPx = spanCount;
                    int minimumDiffPx = Integer.MAX_VALUE;
                    int prevDiffPx = Integer.MAX_VALUE;
                    int diffPx;
                    // try up to 9 column counts and keep the one whose width is closest to the target
                    for (int i = 0; i < 9; i++) {
                        int columns = spanCount + i;
                        int columnWidthPx = recyclerWidthPx / columns;
                        diffPx = Math.abs(columnWidthPx - targetWidthPx);
                        if (diffPx < minimumDiffPx) {
                            spanCountMinusDiffPx = columns;
                            minimumDiffPx = diffPx;
                        } else {
                            if (diffPx > prevDiffPx) {
                                //assume we've passed the minimum distance
                                break;
                            }
                        }
                        prevDiffPx = diffPx;

                    }
                    return spanCountMinusDiffPx;
                } else {
                    return spanCount;
                }
            }
        }
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            RecyclerView view = this.recyclerView;

            // Removing the listener first makes it run once only. Before Jelly Bean only the older
            // removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            //noinspection ConstantConditions
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(
                    ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // After detach the next computeSpanCount returns its argument unchanged.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    public ColumnGridLayoutManager(Context context,
                                   @SuppressWarnings("SameParameterValue") int spanCount) {
        super(context, spanCount);
    }
}
