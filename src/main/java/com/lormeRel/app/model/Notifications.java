/*
 * Holds one page of notifications: a success flag and message, a total and a list, each entry
 * carrying a read flag, text, a creation time and a payload of ids that point at a related user,
 * order, sender or traveller profile. Unlike the other paged types, this page has no next-page
 * link field. There are no setters, so fields keep Java defaults unless set from outside.
 */
package com.lormeRel.app.model;

import java.util.List;

/**
 * One page of my notifications (mynotifications).
 */
public class Notifications {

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
         * total is separate from the list length; for example, a total of 25 can come with only
         * some of those entries in data.
         */
        private int total;
        private List<DataBean> data;

        public int getTotal() {
            return total;
        }

        public List<DataBean> getData() {
            return data;
        }

        public static class DataBean {

            private int id;
            private int user_id;
            /**
             * is_read is an int rather than a boolean, and this class fixes no meaning for its
             * values, so callers compare the number themselves.
             */
            private int is_read;
            private String message;
            /**
             * created_at is a String; no date parsing happens here.
             */
            private String created_at;
            private PayloadBean payload;

            public int getId() {
                return id;
            }

            public int getUser_id() {
                return user_id;
            }

            public int getIs_read() {
                return is_read;
            }

            public String getMessage() {
                return message;
            }

            public String getCreated_at() {
                return created_at;
            }

            public PayloadBean getPayload() {
                return payload;
            }

            /**
             * All payload ids are ints that read 0 when absent, so an id the payload does not set
             * still reports 0. user_id appears both here and on the outer entry as two unrelated
             * fields.
             */
            public static class PayloadBean {

                private String type;
                private int user_id;
                private int order_id;
                private int sender_id;
                private int traveller_profile_id;
                private String name;

                public String getType() {
                    return type;
                }

                public int getUser_id() {
                    return user_id;
                }

                public int getOrder_id() {
                    return order_id;
                }

                public int getSender_id() {
                    return sender_id;
                }

                public int getTraveller_profile_id() {
                    return traveller_profile_id;
                }

                public String getName() {
                    return name;
                }
            }
        }
    }
}
