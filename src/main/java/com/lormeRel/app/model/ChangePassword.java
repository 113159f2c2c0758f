/*
 * Plain response holder with getters only, so its fields can only be filled by deserialisation;
 * errors stays null when the response has no errors object.
 */
package com.lormeRel.app.model;

/**
 * Response of changepassowrd; on 400 the reason is in errors.current_password.
 */
public class ChangePassword {

    private String message;
    private ErrorsBean errors;

    public String getMessage() {
        return message;
    }

    public ErrorsBean getErrors() {
        return errors;
    }

    public static class ErrorsBean {

        private String current_password;

        public String getCurrent_password() {
            return current_password;
        }
    }
}
