/*
 * Stand-in for com.costum.android.widget.PullAndLoadListView (a pull-to-refresh and load-more
 * ListView library). On top of PullToRefreshListView's header row at position 0, a footer with a
 * progress spinner closes the list: when scrolling brings the last row into view while rows lie
 * beyond the screen, it calls OnLoadMoreListener.onLoadMore() once, until onLoadMoreComplete().
 */
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class PullAndLoadListView extends PullToRefreshListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener onLoadMoreListener;
    private ProgressBar footerProgress;
    private boolean loadingMore = false;

    public PullAndLoadListView(Context context) {
        super(context);
        init(context);
    }

    public PullAndLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullAndLoadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The spinner sits in a wrapper, so the footer row takes no height while it is gone.
        LinearLayout footerView = new LinearLayout(context);
        footerView.setGravity(Gravity.CENTER);
        footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        footerProgress.setPadding(0, dp(8), 0, dp(8));
        footerProgress.setVisibility(GONE);
        footerView.addView(footerProgress);
        addFooterView(footerView, null, false);
        super.setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    /** Shows the footer spinner and calls the load-more listener. */
    public void onLoadMore() {
        loadingMore = true;
        footerProgress.setVisibility(VISIBLE);
        if (onLoadMoreListener != null) {
            onLoadMoreListener.onLoadMore();
        }
    }

    /** Ends a load-more: the spinner hides and the end of the list may ask again. */
    public void onLoadMoreComplete() {
        loadingMore = false;
        footerProgress.setVisibility(GONE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (onLoadMoreListener == null || loadingMore || isRefreshing()) {
            return;
        }
        int rows = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
        // Nothing to page while the rows all fit on the screen.
        if (rows <= 0 || visibleItemCount >= totalItemCount) {
            return;
        }
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            onLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
