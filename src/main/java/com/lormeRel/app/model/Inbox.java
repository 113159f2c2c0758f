/*
 * Models a page of chat windows: the outer object holds a success flag and message, DataBeanX the
 * total, the next-page URL and the list, and each DataBean one window with both parties and the
 * last message. None of these types implements Serializable, so unlike the profile and order
 * models they cannot be put into a Bundle as Serializable values.
 */
package com.lormeRel.app.model;

import java.util.List;

/**
 * One page of chat windows: getwindows and getchatwindows.
 */
public class Inbox {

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

            /**
             * The window keeps both participant ids and the traveller profile id as primitives, so
             * missing values read 0.
             */
            private int id;
            private int sender_id;
            private int receiver_id;
            private int traveller_profile_id;
            private SenderBean sender;
            private ReceiverBean receiver;
            private LastChatBean last_chat;

            public int getId() {
                return id;
            }

            public int getSender_id() {
                return sender_id;
            }

            public int getReceiver_id() {
                return receiver_id;
            }

            public int getTraveller_profile_id() {
                return traveller_profile_id;
            }

            public SenderBean getSender() {
                return sender;
            }

            public ReceiverBean getReceiver() {
                return receiver;
            }

            public LastChatBean getLast_chat() {
                return last_chat;
            }

            /**
             * The sender has only a name and an image; its id comes from sender_id above, while
             * the receiver also repeats its own id.
             */
            public static class SenderBean {

                private String name;
                private String image;

                public String getName() {
                    return name;
                }

                public String getImage() {
                    return image;
                }
            }

            public static class ReceiverBean {

                private int id;
                private String name;
                private String image;

                public int getId() {
                    return id;
                }

                public String getName() {
                    return name;
                }

                public String getImage() {
                    return image;
                }
            }

            /**
             * Only the text of the last chat is kept; the path is
             * getData().getData().get(i).getLast_chat().getMessage(), where last_chat may be null.
             */
            public static class LastChatBean {

                private String message;

                public String getMessage() {
                    return message;
                }
            }
        }
    }
}
