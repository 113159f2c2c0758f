/*
 * Stand-in for the SegmentedButton library's SegmentedButtonGroup (co.ceryle.segmentedbutton), written from
 * the app's call sites: a horizontal row of SegmentedButton children declared in XML. A tap on child i
 * selects it visibly, makes getPosition() return i and calls OnClickedButtonListener.onClickedButton(i),
 * also when i is already selected (the screens rebuild their child fragment on every tap).
 */
package co.ceryle.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SegmentedButtonGroup extends LinearLayout {

    /** Told of every tap on a button, with the button's position in the row. */
    public interface OnClickedButtonListener {
        void onClickedButton(int position);
    }

    private int miPosition = 0;
    private OnClickedButtonListener moListener;

    public SegmentedButtonGroup(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnClickedButtonListener(OnClickedButtonListener listener) {
        moListener = listener;
    }

    /** The selected position: 0 until the user taps another button. */
    public int getPosition() {
        return miPosition;
    }

    /** Selects a position from code; the listener is not called. */
    public void setPosition(int position, boolean withAnimation) {
        select(position);
    }

    /** Every child, also those inflated from XML, passes here: each becomes a tappable segment. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int liPosition = indexOfChild(v);
                select(liPosition);
                if (moListener != null) {
                    moListener.onClickedButton(liPosition);
                }
            }
        });
        select(miPosition);
    }

    private void select(int position) {
        miPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }
}
