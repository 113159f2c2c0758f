package com.lormeRel.app.model;

import java.util.List;

/**
 * Response of markasread; data lists the notifications still unread.
 */
public class ResetNotificationCount {

    private boolean success;
    private List<DataBean> data;

    public boolean isSuccess() {
        return success;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
    }
}
