package com.fenremex.sitinurhaliza;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adapts its span count to the width of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Mirrors the superclass span count and is kept in step by the setSpanCount() override.
	 */
	protected int spanCount;
	/** The requested span count, the base for every computation. */
	protected final int baseSpanCount;
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		this.baseSpanCount = spanCount;
	}

	/**
	 * Returns the input unchanged when no view is attached, the width is still 0, or the screen is
	 * not large.
	 */
	protected final int computeSpanCount(int spanCount) {
		// Make sure we have a reference to the recycler view and context
		RecyclerView rv = recyclerRef.get();
		if (rv == null) {
			return spanCount;
		}
		
		// Now we need to wait for the recycler view width to be calculated
	    if (rv.getWidth() == 0) {
			ViewTreeObserver obs = rv.getViewTreeObserver();
			obs.addOnGlobalLayoutListener(new SpanCountUpdater(rv));
			return spanCount;
	    }
	    Context c = rv.getContext();
	    
	    // Only large screens get an adapted span count
	    if (!ScreenUtils.isLargeScreen(c)) {
	    	return spanCount;
	    }
	    
	    // Try span counts from spanCount up to spanCount + 8 and pick the one whose column width is
	    // closest to the reference width divided by the requested span count.
	    int width = rv.getWidth();
		// Worked example: reference width 1200 and spanCount 3 give a target of 400. With a width
		// of 2000, 4 columns give a difference of 100 and 5 give 0; 6 give 67, which stops the
		// search, so 5 is chosen.
		int targetColumnWidth = ScreenUtils.getReferenceWidth(c) / spanCount;
		int bestDifference = Integer.MAX_VALUE;
		int bestColumnCount = spanCount;
		int previousDifference = Integer.MAX_VALUE;
		// Only counts from spanCount to spanCount + 8 are tried, so the result is never below the
		// input. spanCount must be greater than 0.
		for (int extraColumns = 0; extraColumns < 9; extraColumns++) {
			int columnCount = spanCount + extraColumns;
			int colWidth = width / columnCount;
			int difference = Math.abs(colWidth - targetColumnWidth);
			if (difference < bestDifference) {
				bestDifference = difference;
				bestColumnCount = columnCount;
			} else if (difference > previousDifference) {
				// We assume there is a single minimum. Else, we return the value of first minimum
				break;
			}
			previousDifference = difference;
		}
		spanCount = bestColumnCount;
		
		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerRef = new WeakReference<RecyclerView>(view);
		// The base is the requested count, so repeated attaches give the same span count.
		setSpanCount(computeSpanCount(baseSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// Get the view tree observer
			ViewTreeObserver obs = recyclerView.getViewTreeObserver();
			
			// One time observing is enough
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// removeOnGlobalLayoutListener() exists only from API 16, so older versions need
				// the deprecated method.
				obs.removeGlobalOnLayoutListener(this);
			} else {
				obs.removeOnGlobalLayoutListener(this);
			}
			
			// Update span count
			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(
				computeSpanCount(baseSpanCount)
			);
		}

	}

}
