/*
 * Holds one page of luggage orders placed by the user: a success flag and message, then a page
 * with a total, a next-page link and a list of orders, each with a card, buyer, traveller and
 * traveller profile. It matches the received-luggage type field for field but is a separate class
 * with no shared parent, so code that handles both needs a branch for each. No type here is
 * Serializable or has setters; fields keep Java defaults unless set from outside.
 */
package com.lormeRel.app.model;

import java.util.List;

/**
 * One page of luggage I placed (luggage/placed).
 */
public class MyLuggageAsBuyer {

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
         * total is a field of its own, not the length of data, so a count of 40 may come with only
         * 10 orders in this list.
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
         * One order. id reads 0 when unset. status is a free String, so compare it with equals.
         */
        public static class DataBean {

            private int id;
            private String status;
            private CardBean card;
            private BuyerBean buyer;
            private TravellerBean traveller;
            private TravellerProfileBean traveller_profile;

            public int getId() {
                return id;
            }

            public String getStatus() {
                return status;
            }

            public CardBean getCard() {
                return card;
            }

            public BuyerBean getBuyer() {
                return buyer;
            }

            public TravellerBean getTraveller() {
                return traveller;
            }

            public TravellerProfileBean getTraveller_profile() {
                return traveller_profile;
            }

            /**
             * This card carries only image, price and currency, so title, description and
             * requirements cannot be read from this response type. price is a String and needs
             * parsing before arithmetic.
             */
            public static class CardBean {

                private String image;
                private String price;
                private String currency;

                public String getImage() {
                    return image;
                }

                public String getPrice() {
                    return price;
                }

                public String getCurrency() {
                    return currency;
                }
            }

            public static class BuyerBean {

                private String name;

                public String getName() {
                    return name;
                }
            }

            /**
             * TravellerBean here has only a name, with no username field.
             */
            public static class TravellerBean {

                private String name;

                public String getName() {
                    return name;
                }
            }

            /**
             * Dates are kept as Strings; nothing here parses them or checks that end_date follows
             * start_date.
             */
            public static class TravellerProfileBean {

                private String start_date;
                private String end_date;
                private HomeBean home;
                private DestinationBean destination;

                public String getStart_date() {
                    return start_date;
                }

                public String getEnd_date() {
                    return end_date;
                }

                public HomeBean getHome() {
                    return home;
                }

                public DestinationBean getDestination() {
                    return destination;
                }

                /**
                 * Home and destination are distinct types holding the same single country_name
                 * String, and each reads null when unset.
                 */
                public static class HomeBean {

                    private String country_name;

                    public String getCountry_name() {
                        return country_name;
                    }
                }

                public static class DestinationBean {

                    private String country_name;

                    public String getCountry_name() {
                        return country_name;
                    }
                }
            }
        }
    }
}
