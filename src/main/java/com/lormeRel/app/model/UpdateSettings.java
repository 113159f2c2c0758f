/*
 * Holds the reply to a profile update: a success flag, a message, and the user's id, name and
 * email.
 */
package com.lormeRel.app.model;

/**
 * Response of updateprofile.
 */
public class UpdateSettings {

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

    /**
     * id reads 0 when unset, and name and email read null; data itself is null until set.
     */
    public static class DataBean {

        private int id;
        private String name;
        private String email;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }
    }
}
