/*
 * Holds the login result: success flag, message, a token string at the top level and, in data, one
 * user's id, name, email, image, contact number and type. Only getters exist.
 */
package com.lormeRel.app.model;

/**
 * Response of login; token is at the top level, the user in data.
 */
public class LoginModel {

    private boolean success;
    private String message;
    private String token;
    private DataBean data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getToken() {
        return token;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        /**
         * id is primitive, so an absent id reads 0.
         */
        private int id;
        private String name;
        private String email;
        private String image;
        private String contact_number;
        /**
         * user_type is a plain string; nothing here restricts it to a set of values.
         */
        private String user_type;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getImage() {
            return image;
        }

        public String getContact_number() {
            return contact_number;
        }

        public String getUser_type() {
            return user_type;
        }
    }
}
