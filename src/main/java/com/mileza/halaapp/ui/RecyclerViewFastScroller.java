/*
 * Keeps a handle and an optional bubble in step with a RecyclerView in both directions. List
 * scrolls move the handle through onScrollListener, while touches on the handle column move the
 * handle and jump the list through scrollTo. Both paths map between a y coordinate in this view
 * and a fraction of the list, using the height captured in onSizeChanged. Until setViewsToUse and
 * setRecyclerView are called, handle, bubble and recyclerView stay null and each method skips
 * them.
 */
package com.mileza.halaapp.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scroll bar beside a RecyclerView: dragging its handle scrolls the list, and while dragging a
 * bubble shows the text the adapter gives for the row reached (e.g. the first letter of a name).
 * Its look comes from the layout given to setViewsToUse.
 */
public class RecyclerViewFastScroller extends LinearLayout {

	/** Implemented by the adapter of the scrolled list. */
	public interface BubbleTextGetter {
		/**
		 * position is the adapter position the drag has reached.
		 */
		String getTextToShowInBubble(int position);
	}

	private TextView bubble;
	private View handle;
	private RecyclerView recyclerView;
	private int height;

	/**
	 * While the handle is selected the user is dragging, so list-driven updates are skipped to
	 * keep the handle under the finger.
	 */
	private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			if (handle == null || handle.isSelected()) {
				return;
			}
			int offset = recyclerView.computeVerticalScrollOffset();
			// The scrollable distance is the content length minus the visible part. For example,
			// offset 300 of a 1200 range in a 600 px scroller centres the handle at y 150; a range
			// of 0 or less means everything fits, so the handle stays at the top.
			int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
			setPositions(range <= 0 ? 0 : height * (float) offset / range);
		}
	};

	public RecyclerViewFastScroller(Context context) {
		super(context);
		init();
	}

	public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		// Lets the handle and bubble draw beyond this view's own bounds.
		setClipChildren(false);
	}

	/** Inflates the scroller's layout into this view and takes its bubble and handle. */
	public void setViewsToUse(int layoutResId, int bubbleResId, int handleResId) {
		LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
		bubble = (TextView) findViewById(bubbleResId);
		if (bubble != null) {
			bubble.setVisibility(INVISIBLE);
		}
		handle = findViewById(handleResId);
	}

	public void setRecyclerView(RecyclerView recyclerView) {
		// Moves the listener from the old list to the new one, so the scroller never reacts to a
		// list it no longer tracks; passing null only detaches.
		if (this.recyclerView != recyclerView) {
			if (this.recyclerView != null) {
				this.recyclerView.removeOnScrollListener(onScrollListener);
			}
			this.recyclerView = recyclerView;
			if (recyclerView != null) {
				recyclerView.addOnScrollListener(onScrollListener);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		height = h;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press left of the handle column is refused, so touches on the list side pass
				// through. An accepted press falls into ACTION_MOVE, so the press itself jumps the
				// list.
				if (handle != null && event.getX() < handle.getX() - handle.getPaddingLeft()) {
					return false;
				}
				if (handle != null) {
					handle.setSelected(true);
				}
				// fall through
			case MotionEvent.ACTION_MOVE:
				// Order matters here: setPositions moves the handle first, because scrollTo reads
				// the handle's new y to detect the top and bottom ends.
				setPositions(event.getY());
				scrollTo(event.getY());
				if (bubble != null) {
					bubble.setVisibility(VISIBLE);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (handle != null) {
					handle.setSelected(false);
				}
				if (bubble != null) {
					bubble.setVisibility(INVISIBLE);
				}
				return true;
		}
		return super.onTouchEvent(event);
	}

	private void scrollTo(float y) {
		if (recyclerView == null || recyclerView.getAdapter() == null) {
			return;
		}
		int itemCount = recyclerView.getAdapter().getItemCount();
		if (itemCount == 0) {
			return;
		}
		float proportion;
		// At either end the fraction is pinned to 0 or 1. This lets the first and last rows be
		// reached even though a centred handle stops short of the edges.
		if (handle != null && handle.getY() == 0) {
			proportion = 0f;
		} else if (handle != null && handle.getY() + handle.getHeight() >= height) {
			proportion = 1f;
		} else {
			proportion = height == 0 ? 0f : y / height;
		}
		// For example, 50 items with y 300 in a 600 px view gives 0.5 × 50 = 25. A proportion of 1
		// would give 50, which the clamp turns into 49, the last row.
		int position = clamp(0, itemCount - 1, (int) (proportion * itemCount));
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		// With a LinearLayoutManager the row is placed at the top of the list; other managers only
		// scroll it into view.
		if (layoutManager instanceof LinearLayoutManager) {
			((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
		} else {
			recyclerView.scrollToPosition(position);
		}
		if (bubble != null && recyclerView.getAdapter() instanceof BubbleTextGetter) {
			bubble.setText(((BubbleTextGetter) recyclerView.getAdapter()).getTextToShowInBubble(position));
		}
	}

	private void setPositions(float y) {
		if (handle != null) {
			int handleHeight = handle.getHeight();
			// The handle is centred on y and the bubble's bottom sits at y, each clamped inside
			// the view. A 40 px handle at y 10 would start at -10, so it is held at 0.
			handle.setY(clamp(0, height - handleHeight, (int) (y - handleHeight / 2)));
		}
		if (bubble != null) {
			int bubbleHeight = bubble.getHeight();
			bubble.setY(clamp(0, height - bubbleHeight, (int) (y - bubbleHeight)));
		}
	}

	private static int clamp(int min, int max, int value) {
		// When max is below min, as when a child is taller than the view, max wins and the result
		// is negative.
		return Math.min(Math.max(min, value), max);
	}
}
