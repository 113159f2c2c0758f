package com.lormeRel.app.util;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * @ClassName :PopoverView.java
 * @Description :Popover container. The screens implement its delegate to hear when a popover
 * shows and dismisses.
 */
public class PopoverView extends RelativeLayout {

    public interface PopoverViewDelegate {
        void popoverViewWillShow(PopoverView view);

        void popoverViewDidShow(PopoverView view);

        void popoverViewWillDismiss(PopoverView view);

        void popoverViewDidDismiss(PopoverView view);
    }

    public PopoverView(Context foContext) {
        super(foContext);
    }
}
