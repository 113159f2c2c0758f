/*
 * Carries a success flag, a message and a data object whose only content is an integer id.
 */
package com.lormeRel.app.model;

/**
 * Response of createtravellerprofile / edittravellerprofile / addactivity; data.id is the new id.
 */
public class CreateTravelerProfile {

    private boolean success;
    private String message;
    private DataBean data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        /**
         * id is a primitive int, so a value that was never filled reads 0 rather than null.
         */
        private int id;

        public int getId() {
            return id;
        }
    }
}
