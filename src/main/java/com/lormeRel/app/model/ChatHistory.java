/*
 * A chat response maps to three nested levels: the envelope (success, message, data), one page
 * (total, next_page_url and the list of messages), then each message with an optional card, its
 * sender and the message window that names the traveller profile the chat is about. Fields use the
 * response's snake_case key names. Only the message and card levels have setters, so a message
 * built locally can carry text, media, time and a card, but its id, sender and message window stay
 * at Java defaults (0 or null). The traveller profile, user, home and destination beans are
 * read-only views of the chat's trip.
 */
package com.lormeRel.app.model;

import java.util.ArrayList;

/**
 * One page of a chat: getchathistory (traveller chat) and getactchathistory (activity chat).
 * DataBean is also built by the chat screens for a message that was just sent.
 */
public class ChatHistory {

    /**
     * Read from the response only; no setter exists, so a locally built ChatHistory keeps false
     * here.
     */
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

    /**
     * One page of messages together with the paging data for the next request.
     */
    public static class DataBeanX {

        /**
         * Count that the response reports, kept apart from the size of the list on this page.
         */
        private int total;
        /**
         * Kept as text; code that loads further pages reads it from here.
         */
        private String next_page_url;
        /**
         * Stays null unless filled from a response, because no setter or initialiser creates the
         * list.
         */
        private ArrayList<DataBean> data;

        public int getTotal() {
            return total;
        }

        public String getNext_page_url() {
            return next_page_url;
        }

        public ArrayList<DataBean> getData() {
            return data;
        }

        /**
         * Each message can carry text, media with a thumbnail, or a card; any part not sent stays
         * null.
         */
        public static class DataBean {

            /**
             * No setter, so a message built on the device keeps 0 until one from the server
             * replaces it.
             */
            private int id;
            private int sender_id;
            private String message;
            private String media;
            private String thumb;
            /**
             * Kept as the raw string; any display formatting happens where it is shown.
             */
            private String created_at;
            private CardBean card;
            private SenderBean sender;
            private MessageWindowBean message_window;

            public int getId() {
                return id;
            }

            public int getSender_id() {
                return sender_id;
            }

            /**
             * Set on a locally built message so the chat screens can tell which side sent it,
             * since sender stays null there.
             */
            public void setSender_id(int sender_id) {
                this.sender_id = sender_id;
            }

            public String getMessage() {
                return message;
            }

            public void setMessage(String message) {
                this.message = message;
            }

            public String getMedia() {
                return media;
            }

            public void setMedia(String media) {
                this.media = media;
            }

            public String getThumb() {
                return thumb;
            }

            public void setThumb(String thumb) {
                this.thumb = thumb;
            }

            public String getCreated_at() {
                return created_at;
            }

            public void setCreated_at(String created_at) {
                this.created_at = created_at;
            }

            public CardBean getCard() {
                return card;
            }

            public void setCard(CardBean card) {
                this.card = card;
            }

            /**
             * Null for a locally built message, because SenderBean has no setter path.
             */
            public SenderBean getSender() {
                return sender;
            }

            /**
             * Null for a locally built message; only a parsed message carries the trip details.
             */
            public MessageWindowBean getMessage_window() {
                return message_window;
            }

            /**
             * Card attached to a message; its id is what a card accept reports as CardId.
             */
            public static class CardBean {

                private int id;
                private String title;
                private String image;
                private String description;
                private String requirements;
                /**
                 * Price is text, with the currency kept separately, so no numeric format is
                 * enforced here.
                 */
                private String price;
                private String currency;
                /**
                 * Type is kept as free text; this class does not check its values.
                 */
                private String type;

                public int getId() {
                    return id;
                }

                /**
                 * Called setid (lower-case i), so callers must use that exact name; it lets a
                 * locally built card carry the server's card id.
                 */
                public void setid(int id) {
                    this.id = id;
                }

                public String getTitle() {
                    return title;
                }

                public void setTitle(String title) {
                    this.title = title;
                }

                public String getImage() {
                    return image;
                }

                public void setImage(String image) {
                    this.image = image;
                }

                public String getDescription() {
                    return description;
                }

                public void setDescription(String description) {
                    this.description = description;
                }

                public String getRequirements() {
                    return requirements;
                }

                public void setRequirements(String requirements) {
                    this.requirements = requirements;
                }

                public String getPrice() {
                    return price;
                }

                public void setPrice(String price) {
                    this.price = price;
                }

                public String getCurrency() {
                    return currency;
                }

                public void setCurrency(String currency) {
                    this.currency = currency;
                }

                public String getType() {
                    return type;
                }

                public void setType(String type) {
                    this.type = type;
                }
            }

            /**
             * Read-only sender details from the response.
             */
            public static class SenderBean {

                private int id;
                private String name;

                public int getId() {
                    return id;
                }

                public String getName() {
                    return name;
                }
            }

            /**
             * Wraps the traveller profile a chat belongs to.
             */
            public static class MessageWindowBean {

                private TravellerProfileBean traveller_profile;

                public TravellerProfileBean getTraveller_profile() {
                    return traveller_profile;
                }

                public static class TravellerProfileBean {

                    /**
                     * Both trip dates stay raw strings, with no parsing or format check here.
                     */
                    private String start_date;
                    private String end_date;
                    /**
                     * The traveller who owns the profile, with id and name only.
                     */
                    private UserBean user;
                    private HomeBean home;
                    private DestinationBean destination;

                    public String getStart_date() {
                        return start_date;
                    }

                    public String getEnd_date() {
                        return end_date;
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

                    public static class UserBean {

                        private int id;
                        private String name;

                        public int getId() {
                            return id;
                        }

                        public String getName() {
                            return name;
                        }
                    }

                    /**
                     * Home and destination carry only the country name, not a country code.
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
}
