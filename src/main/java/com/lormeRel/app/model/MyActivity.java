/*
 * Holds a list of activities with a message, each carrying its details, its posting user and a
 * list of images. There is no success flag, and no type here is Serializable, so these objects
 * cannot be put into a Bundle as Serializable.
 */
package com.lormeRel.app.model;

import java.util.List;

/**
 * Response of myactivity; data is a list of activities.
 */
public class MyActivity {

    private String message;
    private List<DataBean> data;

    public String getMessage() {
        return message;
    }

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One activity. country_id is a String rather than an int. views_count is an int that reads 0
     * when unset, so a missing count and a real zero look the same.
     */
    public static class DataBean {

        private String title;
        private String description;
        private String category;
        private String country_id;
        /**
         * price is a String, so parse it before doing any arithmetic with it.
         */
        private String price;
        private int views_count;
        private String website;
        private String location;
        /**
         * start_date and end_date are plain Strings, with no parsing or ordering check in this
         * class.
         */
        private String start_date;
        private String end_date;
        /**
         * cover_image is a single String next to a separate images list; nothing here links the
         * two, so the cover need not be one of the listed images.
         */
        private String cover_image;
        private UserBean user;
        private List<ImagesBean> images;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getCategory() {
            return category;
        }

        public String getCountry_id() {
            return country_id;
        }

        public String getPrice() {
            return price;
        }

        public int getViews_count() {
            return views_count;
        }

        public String getWebsite() {
            return website;
        }

        public String getLocation() {
            return location;
        }

        public String getStart_date() {
            return start_date;
        }

        public String getEnd_date() {
            return end_date;
        }

        public String getCover_image() {
            return cover_image;
        }

        public UserBean getUser() {
            return user;
        }

        public List<ImagesBean> getImages() {
            return images;
        }

        /**
         * Contact details of the poster. Each of the four Strings is null unless it has been set.
         */
        public static class UserBean {

            private String name;
            private String email;
            private String contact_number;
            private String image;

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

        public static class ImagesBean {

            private String image;
            private String description;

            public String getImage() {
                return image;
            }

            public String getDescription() {
                return description;
            }
        }
    }
}
