/*
 * Holds one profile's text fields, two integer values and three lists under a single data object,
 * all reachable only through getters. Every nested type implements Serializable because Java
 * serialization writes the whole object graph, so a field type without the interface would make
 * writing the object fail. Unlike the other profile models, this data object carries no id, user,
 * countries or dates.
 */
package com.lormeRel.app.model;

import java.io.Serializable;
import java.util.List;

/**
 * Traveller profile being edited (profiledetails), handed from the edit screen to the next one in a Bundle.
 */
public class EditTravelerProfile implements Serializable {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {

        /**
         * String fields are kept exactly as given; nothing here splits, trims or checks them.
         */
        private String must_go_places;
        private String must_buy_brands;
        private String commodities;
        private String itinerary;
        private String items_i_buy;
        private String delivery_method;
        /**
         * magicbox and full_refund are primitive ints, so a value that was never filled reads 0,
         * the same as an explicit 0.
         */
        private int magicbox;
        private int full_refund;
        /**
         * The lists are typed through the List interface; serialization succeeds only if the list
         * instance actually stored is itself serializable, as ArrayList is.
         */
        private List<TagsBean> tags;
        private List<TravellerStoriesBean> traveller_stories;
        private List<ShoppingStoriesBean> shopping_stories;

        public String getMust_go_places() {
            return must_go_places;
        }

        public String getMust_buy_brands() {
            return must_buy_brands;
        }

        public String getCommodities() {
            return commodities;
        }

        public String getItinerary() {
            return itinerary;
        }

        public String getItems_i_buy() {
            return items_i_buy;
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

        public List<TagsBean> getTags() {
            return tags;
        }

        public List<TravellerStoriesBean> getTraveller_stories() {
            return traveller_stories;
        }

        public List<ShoppingStoriesBean> getShopping_stories() {
            return shopping_stories;
        }

        /**
         * Tags here expose their text under name.en, whereas the search and profile models read
         * slug.en; the tag types are distinct classes and cannot stand in for one another.
         */
        public static class TagsBean implements Serializable {

            private NameBean name;

            public NameBean getName() {
                return name;
            }

            public static class NameBean implements Serializable {

                private String en;

                public String getEn() {
                    return en;
                }
            }
        }

        /**
         * With no fields, an element holds no data of its own; from these lists only their size
         * can be read.
         */
        public static class TravellerStoriesBean implements Serializable {
        }

        public static class ShoppingStoriesBean implements Serializable {
        }
    }
}
