/*
 * Models a page of orders: the outer object holds the success flag and message, DataBeanX the
 * total, next-page URL and list, and each DataBean one order with its status, card, buyer,
 * traveller and the traveller profile's dates and countries. Every class, down to the country
 * holders, implements Serializable, so the whole page or any single order can be written through
 * Java serialization. Only getters exist, so an order's contents stay as filled.
 */
package com.lormeRel.app.model;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the orders I placed (orders/placed); handed to OrderInformationFragment in a Bundle.
 */
public class ManageBuyerOrder implements Serializable {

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

    public static class DataBeanX implements Serializable {

        private int total;
        private String next_page_url;
        /**
         * Read as getData().getData(); a single order is then getData().getData().get(i), and each
         * step may be null if that part was never filled.
         */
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

        public static class DataBean implements Serializable {

            /**
             * id is a primitive int, so an absent id reads 0.
             */
            private int id;
            /**
             * status is a plain string; no set of allowed values is enforced here.
             */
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
             * Card price and currency are both strings, so nothing here does arithmetic; a caller
             * needing a number must parse price itself.
             */
            public static class CardBean implements Serializable {

                private String title;
                private String image;
                private String description;
                private String requirements;
                private String price;
                private String currency;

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

            /**
             * The buyer has no id while the traveller below has one; both expose a name and a
             * username.
             */
            public static class BuyerBean implements Serializable {

                private String name;
                private String username;

                public String getName() {
                    return name;
                }

                public String getUsername() {
                    return username;
                }
            }

            public static class TravellerBean implements Serializable {

                private int id;
                private String name;
                private String username;

                public int getId() {
                    return id;
                }

                public String getName() {
                    return name;
                }

                public String getUsername() {
                    return username;
                }
            }

            /**
             * Only trip dates and the two country names are kept for the profile, far fewer fields
             * than GetTravelerProfile.DataBean; its HomeBean and DestinationBean are its own
             * nested types.
             */
            public static class TravellerProfileBean implements Serializable {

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
                 * These holders are Serializable because writing an order serializes its profile
                 * and, through it, these objects; without the interface that write would fail.
                 */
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
            }
        }
    }
}
