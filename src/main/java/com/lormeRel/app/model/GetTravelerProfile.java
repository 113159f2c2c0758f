/*
 * Models one traveller profile under a data object: its dates, language, cover image, text fields,
 * two integer values, the user, home and destination countries, tags and two story lists. The
 * outer class and every nested type implement Serializable, so the whole response can be written
 * in one go, and a nested field type without the interface would make that fail. There are no
 * setters, so values stay as filled. The fields mirror GetSearchTravelerProfile.DataBean without
 * its three counters, yet the two are separate, unrelated types.
 */
package com.lormeRel.app.model;

import java.io.Serializable;
import java.util.List;

/**
 * Response of profiledetails; handed to TravelerProfileContFragment in a Bundle.
 */
public class GetTravelerProfile implements Serializable {

    /**
     * This is the response's only field; with no success flag or message, a null data is the only
     * sign in this class that nothing was filled.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {

        private int id;
        private int user_id;
        private String about_me;
        /**
         * Dates are kept as strings; no format is checked or parsed in this class.
         */
        private String start_date;
        private String end_date;
        private String preferred_language;
        private String cover_image;
        private String must_go_places;
        private String must_buy_brands;
        private String itinerary;
        private String delivery_method;
        /**
         * magicbox and full_refund are primitive ints, so a value that was never filled reads 0,
         * indistinguishable from an explicit 0.
         */
        private int magicbox;
        private int full_refund;
        private UserBean user;
        private HomeBean home;
        private DestinationBean destination;
        /**
         * Lists are typed through the List interface; serialization works only if the list
         * instance held here is serializable, as ArrayList is.
         */
        private List<TagsBean> tags;
        private List<TravellerStoriesBean> traveller_stories;
        private List<ShoppingStoriesBean> shopping_stories;

        public int getId() {
            return id;
        }

        public int getUser_id() {
            return user_id;
        }

        public String getAbout_me() {
            return about_me;
        }

        public String getStart_date() {
            return start_date;
        }

        public String getEnd_date() {
            return end_date;
        }

        public String getPreferred_language() {
            return preferred_language;
        }

        public String getCover_image() {
            return cover_image;
        }

        public String getMust_go_places() {
            return must_go_places;
        }

        public String getMust_buy_brands() {
            return must_buy_brands;
        }

        public String getItinerary() {
            return itinerary;
        }

        public String getDelivery_method() {
            return delivery_method;
        }

        public int getMagicbox() {
            return magicbox;
        }

        public int getFull_refund() {
            return full_refund;
        }

        public UserBean getUser() {
            return user;
        }

        public HomeBean getHome() {
            return home;
        }

        public DestinationBean getDestination() {
            return destination;
        }

        public List<TagsBean> getTags() {
            return tags;
        }

        public List<TravellerStoriesBean> getTraveller_stories() {
            return traveller_stories;
        }

        public List<ShoppingStoriesBean> getShopping_stories() {
            return shopping_stories;
        }

        public static class UserBean implements Serializable {

            private String name;
            private String image;

            public String getName() {
                return name;
            }

            public String getImage() {
                return image;
            }
        }

        public static class HomeBean implements Serializable {

            private String country_name;

            public String getCountry_name() {
                return country_name;
            }
        }

        public static class DestinationBean implements Serializable {

            private String country_name;

            public String getCountry_name() {
                return country_name;
            }
        }

        /**
         * Tag text sits under slug.en, as in the search model, but these are separate classes from
         * that model's tag types.
         */
        public static class TagsBean implements Serializable {

            private SlugBean slug;

            public SlugBean getSlug() {
                return slug;
            }

            public static class SlugBean implements Serializable {

                private String en;

                public String getEn() {
                    return en;
                }
            }
        }

        /**
         * Traveller stories add a caption to the story; shopping stories keep only the story.
         */
        public static class TravellerStoriesBean implements Serializable {

            private String story;
            private String caption;

            public String getStory() {
                return story;
            }

            public String getCaption() {
                return caption;
            }
        }

        public static class ShoppingStoriesBean implements Serializable {

            private String story;

            public String getStory() {
                return story;
            }
        }
    }
}
