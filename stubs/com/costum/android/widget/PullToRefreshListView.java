/*
 * Stand-in for com.costum.android.widget.PullToRefreshListView (a pull-to-refresh ListView
 * library). A header row sits at position 0, so adapter rows start at position 1. Pulling the list
 * down from its top shows the header; released far enough, it turns to "loading" and calls
 * OnRefreshListener.onRefresh(); onRefreshComplete() folds the header away again.
 */
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.paptap.pt151383.R;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int IDLE = 0, PULLING = 1, RELEASE_TO_REFRESH = 2, REFRESHING = 3;
    /** How far, in dp, the header must be pulled before a release refreshes. */
    private static final int REFRESH_DISTANCE_DP = 60;

    private OnRefreshListener onRefreshListener;
    private LinearLayout headerView;
    private TextView headerText;
    private ProgressBar headerProgress;
    private int refreshState = IDLE;
    private float pullStartY = -1;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The header holds only a spinner and a line of text in this stub, while the library's header
     * also shows an arrow image and a last-updated line.
     */
    private void init(Context context) {
        int pad = dp(10);
        headerView = new LinearLayout(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setPadding(pad, 0, pad, 0);
        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerProgress.setVisibility(GONE);
        headerText = new TextView(context);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        headerText.setPadding(pad, pad, pad, pad);
        headerView.addView(headerProgress);
        headerView.addView(headerText);
        // The header is no adapter row: it is not clickable and shifts the rows by one.
        addHeaderView(headerView, null, false);
        setRefreshState(IDLE, 0);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /** Shows the header as loading and calls the refresh listener. */
    public void onRefresh() {
        setRefreshState(REFRESHING, 0);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    /** Ends a refresh: the header folds away and the list is ready for the next pull. */
    public void onRefreshComplete() {
        setRefreshState(IDLE, 0);
    }

    protected boolean isRefreshing() {
        return refreshState == REFRESHING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pullStartY = isAtTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (refreshState == REFRESHING) {
                    break;
                }
                if (pullStartY < 0 && isAtTop()) {
                    pullStartY = ev.getY();
                }
                if (pullStartY >= 0) {
                    // The header stretches by half the finger's travel.
                    int pulled = (int) ((ev.getY() - pullStartY) / 2);
                    if (pulled > 0) {
                        setRefreshState(pulled >= dp(REFRESH_DISTANCE_DP) ? RELEASE_TO_REFRESH : PULLING, pulled);
                    } else if (refreshState != IDLE) {
                        setRefreshState(IDLE, 0);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pullStartY = -1;
                if (refreshState == RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    onRefresh();
                } else if (refreshState == PULLING || refreshState == RELEASE_TO_REFRESH) {
                    setRefreshState(IDLE, 0);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    private void setRefreshState(int state, int pulled) {
        refreshState = state;
        switch (state) {
            case IDLE:
                headerText.setVisibility(GONE);
                headerProgress.setVisibility(GONE);
                headerView.setPadding(headerView.getPaddingLeft(), 0, headerView.getPaddingRight(), 0);
                break;
            case PULLING:
            case RELEASE_TO_REFRESH:
                headerText.setText(state == PULLING ? R.string.pull_to_refresh_pull : R.string.pull_to_refresh_release);
                headerText.setVisibility(VISIBLE);
                headerProgress.setVisibility(GONE);
                headerView.setPadding(headerView.getPaddingLeft(), pulled, headerView.getPaddingRight(), 0);
                break;
            case REFRESHING:
                headerText.setText(R.string.pull_to_refresh_loading);
                headerText.setVisibility(VISIBLE);
                headerProgress.setVisibility(VISIBLE);
                headerView.setPadding(headerView.getPaddingLeft(), 0, headerView.getPaddingRight(), 0);
                break;
        }
    }

    protected int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
