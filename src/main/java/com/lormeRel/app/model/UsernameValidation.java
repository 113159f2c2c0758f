/*
 * Carries only a success flag and a message; they stay false and null unless set from outside.
 */
package com.lormeRel.app.model;

/**
 * Response of validateusername.
 */
public class UsernameValidation {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
