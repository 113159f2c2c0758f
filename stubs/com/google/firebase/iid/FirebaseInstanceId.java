/*
 * Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid), written from the app's call sites;
 * push delivery is not rebuilt. getToken() returns this install's token: a random UUID made on first use
 * and kept in the application's SharedPreferences ("firebase_instance_id"); deleteInstanceId() drops it,
 * so the next getToken() makes a new one. Returns null while no application context is known.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "firebase_instance_id";
    private static final String TOKEN = "token";
    private static final FirebaseInstanceId soInstance = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return soInstance;
    }

    public synchronized String getToken() {
        SharedPreferences loPreferences = preferences();
        if (loPreferences == null) {
            return null;
        }
        String lsToken = loPreferences.getString(TOKEN, null);
        if (lsToken == null) {
            lsToken = UUID.randomUUID().toString();
            loPreferences.edit().putString(TOKEN, lsToken).commit();
        }
        return lsToken;
    }

    public synchronized void deleteInstanceId() throws IOException {
        SharedPreferences loPreferences = preferences();
        if (loPreferences == null) {
            throw new IOException("Firebase is not initialized");
        }
        if (!loPreferences.edit().remove(TOKEN).commit()) {
            throw new IOException("The instance id could not be deleted");
        }
    }

    private static SharedPreferences preferences() {
        Context loContext = FirebaseApp.getApplicationContext();
        return loContext == null ? null : loContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
