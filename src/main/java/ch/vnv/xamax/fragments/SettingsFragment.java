/*
 * Shows the notification preferences loaded from an XML resource and reacts only while the screen
 * is visible. It listens for shared preference changes from onResume until onPause. When the
 * notifications switch changes, it updates that switch's summary and subscribes to or unsubscribes
 * from the push topic. It does this through a XamaxNotificationService instance created in
 * onCreate, which runs before any resume, so the listener always has it.
 */
package ch.vnv.xamax.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import ch.vnv.xamax.R;
import ch.vnv.xamax.services.XamaxNotificationService;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    //================================================================================
    // Class Properties
    //================================================================================

    private static final String KEY_PREF_NOTIFICATIONS = "notifications_enabled";

    //================================================================================
    // Instance Properties
    //================================================================================

    private XamaxNotificationService notificationService;

    //================================================================================
    // Activity Life Cycle
    //================================================================================

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationService = new XamaxNotificationService();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The switch is followed only while it is shown.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Unregistering mirrors the registration in onResume, so a change made while this screen
        // is hidden won't update its summary or topic subscription.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    //================================================================================
    // Inherited Methods
    //================================================================================

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The switch is later looked up by the key "notifications_enabled", so the preference in
        // this resource must use that same key.
        addPreferencesFromResource(R.xml.pref_notifications);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other key are ignored.
        if (key.equals(KEY_PREF_NOTIFICATIONS)) {
            Preference notificationsPref = findPreference(key);
            // Set summary.
            boolean value = sharedPreferences.getBoolean(key, true);
            // A missing value reads as true. The summary then describes the next action: while
            // enabled it offers to disable, and while disabled it offers to enable.
            if (value) {
                notificationsPref.setSummary(R.string.pref_description_disable_notifications);
                // Subscription changes follow each flip of the switch, not the stored value at
                // start-up.
                notificationService.subscribeToNotifications();
            } else {
                notificationsPref.setSummary(R.string.pref_description_enable_notifications);
                notificationService.unsubscribeFromNotifications();
            }
        }
    }

}
