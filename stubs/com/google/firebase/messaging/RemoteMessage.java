/*
 * Stand-in for Firebase's RemoteMessage (com.google.firebase.messaging), written from the app's call sites;
 * push delivery is not rebuilt. A push message: its data map and, when a body is given, a notification
 * part with that body. The host (or a test) builds one with RemoteMessage(data, body).
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    /** The notification part of a message. */
    public static class Notification {
        private final String msBody;

        Notification(String body) {
            msBody = body;
        }

        public String getBody() {
            return msBody;
        }
    }

    private final Map<String, String> moData;
    private final Notification moNotification;

    /** A message with the given data; a null body means it has no notification part. */
    public RemoteMessage(Map<String, String> data, String body) {
        moData = Collections.unmodifiableMap(new HashMap<String, String>(data == null ? Collections.<String, String>emptyMap() : data));
        moNotification = body == null ? null : new Notification(body);
    }

    /** The sender; messages handed in by the host name none. */
    public String getFrom() {
        return null;
    }

    public Map<String, String> getData() {
        return moData;
    }

    public Notification getNotification() {
        return moNotification;
    }
}
