/*
 * Holds only a success flag and a message, read through two getters; nothing in it can be changed
 * after it is filled.
 */
package com.lormeRel.app.model;

/**
 * Response of deletetravellerprofile.
 */
public class DeleteTravelerProfileModel {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
