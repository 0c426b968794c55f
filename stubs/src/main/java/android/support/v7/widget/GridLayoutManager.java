package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the Android support library's GridLayoutManager (published on Google's repository
 * only): the span count and span sizes that the stand-in RecyclerView lays its rows out by.
 */
public class GridLayoutManager extends RecyclerView.LayoutManager {
    private final int spanCount;
    private SpanSizeLookup spanSizeLookup;

    public GridLayoutManager(Context context, int spanCount) {
        // No check here; the support library throws for a span count below 1.
        this.spanCount = spanCount;
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        this.spanSizeLookup = spanSizeLookup;
    }

    @Override
    int spanCount() {
        return spanCount;
    }

    @Override
    int spanSize(int position) {
        return spanSizeLookup == null ? 1 : spanSizeLookup.getSpanSize(position);
    }

    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int position);
    }
}
