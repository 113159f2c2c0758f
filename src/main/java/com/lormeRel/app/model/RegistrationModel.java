/*
 * Holds a registration reply: a success flag, a message, and an errors object with one String each
 * for email and username.
 */
package com.lormeRel.app.model;

/**
 * Response of register; on failure errors holds the reason per field.
 */
public class RegistrationModel {

    private boolean success;
    private String message;
    private ErrorsBean errors;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ErrorsBean getErrors() {
        return errors;
    }

    /**
     * errors stays null unless set, so check it before reading either field. Each field holds one
     * String, not a list of reasons.
     */
    public static class ErrorsBean {

        private String email;
        private String username;

        public String getEmail() {
            return email;
        }

        public String getUsername() {
            return username;
        }
    }
}
