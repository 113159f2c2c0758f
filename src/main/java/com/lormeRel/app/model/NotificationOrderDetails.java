/*
 * Holds the details of a single order: a success flag, a message and one DataBean with the order
 * id, its card and its traveller profile. It has no buyer, traveller or status fields. No type
 * here is Serializable or has setters, so fields keep Java defaults unless set from outside.
 */
package com.lormeRel.app.model;

/**
 * Response of orderdetails/{orderId}.
 */
public class NotificationOrderDetails {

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
     * id reads 0 when unset, which cannot be told apart from a real id of 0. card and
     * traveller_profile are null until set.
     */
    public static class DataBean {

        private int id;
        private CardBean card;
        private TravellerProfileBean traveller_profile;

        public int getId() {
            return id;
        }

        public CardBean getCard() {
            return card;
        }

        public TravellerProfileBean getTraveller_profile() {
            return traveller_profile;
        }

        /**
         * This card has title, image, description, requirements and price but no currency field,
         * so a price read from it carries no unit of its own.
         */
        public static class CardBean {

            private String title;
            private String image;
            private String description;
            private String requirements;
            private String price;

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
        }

        /**
         * Dates are Strings that nothing here parses. home and destination are nested objects that
         * may each be null.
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
             * HomeBean and DestinationBean are separate types that hold the same country_name
             * String.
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
