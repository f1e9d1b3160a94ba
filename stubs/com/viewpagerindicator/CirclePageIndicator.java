/*
 * Stand-in for com.viewpagerindicator.CirclePageIndicator (a ViewPager indicator library): a row
 * of dots, one per page of the support-v4 ViewPager it is set on, each outlined in the stroke
 * colour, the current page's filled with the fill colour. It follows the pager's page changes.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(Color.GRAY);
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    /**
     * This stub accepts a pager with no adapter and then draws no dots, unlike the library's
     * setViewPager, which throws IllegalStateException for such a pager.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.setOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        float stroke = strokePaint.getStrokeWidth();
        // Each dot takes two radii, with one dot's width between neighbours.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * 2 * radius
                + Math.max(0, count - 1) * 2 * radius + 2 * stroke);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + 2 * stroke);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float rowWidth = count * 2 * radius + (count - 1) * 2 * radius;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + radius + i * 4 * radius;
            if (i == currentPage) {
                canvas.drawCircle(cx, cy, radius, fillPaint);
            }
            canvas.drawCircle(cx, cy, radius, strokePaint);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    /**
     * This stub ignores scrolling, so the filled dot jumps only when a page is selected; the
     * library's indicator moves it along with the swipe unless snap is set.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
