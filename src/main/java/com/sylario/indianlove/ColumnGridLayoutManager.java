package com.sylario.indianlove;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that updates its span count from the width of its
 * {@link RecyclerView}.
 *
 * <p>In landscape, it picks the span count, from the requested one up to eight more, whose
 * cell width is closest to the cell width the requested span count gives on the smallest
 * screen width.</p>
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The number of columns this manager is trying to maintain.
     */
    protected int spanCount;

    /**
     * A weak reference, so a detached RecyclerView is not kept alive by this manager. It is
     * cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
    
    // Computes the span count again once the RecyclerView has been laid out.
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        public final void onGlobalLayout() {
            // Removed first so the listener runs once. Before API 16 only the deprecated name
            // exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // If the width is still 0, computeSpanCount registers a new one-shot listener.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * @return The span count to use, or defaultCount while the view is not attached or laid out.
     */
    protected final int computeSpanCount(final int defaultCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView==null) {
            return defaultCount;
        }
        int width = recyclerView.getWidth();
        if (width==0) {
            // A width of 0 means not laid out yet, so the count is computed again after layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultCount;
        }
        final Context context = recyclerView.getContext();
        final int spanCount;
        if (ScreenUtils.isLandscape(context)) {
            // Cell width given by the default span count on the smallest screen width.
            final int preferredCellWidth = ScreenUtils.getSmallestWidth(context)/defaultCount;

            // defaultCount must be above zero, being a divisor. Example: smallest width 1080,
            // count 3 gives 360. A view 1920 wide gives cells of 640, 480, 384 and 320 for counts
            // 3 to 6. The diff grows from 24 to 40 at 6, so 5 is chosen.
            int bestSpanCount = defaultCount;
            int bestDiffWidth = Integer.MAX_VALUE;
            int lastDiffWidth = Integer.MAX_VALUE;
            for (int i=0; i<9; ++i) {
                int currentSpanCount = defaultCount+i;
                int currentCellWidth = width/currentSpanCount;
                int diff = Math.abs(currentCellWidth-preferredCellWidth);
                if (diff<bestDiffWidth) {
                    bestDiffWidth = diff;
                    lastDiffWidth = diff;
                    bestSpanCount = currentSpanCount;
                }
                // Stop searching for the best span count once it starts getting worse.
                else if (diff>lastDiffWidth) {
                    break;
                }
                // Equal diffs keep searching without replacing the best, so ties keep the smaller
                // count.
                lastDiffWidth = diff;
            }

            spanCount = bestSpanCount;
        }
        else {
            spanCount = defaultCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int numColumns) {
        super.setSpanCount(numColumns);
        // A count set from outside becomes the requested one. Computed counts bypass this, so
        // each computation starts again from the requested count.
        spanCount = numColumns;
    }
}
