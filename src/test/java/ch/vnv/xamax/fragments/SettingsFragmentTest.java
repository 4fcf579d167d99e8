/*
 * Opens SettingsActivity, takes the fragment it placed in the content view and flips the
 * notifications switch both ways. Each flip is expected to swap the summary text and make exactly
 * one topic call, counted from FirebaseMessaging's log lines with MainActivityTest.topicCalls.
 */
package ch.vnv.xamax.fragments;

import static ch.vnv.xamax.activities.MainActivityTest.topicCalls;
import static org.junit.Assert.assertEquals;

import android.support.v7.preference.TwoStatePreference;

import ch.vnv.xamax.R;
import ch.vnv.xamax.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void switchSetsSummaryAndTopicSubscription() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        TwoStatePreference notifications = (TwoStatePreference) fragment.findPreference("notifications_enabled");

        // Off shows the text inviting the user to enable notifications and logs one unsubscribe.
        notifications.setChecked(false);
        assertEquals(activity.getString(R.string.pref_description_enable_notifications), notifications.getSummary());
        assertEquals(1, topicCalls("unsubscribeFromTopic: xamax"));

        // On shows the disable text and logs one subscribe; no activity is started here, so no
        // earlier subscription adds to the count.
        notifications.setChecked(true);
        assertEquals(activity.getString(R.string.pref_description_disable_notifications), notifications.getSummary());
        assertEquals(1, topicCalls("subscribeToTopic: xamax"));
    }
}
