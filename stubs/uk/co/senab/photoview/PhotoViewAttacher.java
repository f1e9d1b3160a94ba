/*
 * Stand-in for uk.co.senab.photoview.PhotoViewAttacher (an image zoom library), the helper that
 * Slider hands to ImageLoader with each page's ImageView. Attached to an ImageView, it shows the
 * picture whole and centred, zooms with a pinch or a double tap, and pans a zoomed picture with a
 * drag. update() refits the view after its drawable has changed (ImageLoader calls it once the
 * picture is set).
 */
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Draws the picture through a fit-to-view base matrix composed with a user zoom matrix, and
 * rebuilds the result after each gesture or size change.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(imageView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (getScale() > 1.01f) {
                            zoomMatrix.reset();
                            apply();
                        } else {
                            // This stub toggles between 1x and 2x on a double tap, whereas the
                            // library cycles through three scale levels.
                            zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                        }
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                        if (getScale() <= 1.01f) {
                            return false;
                        }
                        // The drag is not clamped here, so a zoomed picture can be pulled past its
                        // edges; the library keeps it within bounds.
                        zoomMatrix.postTranslate(-dx, -dy);
                        apply();
                        return true;
                    }
                });
        update();
    }

    /** Fits the current drawable into the view, centred, and drops any zoom. */
    public void update() {
        zoomMatrix.reset();
        baseMatrix.reset();
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            baseMatrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    private float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        handled = gestureDetector.onTouchEvent(event) || handled;
        // A zoomed picture keeps the drag from the pager; at full view the pager may page on.
        if (v.getParent() != null) {
            // The library can let the parent take the drag when a zoomed picture reaches its edge,
            // but this stub blocks the parent for as long as the picture is zoomed.
            v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f);
        }
        return handled || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        zoomMatrix.postScale(target / scale, target / scale, focusX, focusY);
        if (target <= 1f) {
            zoomMatrix.reset();
        }
        apply();
    }

    private void apply() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        imageView.setImageMatrix(drawMatrix);
    }
}
