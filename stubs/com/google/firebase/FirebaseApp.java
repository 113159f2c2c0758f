/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase), written from the app's call sites; push
 * delivery is not rebuilt. initializeApp(context) keeps the application context for FirebaseInstanceId.
 * Before that call the context is taken from the running application, as the library's own start-up does.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp soDefault;
    private final Context moContext;

    private FirebaseApp(Context context) {
        moContext = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        soDefault = new FirebaseApp(context.getApplicationContext());
        return soDefault;
    }

    /** The running application's context, or the one given to initializeApp; null if neither is known. */
    public static synchronized Context getApplicationContext() {
        try {
            Context loApplication = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (loApplication != null) {
                return loApplication;
            }
        } catch (ReflectiveOperationException e) {
            // Not inside an Android process: only an explicit initializeApp gives a context.
        }
        return soDefault == null ? null : soDefault.moContext;
    }
}
