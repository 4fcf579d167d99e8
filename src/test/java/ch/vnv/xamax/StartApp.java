package ch.vnv.xamax;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import ch.vnv.xamax.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric (see README.md): creates MainActivity, lets the
 * next-match reply arrive, and prints what the screen holds. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Volley delivers the next-match reply on the main looper; MainActivity prints its id.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Titre : " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        System.out.println("Page : " + shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
        Menu tabs = ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu();
        StringBuilder labels = new StringBuilder("Onglets :");
        for (int i = 0; i < tabs.size(); i++)
            labels.append(' ').append(tabs.getItem(i).getTitle());
        System.out.println(labels);
    }
}
