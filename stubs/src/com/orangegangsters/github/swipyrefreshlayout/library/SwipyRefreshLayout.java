// Stand-in for the SwipyRefreshLayout library's SwipyRefreshLayout
// (com.orangegangsters.github.swipyrefreshlayout.library), which no registry here serves. A
// FrameLayout around one scrolling child: a vertical drag past a threshold from the child's top
// (pull down) or bottom (pull up) starts a refresh. No spinner is drawn.
package com.orangegangsters.github.swipyrefreshlayout.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipyRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh(SwipyRefreshLayoutDirection direction);
	}

	private static final int REFRESH_DISTANCE_DP = 64;

	private final int touchSlop;
	private final float refreshDistance;
	private OnRefreshListener listener;
	private boolean refreshing;
	private float downY;

	public SwipyRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipyRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		refreshDistance = REFRESH_DISTANCE_DP * getResources().getDisplayMetrics().density;
	}

	/** The spinner's colours; this stand-in draws no spinner. */
	public void setColorScheme(int... colorResIds) {
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		}
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && direction(ev.getY() - downY, touchSlop) != null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			SwipyRefreshLayoutDirection direction = direction(ev.getY() - downY, refreshDistance);
			if (direction != null && !refreshing && listener != null) {
				refreshing = true;
				listener.onRefresh(direction);
			}
		}
		return true;
	}

	/** TOP for a pull down with the child at its top, BOTTOM for a pull up with it at its bottom. */
	private SwipyRefreshLayoutDirection direction(float dy, float minDistance) {
		View child = getChildAt(0);
		if (dy > minDistance && (child == null || !child.canScrollVertically(-1))) {
			return SwipyRefreshLayoutDirection.TOP;
		}
		if (dy < -minDistance && (child == null || !child.canScrollVertically(1))) {
			return SwipyRefreshLayoutDirection.BOTTOM;
		}
		return null;
	}
}
