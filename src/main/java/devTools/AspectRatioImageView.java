/*
 * Sizes an ImageView to the full width its measure spec offers, with a height that keeps the
 * drawable's proportions. When there is no drawable, or its intrinsic size is unknown, it measures
 * as a plain ImageView.
 */
package devTools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView as wide as its parent allows, and as tall as its image's proportions make it. */
public class AspectRatioImageView extends ImageView {

	public AspectRatioImageView(Context context) {
		super(context);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		// Drawables with no intrinsic size report -1. Requiring both sides above zero also keeps
		// the division below from dividing by zero.
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Integer math, multiplying first: a width of 1080 and a 400x300 image give 1080*300/400 =
		// 810. The height spec is not consulted, so the result can be taller than the parent
		// offered.
		int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
		setMeasuredDimension(width, height);
	}
}
