/*
 * Stand-in for com.agimind.widget.SlideHolder (a side-menu layout library). Its first child is the
 * menu, laid at the left edge and hidden while closed; its second child is the content, which
 * slides right by the menu's width to show the menu. open(), close() and toggle() move between
 * the two; setSpeed scales the slide's pace; setAllowInterceptTouch lets a swipe from the left
 * edge open the menu and a tap on the moved content close it.
 */
package com.agimind.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlideHolder extends FrameLayout {

    private static final long BASE_DURATION = 300L;
    private static final int EDGE_DP = 24;

    private boolean opened = false;
    private boolean allowInterceptTouch = true;
    private float speed = 1f;
    private float downX, downY;

    public SlideHolder(Context context) {
        super(context);
    }

    public SlideHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View menu = getMenuView();
        if (menu != null) {
            menu.setVisibility(opened ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setAllowInterceptTouch(boolean allow) {
        allowInterceptTouch = allow;
    }

    /** 1 is the normal pace; 2 slides twice as fast. */
    public void setSpeed(float speed) {
        if (speed > 0) {
            this.speed = speed;
        }
    }

    public void open() {
        if (opened) {
            return;
        }
        opened = true;
        View menu = getMenuView();
        if (menu != null) {
            menu.setVisibility(View.VISIBLE);
        }
        slideContentTo(getMenuWidth(), null);
    }

    public void close() {
        if (!opened) {
            return;
        }
        opened = false;
        final View menu = getMenuView();
        slideContentTo(0, new Runnable() {
            @Override
            public void run() {
                if (!opened && menu != null) {
                    menu.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void toggle() {
        if (opened) {
            close();
        } else {
            open();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!allowInterceptTouch) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // A touch on the moved content of an open holder belongs to the holder.
                return opened && downX > getMenuWidth();
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                return !opened && downX < EDGE_DP * getResources().getDisplayMetrics().density
                        && dx > slop && Math.abs(dx) > Math.abs(ev.getY() - downY);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!allowInterceptTouch) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            toggle();
        }
        return true;
    }

    private View getMenuView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private View getContentView() {
        return getChildCount() > 1 ? getChildAt(1) : (getChildCount() == 1 ? getChildAt(0) : null);
    }

    private int getMenuWidth() {
        View menu = getMenuView();
        if (menu == null) {
            return 0;
        }
        int width = menu.getWidth();
        if (width == 0 && menu.getLayoutParams() != null && menu.getLayoutParams().width > 0) {
            width = menu.getLayoutParams().width;
        }
        return width;
    }

    private void slideContentTo(float x, Runnable endAction) {
        View content = getContentView();
        if (content == null) {
            if (endAction != null) {
                endAction.run();
            }
            return;
        }
        content.animate().cancel();
        android.view.ViewPropertyAnimator slide = content.animate().translationX(x)
                .setDuration((long) (BASE_DURATION / speed));
        if (endAction != null) {
            slide.withEndAction(endAction);
        }
    }
}
