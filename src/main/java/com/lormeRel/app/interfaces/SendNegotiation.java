package com.lormeRel.app.interfaces;

/**
 * Told by the chat adapters when the user chooses to negotiate a card.
 */
public interface SendNegotiation {

    /**
     * @MethodName : onNegotiateClick.
     * @Description :message to send and whether the card is an offer card.
     */
    void onNegotiateClick(String message, boolean isOffer);
}
