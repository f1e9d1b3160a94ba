/*
 * A Gallery that sets a 3D matrix on each child, based on how far the child's centre lies from the
 * gallery's centre. The centred child is drawn flat. The others are turned about the vertical axis
 * and pushed back, both in proportion to that distance, which is capped at one child width.
 */
package devTools;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/** The menu's carousel of module covers: the centred cover in front, the others turned and set back. */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

	/**
	 * Rotation in degrees, and depth in camera units, reached at a distance of one child width or
	 * more.
	 */
	private static final int MAX_ANGLE = 50;
	private static final int SET_BACK = 120;
	private final Camera camera = new Camera();

	public CoverFlow(Context context) {
		super(context);
		// Without this the Gallery never calls getChildStaticTransformation, so no cover would be
		// turned.
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int center = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		int childCenter = child.getLeft() + child.getWidth() / 2;
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		if (child.getWidth() == 0 || childCenter == center) {
			return true;
		}
		// Signed distance in child widths, clamped to [-1, 1]. A 120-wide child centred 60 right
		// of centre gives -0.5, so it turns -25 degrees and is set back 60.
		float offset = Math.max(-1f, Math.min(1f, (float) (center - childCenter) / child.getWidth()));
		Matrix matrix = t.getMatrix();
		// save and restore keep the one shared Camera unchanged from child to child.
		camera.save();
		camera.translate(0, 0, SET_BACK * Math.abs(offset));
		camera.rotateY(offset * MAX_ANGLE);
		camera.getMatrix(matrix);
		camera.restore();
		// Shifting by half the child's size before, and back after, makes the turn pivot on the
		// child's centre rather than its top-left corner.
		matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
		matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
		return true;
	}
}
