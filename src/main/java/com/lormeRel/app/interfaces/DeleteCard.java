package com.lormeRel.app.interfaces;

/**
 * Told by the list adapters when the user deletes a row (card, order, profile, view, chat,
 * notification).
 */
public interface DeleteCard {

    /**
     * @MethodName : onClickDelete.
     * @Description :id of the item to delete on the server and position of its row.
     */
    void onClickDelete(int id, int position);
}
