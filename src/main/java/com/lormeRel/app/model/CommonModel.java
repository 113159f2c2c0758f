package com.lormeRel.app.model;

/**
 * Plain {success, message} response (cards, feedback, device token, logout).
 */
public class CommonModel {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
