package ch.vnv.xamax.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ch.vnv.xamax.fragments.SettingsFragment;

/**
 * Shows the notification settings of SettingsFragment.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added once only: after a restart the fragment manager restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
