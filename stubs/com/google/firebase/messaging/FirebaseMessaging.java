// Stand-in for the Firebase Cloud Messaging client, which needs Google Play services and the
// club's Firebase project. It keeps no subscription: each topic call is written to the log.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        Log.i(TAG, "subscribeToTopic: " + topic);
    }

    public void unsubscribeFromTopic(String topic) {
        Log.i(TAG, "unsubscribeFromTopic: " + topic);
    }
}
