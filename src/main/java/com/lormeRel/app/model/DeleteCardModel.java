package com.lormeRel.app.model;

/**
 * Plain {success, message} response of the delete calls (cards, views, orders, chats, notifications).
 */
public class DeleteCardModel {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
