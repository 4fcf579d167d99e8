/*
 * Drives MainActivity under Robolectric and checks what it does through shadows: the last loaded
 * URL, the toolbar title, started intents, dialogs, toasts, window flags and log lines. The static
 * helpers at the top start a fully set-up activity and read its web view, title and loaded URL;
 * WebAppTest and SettingsFragmentTest reuse them through static imports. Most tests start one
 * activity and then drive its web view client, menus or keys directly instead of loading real
 * pages. The subscription counts assume that the log and the default preferences start empty in
 * each test method.
 */
package ch.vnv.xamax.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import ch.vnv.xamax.R;
import ch.vnv.xamax.webview.VideoEnabledWebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Start URL the activity is expected to load; every tab and link expectation is built by
     * appending a path to it, and WebAppTest serves this same host and port.
     */
    static final String WEBAPP = "http://localhost:8080";

    static MainActivity start() {
        // setup() runs create, start, post-create, resume and visible, so whatever the activity
        // does on creation and first resume has already happened when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    static String loadedUrl(MainActivity activity) {
        // The shadow records the URL of the last loadUrl call; it is null when nothing was loaded,
        // which the offline test relies on.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without this idle the caller's assertions would see the state from before the button's
        // listener ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void grantStoragePermission() {
        // Grants on the application, so checks made later by any activity in the same test see
        // storage as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void startShowsTheClubAndLoadsTheWebApp() {
        MainActivity activity = start();
        // Both the title text view and the loaded page are set during start, with no tab selected
        // by the test.
        assertEquals("NEUCHÂTEL XAMAX FCS", title(activity));
        assertEquals(WEBAPP, loadedUrl(activity));
    }

    @Test
    public void offlineDialogRetriesUntilOnlineOrQuits() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the activity is expected to treat as offline; it must be
        // set before start so the check made during creation fails.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = start();
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Périphérique non connecté à Internet", shadowOf(offline).getTitle());
        // While offline nothing is loaded, so the shadow still reports null.
        assertNull(loadedUrl(activity));

        // Retrying while still offline must build and show a new dialog: assertNotSame rules out
        // the old dialog being returned again.
        click(offline, DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(offline, again);
        assertTrue(again.isShowing());

        // Connected Wi-Fi info, with subtype 0 and available true, lets the next retry pass the
        // check and load the start page without finishing the activity.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        click(again, DialogInterface.BUTTON_POSITIVE);
        assertEquals(WEBAPP, loadedUrl(activity));
        assertFalse(activity.isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A second activity, started offline, shows that the negative button quits; finishing is
        // seen through isFinishing.
        MainActivity quitting = start();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(quitting.isFinishing());
    }

    @Test
    public void tabsLoadTheirPagesAndTheShopOpensElsewhere() {
        MainActivity activity = start();
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        // The three arrays run in parallel, index i pairing a tab with its path and title; for
        // example i = 1 selects the teams tab and expects the player path and the teams title.
        int[] tabs = {R.id.action_news, R.id.action_teams, R.id.action_home};
        String[] pages = {"/news", "/player", "/home"};
        String[] titles = {"ACTUALITÉS", "ÉQUIPES", "NEUCHÂTEL XAMAX FCS"};
        for (int i = 0; i < tabs.length; i++) {
            navigation.setSelectedItemId(tabs[i]);
            assertEquals(WEBAPP + pages[i], loadedUrl(activity));
            assertEquals(titles[i], title(activity));
        }

        // The shop tab must not load the web view: it is expected to start a VIEW intent to the
        // external shop site instead.
        navigation.setSelectedItemId(R.id.action_shop);
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://shop.club.example/", shop.getDataString());

        // These two values are the ones BottomNavigationViewHelper.disableShiftMode sets on the
        // bar.
        assertEquals(LabelVisibilityMode.LABEL_VISIBILITY_LABELED, navigation.getLabelVisibilityMode());
        assertFalse(navigation.isItemHorizontalTranslationEnabled());
    }

    @Test
    public void linksAreRoutedToOtherAppsDownloadsOrTheWebView() {
        MainActivity activity = start();
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);

        // Each of these three links, a phone number, the stadium map image under the web app and a
        // page on another host, must be claimed by the client (true) and handed out as an intent
        // carrying the same URL; one started intent is read per link, in order.
        for (String link : new String[]{"tel:+41320000000", WEBAPP + "/img/stadium-map.png", "https://other.example/page"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, link));
            assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
        }
        // None of the handed-out links may change the page, which stays the start URL.
        assertEquals(WEBAPP, loadedUrl(activity));

        // Before the permission is granted, an image link asks for storage permission instead of
        // offering the download.
        client.shouldOverrideUrlLoading(web, WEBAPP + "/img/photo.jpg");
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        grantStoragePermission();
        client.shouldOverrideUrlLoading(web, WEBAPP + "/img/photo.jpg");
        // After the grant the same link leads to the confirm dialog, checked by its message.
        assertEquals("Télécharger l'image?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // An internal link loads in the web view and also moves the title and the selected tab to
        // the section its path starts with.
        client.shouldOverrideUrlLoading(web, WEBAPP + "/news/12");
        assertEquals(WEBAPP + "/news/12", loadedUrl(activity));
        assertEquals("ACTUALITÉS", title(activity));
        assertEquals(R.id.action_news, navigation.getSelectedItemId());

        // The live-ticker path selects the season tab but keeps a title of its own.
        client.shouldOverrideUrlLoading(web, WEBAPP + "/live-ticker/42");
        assertEquals(WEBAPP + "/live-ticker/42", loadedUrl(activity));
        assertEquals("LIVE TICKER", title(activity));
        assertEquals(R.id.action_season, navigation.getSelectedItemId());

        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // so the mailto link reaches the not-installed toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(web, "mailto:info@club.example");
        assertEquals("L'application nécessaire pour cette action n'est pas installée.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionReplyToastsOnlyWhenGranted() {
        MainActivity activity = start();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both replies use the same request code; the null check after the denial shows it left no
        // toast, so only the grant produces one.
        activity.onRequestPermissionsResult(1024, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowToast.getLatestToast());
        activity.onRequestPermissionsResult(1024, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Vous pouvez désormais sauver les images d'une galerie en les sélectionnant", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressBarStandsInForTheWebViewWhileAPageLoads() {
        MainActivity activity = start();
        WebView web = webView(activity);
        View progressBar = activity.findViewById(R.id.webViewProgressBar);
        // Calling the client's callbacks directly drives the swap between progress bar and web
        // view without a real page load.
        shadowOf(web).getWebViewClient().onPageStarted(web, WEBAPP, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, WEBAPP);
        assertEquals(View.GONE, progressBar.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void toolbarMenuOpensSettingsAndOtherPage() {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // Fires the menu items as a tap would; settings is seen as an intent naming
        // SettingsActivity.
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        toolbar.getMenu().performIdentifierAction(R.id.action_autres, 0);
        // The other-page item is asserted on the activity's own title rather than the toolbar text
        // view, and it loads the other path.
        assertEquals("CLUB", activity.getTitle().toString());
        assertEquals(WEBAPP + "/other", loadedUrl(activity));
    }

    @Test
    public void backStepsThroughHistoryThenCloses() {
        MainActivity activity = start();
        WebView web = webView(activity);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(web).setCanGoBack(true);
        // With history, back is consumed (true) and goes back exactly once; the activity keeps
        // running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(false);
        // Without history the same key finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoGoesFullscreenAndBack() {
        MainActivity activity = start();
        VideoEnabledWebChromeClient chrome = (VideoEnabledWebChromeClient) shadowOf(webView(activity)).getWebChromeClient();
        ViewGroup videoLayout = activity.findViewById(R.id.video_layout);
        View nonVideoLayout = activity.findViewById(R.id.non_video_layout);
        // The mask keeps only these two window flag bits, so both must be set on show: with
        // fullscreen set but keep-screen-on missing, the masked value differs from fullscreenFlags
        // and the assertion fails.
        int fullscreenFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        View video = new View(activity);
        // A one-element array lets the callback lambda set a flag the test reads after hiding.
        boolean[] hidden = {false};

        // The lambda is the CustomViewCallback; onHideCustomView must call it, which sets
        // hidden[0].
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(video, videoLayout.getChildAt(0));
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertEquals(View.GONE, nonVideoLayout.getVisibility());
        assertEquals(fullscreenFlags, activity.getWindow().getAttributes().flags & fullscreenFlags);

        chrome.onHideCustomView();
        assertEquals(0, videoLayout.getChildCount());
        assertEquals(View.GONE, videoLayout.getVisibility());
        assertEquals(View.VISIBLE, nonVideoLayout.getVisibility());
        // On hide both bits must be cleared, so the masked value is 0.
        assertEquals(0, activity.getWindow().getAttributes().flags & fullscreenFlags);
        assertTrue(hidden[0]);
    }

    public static long topicCalls(String message) {
        // Counts log lines under the FirebaseMessaging tag with exactly this message;
        // FirebaseMessaging writes one line per topic call, so the count equals the number of
        // calls.
        return ShadowLog.getLogsForTag("FirebaseMessaging").stream().filter(log -> log.msg.equals(message)).count();
    }

    @Test
    public void firstResumeSubscribesOnce() {
        start();
        // The first start subscribes and stores firstrun as false.
        assertEquals(1, topicCalls("subscribeToTopic: xamax"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("firstrun", true));
        // A second activity reads the stored flag, so the count stays at 1 instead of rising to 2.
        start();
        assertEquals(1, topicCalls("subscribeToTopic: xamax"));
    }
}
