/*
 * Holds the reply to sending a chat item: a success flag, a message, and the stored item with
 * text, media and thumb Strings, a creation time and an optional card. The outer message and
 * DataBean.message are separate fields, so the reply text and the chat text come from different
 * getters.
 */
package com.lormeRel.app.model;

/**
 * Response of sendmessage, sendcard, sendmedia, sendchatmessage, sendchatmedia: the message as stored.
 */
public class SendChatResponse {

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
     * message, media, thumb and card are each null unless set. Nothing here says which of them a
     * given send fills, so callers check each one.
     */
    public static class DataBean {

        private String message;
        private String media;
        private String thumb;
        private String created_at;
        private CardBean card;

        public String getMessage() {
            return message;
        }

        public String getMedia() {
            return media;
        }

        public String getThumb() {
            return thumb;
        }

        public String getCreated_at() {
            return created_at;
        }

        public CardBean getCard() {
            return card;
        }

        /**
         * This card adds id and type to title, image, description, requirements, price and
         * currency. id reads 0 when unset, and price is an unparsed String.
         */
        public static class CardBean {

            private int id;
            private String title;
            private String image;
            private String description;
            private String requirements;
            private String price;
            private String currency;
            private String type;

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

            public String getType() {
                return type;
            }
        }
    }
}
