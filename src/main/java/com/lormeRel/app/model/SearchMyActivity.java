/*
 * Holds one page of activities with a success flag, message, total, next-page link and list; each
 * activity carries its details, country, posting user and images. Only the activity type and its
 * nested types implement Serializable. The outer class and the page wrapper do not, so a single
 * activity can be written out but a whole page cannot. is_favorite is the only field with a
 * setter, so it is the one value callers can change after the object is filled.
 */
package com.lormeRel.app.model;

import java.io.Serializable;
import java.util.List;

/**
 * One page of activities: searchactivity and favoriteactivities. A DataBean is handed to
 * ViewSearchActivityDetailsFragment in a Bundle.
 */
public class SearchMyActivity {

    private boolean success;
    private String message;
    private DataBeanX data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public DataBeanX getData() {
        return data;
    }

    public static class DataBeanX {

        /**
         * total is not derived from the list, so the two can disagree; next_page_url is a raw
         * String that nothing here follows.
         */
        private int total;
        private String next_page_url;
        private List<DataBean> data;

        public int getTotal() {
            return total;
        }

        public String getNext_page_url() {
            return next_page_url;
        }

        public List<DataBean> getData() {
            return data;
        }

        /**
         * Every type reachable through this class's fields is also Serializable, which Java
         * serialization needs. The images list is written only if its runtime List type is
         * serializable. No serialVersionUID is declared, so changing the fields changes the
         * computed one.
         */
        public static class DataBean implements Serializable {

            private int id;
            private String title;
            private String description;
            private String category;
            private String price;
            private int views_count;
            /**
             * is_favorite is an int, not a boolean, and this class fixes no meaning for its
             * values.
             */
            private int is_favorite;
            private String website;
            private String location;
            private String start_date;
            private String end_date;
            private String cover_image;
            private CountryBean country;
            private UserBean user;
            private List<ImagesBean> images;

            public int getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public String getDescription() {
                return description;
            }

            public String getCategory() {
                return category;
            }

            public String getPrice() {
                return price;
            }

            public int getViews_count() {
                return views_count;
            }

            public int getIs_favorite() {
                return is_favorite;
            }

            /**
             * Changes this object in place, so any list holding the same reference sees the new
             * value. A copy made by serialization is a different object and keeps its own value.
             */
            public void setIs_favorite(int is_favorite) {
                this.is_favorite = is_favorite;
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

            public CountryBean getCountry() {
                return country;
            }

            public UserBean getUser() {
                return user;
            }

            public List<ImagesBean> getImages() {
                return images;
            }

            /**
             * The country arrives here as a nested object with a name, whereas the non-paged
             * activity type holds only a country_id String.
             */
            public static class CountryBean implements Serializable {

                private String country_name;

                public String getCountry_name() {
                    return country_name;
                }
            }

            /**
             * id is an int that reads 0 when unset; name, email, contact_number and image are
             * Strings that read null when unset.
             */
            public static class UserBean implements Serializable {

                private int id;
                private String name;
                private String email;
                private String contact_number;
                private String image;

                public int getId() {
                    return id;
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

            /**
             * One image with an optional description; both are Strings and null when unset.
             */
            public static class ImagesBean implements Serializable {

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
}
