// Stand-in for TwinklingRefreshLayout: pull down to refresh, pull up to load more, no animation.
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class TwinklingRefreshLayout extends FrameLayout {
    private final int touchSlop;
    private RefreshListenerAdapter listener;
    private boolean enableRefresh = true;
    private boolean enableLoadmore = true;
    private boolean refreshing;
    private boolean loading;
    private float downY;

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        this.listener = listener;
    }

    public void setEnableRefresh(boolean enable) {
        enableRefresh = enable;
    }

    public void setEnableLoadmore(boolean enable) {
        enableLoadmore = enable;
    }

    /**
     * Only clears the flag, whereas the library also animates the header closed.
     */
    public void finishRefreshing() {
        refreshing = false;
    }

    public void finishLoadmore() {
        loading = false;
    }

    /**
     * Any pull beyond the touch slop triggers a refresh here, while the library first needs the
     * header pulled to its full height.
     */
    private boolean canPullDown(float dy) {
        View child = getChildAt(0);
        return dy > touchSlop && enableRefresh && !refreshing && (child == null || !child.canScrollVertically(-1));
    }

    private boolean canPullUp(float dy) {
        View child = getChildAt(0);
        return dy < -touchSlop && enableLoadmore && !loading && (child == null || !child.canScrollVertically(1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = ev.getY() - downY;
            return canPullDown(dy) || canPullUp(dy);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dy = ev.getY() - downY;
            if (canPullDown(dy)) {
                refreshing = true;
                if (listener != null) listener.onRefresh(this);
            } else if (canPullUp(dy)) {
                loading = true;
                if (listener != null) listener.onLoadMore(this);
            }
        }
        return true;
    }
}
