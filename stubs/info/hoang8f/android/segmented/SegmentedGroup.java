/*
 * Stand-in for info.hoang8f.android.segmented.SegmentedGroup (a segmented-control library): a
 * RadioGroup whose RadioButtons are drawn as joined segments. setTintColor(tint, checkedText)
 * outlines every segment in the tint, fills the checked one with it and writes its text in
 * checkedText; unchecked segments write their text in the tint.
 */
package info.hoang8f.android.segmented;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SegmentedGroup extends RadioGroup {

    private int tintColor = Color.parseColor("#0088CC");
    private int checkedTextColor = Color.WHITE;

    public SegmentedGroup(Context context) {
        super(context);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateBackground();
    }

    public void setTintColor(int tintColor, int checkedTextColor) {
        this.tintColor = tintColor;
        this.checkedTextColor = checkedTextColor;
        updateBackground();
    }

    private void updateBackground() {
        float radius = 5 * getResources().getDisplayMetrics().density;
        int stroke = Math.max(1, (int) getResources().getDisplayMetrics().density);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (!(child instanceof RadioButton)) {
                continue;
            }
            RadioButton button = (RadioButton) child;
            // Outer corners are round: the left ones on the first segment, the right ones on the last.
            float left = i == 0 ? radius : 0;
            float right = i == count - 1 ? radius : 0;
            float[] radii = {left, left, right, right, right, right, left, left};

            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_checked}, segment(radii, stroke, tintColor));
            background.addState(new int[]{}, segment(radii, stroke, Color.TRANSPARENT));
            button.setBackground(background);
            button.setButtonDrawable(null);
            button.setGravity(Gravity.CENTER);
            button.setTextColor(new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}},
                    new int[]{checkedTextColor, tintColor}));
        }
    }

    private GradientDrawable segment(float[] radii, int stroke, int fill) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadii(radii);
        shape.setStroke(stroke, tintColor);
        shape.setColor(fill);
        return shape;
    }
}
