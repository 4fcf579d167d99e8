// Stand-in for a Firebase Cloud Messaging message: its notification payload, or none for a
// data-only message.
package com.google.firebase.messaging;

public class RemoteMessage {

    private final Notification notification;

    /**
     * notification is null for a data-only message.
     */
    public RemoteMessage(Notification notification) {
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
