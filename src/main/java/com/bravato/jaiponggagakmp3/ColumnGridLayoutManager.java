package com.bravato.jaiponggagakmp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Automatically computes the number of columns to span based on the width of the RecyclerView
 * and the width of the screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** references the current view, enabling this to keep track of layout changes */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /** the most recently set span count */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recorded so computeSpanCount can be given the last count as its minimum, on attach and
        // again after layout.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // A weak reference does not keep the view reachable after it leaves the window.
        recyclerViewRef = new WeakReference<>(view);
        this.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // While detached, computeSpanCount returns its minimum unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Determines the column span for cells in this grid, starting from the given minimum.
     * If the grid is not laid out yet, this returns the minimum and recomputes the span
     * count once the view has been laid out.
     * @return the span count to use for this grid.
     */
    protected final int computeSpanCount(final int minSpanCount){

        int spanCount = minSpanCount;
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if(recyclerView == null){
            return minSpanCount;
        }

        // A width of 0 means no layout yet. Each such call adds a listener that reruns the
        // computation once, after layout.
        if(recyclerView.getWidth() == 0) {
            // recycler view hasn't been laid out yet.  just return the min and add a layout listener
            // so we can finish the calculation later.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanLayoutListener(recyclerView));
            return minSpanCount;
        }

        final Context context = recyclerView.getContext();
        if(DisplayUtils.isLargeScreen(context)){
            // try up to 9 span counts and keep the one whose column width is closest to
            // the screen width divided by the minimum span count.
            int bestSpanCount = minSpanCount;
            int bestWidthDiff = Integer.MAX_VALUE;
            // Integer division; minSpanCount must be above 0.
            final int idealColumnWidth = DisplayUtils.getScreenWidth(context) / minSpanCount;
            int widthPerColumn;
            int lastDiff = Integer.MAX_VALUE;
            // Stops early once the difference grows after failing to improve. Example: screen 1280
            // and minimum 2 give an ideal of 640. With a recycler width of 1200, 2 columns give
            // 600 (difference 40) and 3 give 400 (difference 240), so 2 is kept.
            for(int i = 0, widthDiff; i < 9; i++){
                spanCount = minSpanCount + i;
                widthPerColumn = recyclerView.getWidth() / spanCount;
                widthDiff = Math.abs(widthPerColumn - idealColumnWidth);
                if(widthDiff < bestWidthDiff){
                    bestSpanCount = spanCount;
                    bestWidthDiff = widthDiff;
                }
                else if(widthDiff > lastDiff){
                    break;
                }
                lastDiff = widthDiff;
            }

            spanCount = bestSpanCount;
        }
        else{
            // otherwise keep the minimum span count.
            spanCount = minSpanCount;
        }

        return spanCount;
    }

    protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before Jelly Bean only the older, deprecated name exists. The listener is removed
            // first so the layout triggered by setSpanCount does not call it again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager)
                    recyclerView.getLayoutManager();
            layoutManager.setSpanCount(
                    computeSpanCount(spanCount));
        }
    }
}
