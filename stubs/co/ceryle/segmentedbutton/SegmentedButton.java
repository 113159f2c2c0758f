/*
 * Stand-in for the SegmentedButton library's SegmentedButton (co.ceryle.segmentedbutton), written from the
 * app's call sites: a labelled button inside a SegmentedButtonGroup, only ever declared in XML and looked
 * up. Its colours show whether it is the selected segment (dark blue with white text) or not (light grey
 * with dark text).
 */
package co.ceryle.segmentedbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

public class SegmentedButton extends Button {

    private static final int SELECTED_BACKGROUND = 0xFF1565C0;
    private static final int NORMAL_BACKGROUND = 0xFFE0E0E0;
    private static final int SELECTED_TEXT = 0xFFFFFFFF;
    private static final int NORMAL_TEXT = 0xFF212121;

    public SegmentedButton(Context context) {
        super(context);
        showStates();
    }

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        showStates();
    }

    private void showStates() {
        StateListDrawable loBackground = new StateListDrawable();
        loBackground.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(SELECTED_BACKGROUND));
        loBackground.addState(new int[]{}, new ColorDrawable(NORMAL_BACKGROUND));
        setBackground(loBackground);
        setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{SELECTED_TEXT, NORMAL_TEXT}));
        setGravity(Gravity.CENTER);
    }
}
