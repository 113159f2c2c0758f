package com.lormeRel.app.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * @ClassName :RecyclerItemClickListener.java
 * @Description :Reports a single tap on a row of a RecyclerView with the row's view and adapter
 * position. The touch is not consumed, so the row's own click listeners still work.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener moListener;
    private GestureDetector moGestureDetector;

    public RecyclerItemClickListener(Context foContext, OnItemClickListener foListener) {
        moListener = foListener;
        moGestureDetector = new GestureDetector(foContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    /**
     * @MethodName : onInterceptTouchEvent.
     * @Description :Finds the row under the touch; when the gesture is a single tap the listener
     * gets that row.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView foRecyclerView, MotionEvent foEvent) {
        View loChild = foRecyclerView.findChildViewUnder(foEvent.getX(), foEvent.getY());
        if (loChild != null && moListener != null && moGestureDetector.onTouchEvent(foEvent)) {
            int liPosition = foRecyclerView.getChildAdapterPosition(loChild);
            if (liPosition != RecyclerView.NO_POSITION) {
                moListener.onItemClick(loChild, liPosition);
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView foRecyclerView, MotionEvent foEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
