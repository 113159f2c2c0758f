package com.lormeRel.app.interfaces;

/**
 * Told by StoryImageLoadAdapter when the user removes a picked story.
 */
public interface RemoveView {

    /**
     * @MethodName : RemoveItemRow.
     * @Description :position of the story to remove.
     */
    void RemoveItemRow(int position);
}
