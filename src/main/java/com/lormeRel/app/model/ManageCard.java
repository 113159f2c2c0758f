/*
 * Models a page of cards: a success flag and message, then DataBeanX with the total, next-page URL
 * and list, each DataBean holding one card's id, title, image, description, requirements, price
 * and currency. None of the types is Serializable and there are no setters.
 */
package com.lormeRel.app.model;

import java.util.List;

/**
 * One page of cards: getcards/request, getcards/offer, usercards/{profileId}/offer. The page is read with getXData().
 */
public class ManageCard {

    private boolean success;
    private String message;
    private DataBeanX data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Named getXData while the field is data, so the card list is reached as getXData().getData().
     */
    public DataBeanX getXData() {
        return data;
    }

    public static class DataBeanX {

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

        public static class DataBean {

            private int id;
            private String title;
            private String image;
            private String description;
            private String requirements;
            /**
             * price is a string next to a separate currency string; nothing here parses or formats
             * it.
             */
            private String price;
            private String currency;

            public int getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public String getImage() {
                return image;
            }

            public String getDescription() {
                return description;
            }

            public String getRequirements() {
                return requirements;
            }

            public String getPrice() {
                return price;
            }

            public String getCurrency() {
                return currency;
            }
        }
    }
}
