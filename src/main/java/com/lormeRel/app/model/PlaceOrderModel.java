/*
 * Carries only a message String with no success flag; the message is null unless set from outside.
 */
package com.lormeRel.app.model;

/**
 * Response of placeorder.
 */
public class PlaceOrderModel {

    private String message;

    public String getMessage() {
        return message;
    }
}
