/*
 * Models a page of traveller profiles in a short form: a success flag and message, then DataBeanX
 * with the total and list, each DataBean holding one profile's id, dates, cover image, view count
 * and home and destination countries. None of the types is Serializable and there are no setters.
 */
package com.lormeRel.app.model;

import java.util.List;

/**
 * One page of my traveller profiles (myprofiles).
 */
public class ManageTravelerProfile {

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
     * Unlike the other page wrappers here, which all carry next_page_url, this one holds only the
     * total and the list.
     */
    public static class DataBeanX {

        private int total;
        private List<DataBean> data;

        public int getTotal() {
            return total;
        }

        public List<DataBean> getData() {
            return data;
        }

        /**
         * A short form of a profile; its nested HomeBean and DestinationBean are separate from the
         * like-named types in other models.
         */
        public static class DataBean {

            private int id;
            private String start_date;
            private String end_date;
            private String cover_image;
            /**
             * views_count is primitive, so a missing count reads 0.
             */
            private int views_count;
            private HomeBean home;
            private DestinationBean destination;

            public int getId() {
                return id;
            }

            public String getStart_date() {
                return start_date;
            }

            public String getEnd_date() {
                return end_date;
            }

            public String getCover_image() {
                return cover_image;
            }

            public int getViews_count() {
                return views_count;
            }

            public HomeBean getHome() {
                return home;
            }

            public DestinationBean getDestination() {
                return destination;
            }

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
