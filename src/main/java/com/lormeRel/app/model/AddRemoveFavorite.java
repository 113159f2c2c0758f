package com.lormeRel.app.model;

/**
 * Response of addtofavorite / addtofavoriteactivity when a favourite is removed.
 */
public class AddRemoveFavorite {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
