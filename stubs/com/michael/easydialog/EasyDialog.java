/*
 * Stand-in for the EasyDialog library (com.michael.easydialog), written from the app's call sites: a small
 * popup that shows a given layout in a coloured bubble above (GRAVITY_TOP) or below (GRAVITY_BOTTOM) an
 * anchor view, with a triangle pointing at the anchor's centre, over the window filled with the outside
 * colour. The builder's setters return this; show() opens it (an android.app.Dialog) and plays the show
 * animations; a touch outside the bubble, when allowed, plays the dismiss animations and closes it.
 */
package com.michael.easydialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The setters only record their arguments, and show() reads them all at once, so a setter called
 * after show() changes nothing on screen. show() wraps the content in a rounded body plus a
 * Triangle inside a window-filling FrameLayout. Because the bubble is clickable, only taps outside
 * it reach dismiss(). A layout listener sets the bubble's margins from the anchor's screen
 * position and slides the triangle under the anchor's centre. It sets the layout again only when a
 * margin changes. play() runs each stored animation set together; after the dismiss set ends, or
 * at once if none was set, the dialog closes.
 */
public class EasyDialog {

    public static final int GRAVITY_TOP = 0;
    public static final int GRAVITY_BOTTOM = 1;
    /** Translation animations move the bubble along x; any other direction moves it along y. */
    public static final int DIRECTION_X = 0;

    private static final int TRIANGLE_WIDTH = 32;
    private static final int TRIANGLE_HEIGHT = 20;

    private final Context moContext;
    private View moContent;
    private View moAnchor;
    private int miBackgroundColor = 0xFFFFFFFF;
    private int miOutsideColor = 0x00000000;
    private int miGravity = GRAVITY_BOTTOM;
    private boolean mbTouchOutsideDismiss;
    private boolean mbMatchParent;
    private int miMarginLeft;
    private int miMarginRight;
    private final List<Object[]> moShowAnimations = new ArrayList<Object[]>();
    private final List<Object[]> moDismissAnimations = new ArrayList<Object[]>();
    private Dialog moDialog;
    private LinearLayout moBubble;

    public EasyDialog(Context context) {
        moContext = context;
    }

    public EasyDialog setLayout(View content) {
        moContent = content;
        return this;
    }

    public EasyDialog setBackgroundColor(int color) {
        miBackgroundColor = color;
        return this;
    }

    public EasyDialog setLocationByAttachedView(View anchor) {
        moAnchor = anchor;
        return this;
    }

    public EasyDialog setGravity(int gravity) {
        miGravity = gravity;
        return this;
    }

    public EasyDialog setAnimationTranslationShow(int direction, int duration, float... values) {
        moShowAnimations.add(new Object[]{direction == DIRECTION_X ? "translationX" : "translationY", duration, values});
        return this;
    }

    public EasyDialog setAnimationAlphaShow(int duration, float... values) {
        moShowAnimations.add(new Object[]{"alpha", duration, values});
        return this;
    }

    public EasyDialog setAnimationTranslationDismiss(int direction, int duration, float... values) {
        moDismissAnimations.add(new Object[]{direction == DIRECTION_X ? "translationX" : "translationY", duration, values});
        return this;
    }

    public EasyDialog setAnimationAlphaDismiss(int duration, float... values) {
        moDismissAnimations.add(new Object[]{"alpha", duration, values});
        return this;
    }

    public EasyDialog setTouchOutsideDismiss(boolean dismiss) {
        mbTouchOutsideDismiss = dismiss;
        return this;
    }

    /** The bubble takes the window's width less the left and right margins. */
    public EasyDialog setMatchParent(boolean matchParent) {
        mbMatchParent = matchParent;
        return this;
    }

    public EasyDialog setMarginLeftAndRight(int left, int right) {
        miMarginLeft = left;
        miMarginRight = right;
        return this;
    }

    public EasyDialog setOutsideColor(int color) {
        miOutsideColor = color;
        return this;
    }

