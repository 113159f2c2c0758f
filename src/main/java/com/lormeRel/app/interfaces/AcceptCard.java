package com.lormeRel.app.interfaces;

/**
 * Told by the chat adapters when the user accepts a card shown in the chat.
 */
public interface AcceptCard {

    /**
     * @MethodName : onCardAccept.
     * @Description :position is the chat row, CardId the id of its card, isFromOffer whether the
     * card is an offer card.
     */
    void onCardAccept(int position, int CardId, boolean isFromOffer);
}
