/*
 * Holds a profile reply: a success flag, a message, and a DataBean wrapping one user with
 * username, name, email, contact number and image.
 */
package com.lormeRel.app.model;

/**
 * Response of myprofile.
 */
public class SettingsModel {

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

        private UserBean user;

        public UserBean getUser() {
            return user;
        }

        /**
         * Reaching a user value goes through data, then user, then a getter, and either link may
         * be null. userName is camelCase while contact_number is snake_case; both names stand as
         * written.
         */
        public static class UserBean {

            private String userName;
            private String name;
            private String email;
            private String contact_number;
            private String image;

            public String getUserName() {
                return userName;
            }

            public String getName() {
                return name;
            }

            public String getEmail() {
                return email;
            }

            public String getContact_number() {
                return contact_number;
            }

            public String getImage() {
                return image;
            }
        }
    }
}