    public EasyDialog show() {
        final FrameLayout loRoot = new FrameLayout(moContext);
        loRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mbTouchOutsideDismiss) {
                    dismiss();
                }
            }
        });

        moBubble = new LinearLayout(moContext);
        moBubble.setOrientation(LinearLayout.VERTICAL);
        moBubble.setClickable(true);
        final View loTriangle = new Triangle(moContext, miGravity != GRAVITY_TOP);
        FrameLayout loBody = new FrameLayout(moContext);
        GradientDrawable loShape = new GradientDrawable();
        loShape.setColor(miBackgroundColor);
        loShape.setCornerRadius(12);
        loBody.setBackground(loShape);
        loBody.setPadding(16, 16, 16, 16);
        if (moContent != null) {
            if (moContent.getParent() != null) {
                ((ViewGroup) moContent.getParent()).removeView(moContent);
            }
            loBody.addView(moContent);
        }
        LinearLayout.LayoutParams loTriangleParams = new LinearLayout.LayoutParams(TRIANGLE_WIDTH, TRIANGLE_HEIGHT);
        LinearLayout.LayoutParams loBodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (miGravity == GRAVITY_TOP) {
            moBubble.addView(loBody, loBodyParams);
            moBubble.addView(loTriangle, loTriangleParams);
        } else {
            moBubble.addView(loTriangle, loTriangleParams);
            moBubble.addView(loBody, loBodyParams);
        }
        final FrameLayout.LayoutParams loBubbleParams = new FrameLayout.LayoutParams(
                mbMatchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        loBubbleParams.leftMargin = miMarginLeft;
        loBubbleParams.rightMargin = miMarginRight;
        loRoot.addView(moBubble, loBubbleParams);

        // Once the bubble has a size, place it against the anchor and aim the triangle at the anchor's centre.
        loRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (moAnchor == null || moBubble.getHeight() == 0) {
                    return;
                }
                int[] laAnchor = new int[2];
                int[] laRoot = new int[2];
                moAnchor.getLocationOnScreen(laAnchor);
                loRoot.getLocationOnScreen(laRoot);
                int liCentre = laAnchor[0] - laRoot[0] + moAnchor.getWidth() / 2;
                int liTop = Math.max(0, miGravity == GRAVITY_TOP
                        ? laAnchor[1] - laRoot[1] - moBubble.getHeight()
                        : laAnchor[1] - laRoot[1] + moAnchor.getHeight());
                int liLeft = mbMatchParent ? miMarginLeft
                        : Math.max(miMarginLeft, Math.min(liCentre - moBubble.getWidth() / 2,
                        loRoot.getWidth() - miMarginRight - moBubble.getWidth()));
                loTriangle.setTranslationX(liCentre - liLeft - TRIANGLE_WIDTH / 2);
                if (loBubbleParams.topMargin != liTop || loBubbleParams.leftMargin != liLeft) {
                    loBubbleParams.topMargin = liTop;
                    loBubbleParams.leftMargin = liLeft;
                    moBubble.setLayoutParams(loBubbleParams);
                }
            }
        });

        moDialog = new Dialog(moContext, android.R.style.Theme_Translucent_NoTitleBar);
        moDialog.setContentView(loRoot);
        Window loWindow = moDialog.getWindow();
        if (loWindow != null) {
            loWindow.setBackgroundDrawable(new ColorDrawable(miOutsideColor));
            loWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        moDialog.show();
        play(moShowAnimations, null);
        return this;
    }

    private void dismiss() {
        if (moDialog == null || !moDialog.isShowing()) {
            return;
        }
        play(moDismissAnimations, new Runnable() {
            @Override
            public void run() {
                if (moContext instanceof Activity
                        && (((Activity) moContext).isFinishing() || ((Activity) moContext).isDestroyed())) {
                    return;
                }
                if (moDialog.isShowing()) {
                    moDialog.dismiss();
                }
            }
        });
    }

    /** Plays the given animations on the bubble together, then runs after (if any). */
    private void play(List<Object[]> animations, final Runnable after) {
        List<Animator> loAnimators = new ArrayList<Animator>();
        for (Object[] laAnimation : animations) {
            loAnimators.add(ObjectAnimator.ofFloat(moBubble, (String) laAnimation[0], (float[]) laAnimation[2])
                    .setDuration((Integer) laAnimation[1]));
        }
        if (loAnimators.isEmpty()) {
            if (after != null) {
                after.run();
            }
            return;
        }
        AnimatorSet loSet = new AnimatorSet();
        loSet.playTogether(loAnimators);
        if (after != null) {
            loSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    after.run();
                }
            });
        }
        loSet.start();
    }

    /** The bubble's pointer: a triangle in the bubble's colour, pointing up or down. */
    private class Triangle extends View {
        private final boolean mbPointsUp;
        private final Paint moPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Triangle(Context context, boolean pointsUp) {
            super(context);
            mbPointsUp = pointsUp;
            moPaint.setColor(miBackgroundColor);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Path loPath = new Path();
            if (mbPointsUp) {
                loPath.moveTo(getWidth() / 2f, 0);
                loPath.lineTo(getWidth(), getHeight());
                loPath.lineTo(0, getHeight());
            } else {
                loPath.moveTo(0, 0);
                loPath.lineTo(getWidth(), 0);
                loPath.lineTo(getWidth() / 2f, getHeight());
            }
            loPath.close();
            canvas.drawPath(loPath, moPaint);
        }
    }
}
