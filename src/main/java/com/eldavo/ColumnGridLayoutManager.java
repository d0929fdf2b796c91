package com.eldavo;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Grid whose column count, with adaptive columns on, gives items closest to the display width
 * divided by the last span count. spanCount has no initializer, so a value set through
 * setSpanCount during the superclass constructor is kept.
 */
public class ColumnGridLayoutManager extends android.support.v7.widget.GridLayoutManager {
	// Last span count set on this layout manager
	protected int spanCount;
	/**
	 * Weak so a detached RecyclerView is not kept alive. While it is empty, computeSpanCount
	 * returns the default.
	 */
	protected WeakReference<android.support.v7.widget.RecyclerView> recyclerRef = new WeakReference<android.support.v7.widget.RecyclerView>(null);

	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
	}
	protected final class SpanCountLayoutListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener {
		// RecyclerView whose layout is awaited
		private android.support.v7.widget.RecyclerView recyclerView;

		public SpanCountLayoutListener(android.support.v7.widget.RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		public final void onGlobalLayout() {
			// Remove the layout listener, then recompute the span count now that the width is known
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				// removeOnGlobalLayoutListener exists only from API 16.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// The count is set on this layout manager, whichever one the view holds now.
			setSpanCount(computeSpanCount(spanCount));
		}
	}
	/**
	 * Find the span count whose item width best matches the target item width
	 * @param defaultSpanCount	Default span count to use
	 * @return Optimum span count or the default span count passed in
	 */
	protected final int computeSpanCount(int defaultSpanCount) {
		int optimumSpanCount = defaultSpanCount;
		android.support.v7.widget.RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView != null) {
			// If the width is 0, the view hasn't been laid out yet so add a layout listener so we can compute
			// the optimum span count later
			if (0 == recyclerView.getWidth()) {
				// Until layout the default is returned. The listener recomputes once and removes
				// itself first.
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
			} else {
				Context context = recyclerView.getContext();
				if (DisplayUtils.useAdaptiveColumns(context)) {
					optimumSpanCount = defaultSpanCount;
					int recyclerWidth = recyclerView.getWidth();
					// Target item width
					int targetItemWidth = DisplayUtils.getDisplayWidth(context) / defaultSpanCount;
					// Smallest difference between item width and target width found so far
					int bestDiff = Integer.MAX_VALUE;
					// Difference found in the previous step
					int previousDiff = Integer.MAX_VALUE;
					// Tries at most 9 counts, from the default up to the default plus 8, and stops
					// once the difference starts growing.
					for (int i = 0; i < 9; i++) {
						int columnCount = defaultSpanCount + i;
						// Difference between current item width and target item width
						int difference = Math.abs(recyclerWidth / columnCount - targetItemWidth);
						if (difference < bestDiff) {
							bestDiff = difference;
							// It's a better fit, so save # columns
							optimumSpanCount = columnCount;
						} else if (difference > previousDiff) {
							break;
						}
						previousDiff = difference;
					}
				}
			}
		}

		return optimumSpanCount;
	}
	/**
	 * Get notified when the GridLayoutManager is attached to the RecyclerView. Once attached compute the optimum span count
	 * @param view The RecyclerView this LayoutManager is bound to
	 */
	@Override
	public void onAttachedToWindow(android.support.v7.widget.RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerRef = new WeakReference<android.support.v7.widget.RecyclerView>(view);
		// Initialize span count
		setSpanCount(computeSpanCount(spanCount));
	}
	/**
	 * Get notified when the GridLayoutManager is detached from the RecyclerView. Needed by computeSpanCount()
	 * @param view		The RecyclerView this LayoutManager is bound to
	 * @param recycler 	The recycler to use for detached views
	 */
	@Override
	public void onDetachedFromWindow(android.support.v7.widget.RecyclerView view, android.support.v7.widget.RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<android.support.v7.widget.RecyclerView>(null);
	}
	/**
	 * Set the span count and remember it for later recomputation
	 * @param spanCount Number of spans
	 */
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Keep track of span count
		this.spanCount = spanCount;
	}
}
