/*
 * Shows the club web app in a WebView and routes each tapped link to another app, to an image
 * download, or back into the WebView, with the toolbar title and bottom tab following the URL.
 * onCreate finds the views, wires the navigation, WebView and download dialog, loads the start
 * page only when a network is present, and requests the next match id asynchronously. That id,
 * kept in lastGameId, is appended to the season page URL. Image downloads run through DownloadTask
 * with this activity as its DownloadDelegate, whose callbacks show a spinner and save the bitmap
 * to the gallery.
 */
package ch.vnv.xamax.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.vnv.xamax.R;
import ch.vnv.xamax.helpers.BottomNavigationViewHelper;
import ch.vnv.xamax.helpers.DownloadDelegate;
import ch.vnv.xamax.helpers.DownloadTask;
import ch.vnv.xamax.helpers.NavBarTitle;
import ch.vnv.xamax.services.XamaxNotificationService;
import ch.vnv.xamax.webview.VideoEnabledWebChromeClient;
import ch.vnv.xamax.webview.VideoEnabledWebView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements DownloadDelegate {

    private VideoEnabledWebView webView;
    private TextView appTitle;
    private BottomNavigationView bottomNavigationView;
    private SharedPreferences sharedPreferences;
    private ProgressBar webViewProgressBar;
    private ProgressDialog progressDialog;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so only
     * the answer to the storage request is handled there.
     */
    private static final int IMAGE_PERMISSION_CODE = 1024;
    /**
     * Filled asynchronously by getNextMatch. It is empty until the response arrives, and stays
     * empty when the request or the "id" lookup fails.
     */
    private String lastGameId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With readAgain false the notification defaults are written only the first time, so
        // values the user changed later are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref_notifications, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));

        // Views are looked up before anything uses them, since updateNavbarTitle, the navigation
        // listener and the WebView setup read these fields.
        webView = findViewById(R.id.web_view);
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        appTitle = findViewById(R.id.toolbar_title);
        webViewProgressBar = findViewById(R.id.webViewProgressBar);
        updateNavbarTitle(NavBarTitle.HOME);

        BottomNavigationViewHelper.disableShiftMode(bottomNavigationView);
        addListenersToNavigationMenu();
        // setupWebView must run before checkInternetConnection, because that call may load the
        // start page and the clients set here handle its page events and link taps.
        setupWebView();
        setupDownloadProgressDialog();

        checkInternetConnection();
        hasImagePermissions();
        // The request is asynchronous, so lastGameId can still be empty if the season tab is
        // tapped before the answer arrives.
        getNextMatch();
    }

    /**
     * Creates ProgressDialog style for downloads
     */
    private void setupDownloadProgressDialog() {
        // One dialog is built here and reused for every download; onDownloadStarted shows it and
        // onDownloadFinished dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("Téléchargement en cours...");
        progressDialog.setMessage("Veuillez patienter. L'image sera sauvée dans vos téléchargements.");
    }

    private Boolean hasImagePermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void getNextMatch() {
        // A new Volley queue is created on each call; Volley delivers the listeners below on the
        // main thread.
        RequestQueue queue = Volley.newRequestQueue(this);
        String nextMatchUrl = getString(R.string.xamax_webapp_url) + "/next-match";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(nextMatchUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // get("id") throws JSONException when the key is missing, which the
                            // catch turns into an empty id; a numeric id such as 42 becomes "42"
                            // through toString.
                            lastGameId = response.get("id").toString();
                            System.out.println("last match id: " + lastGameId);
                        } catch (JSONException e) {
                            lastGameId = "";
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        lastGameId = "";
                    }
                });

        queue.add(jsonObjectRequest);
    }

    private void askImagePermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, IMAGE_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == IMAGE_PERMISSION_CODE) {
            // An empty grantResults means the request was interrupted, and only a grant shows the
            // toast; the image tapped before the request is not downloaded, so the user has to tap
            // it again, as the message says.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Vous pouvez désormais sauver les images d'une galerie en les sélectionnant", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // "firstrun" defaults to true when absent, so the subscription happens on the first resume
        // after install and the flag is then stored as false; apply writes to disk asynchronously
        // but the in-memory value changes at once.
        if (sharedPreferences.getBoolean("firstrun", true)) {
            System.out.println("First Run!");
            new XamaxNotificationService().subscribeToNotifications();
            sharedPreferences.edit().putBoolean("firstrun", false).apply();
        }
    }

    private void checkInternetConnection()
    {
        // When offline no page is loaded; the dialog's retry button calls this method again, so
        // the check repeats until a network is found or the user quits.
        if (!isOnline()) {
            showOfflineDialog();
        } else {
            webView.loadUrl(getString(R.string.xamax_webapp_url));
        }
    }

    private boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline, while a
        // connection still being set up counts as online.
        NetworkInfo networkInfo = connMgr != null ? connMgr.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    private void showOfflineDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage("Un accès à Internet est nécessaire pour afficher le contenu du club.")
                .setTitle("Périphérique non connecté à Internet");
        dialogBuilder.setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The dialog is closed before re-checking, so a second failure opens a fresh
                // dialog rather than stacking on this one.
                dialog.cancel();
                checkInternetConnection();
            }
        });
        dialogBuilder.setNegativeButton("Quitter", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private void setupWebView() {
        ConstraintLayout nonVideoLayout = findViewById(R.id.non_video_layout);
        RelativeLayout videoLayout = findViewById(R.id.video_layout);
        VideoEnabledWebChromeClient videoEnabledWebChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout);

        videoEnabledWebChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Entering fullscreen hides the status bar, keeps the screen on and dims the
                // system bars; leaving clears exactly those two flags with masks, so other window
                // flags stay as they were.
                if (fullscreen) {
                    WindowManager.LayoutParams attributes = getWindow().getAttributes();
                    attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attributes.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attributes);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

                } else {
                    WindowManager.LayoutParams attributes = getWindow().getAttributes();
                    attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attributes.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attributes);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });

        webView.setWebChromeClient(videoEnabledWebChromeClient);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The checks run in order and the first match wins: a host URL containing
                // "billetterie" goes to another app before the host check, and the stadium and
                // access maps open outside before isAnImage could offer them for download. Only
                // links on the app host reach the final branch.
                if (needsExternalApp(url))
                {
                    try {
                        openInExternalApp(url);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        Toast.makeText(MainActivity.this, "L'application nécessaire pour cette action n'est pas installée.", Toast.LENGTH_LONG).show();
                    }
                }
                else if (isUrlToMap(url)) {
                    openInExternalApp(url);
                }
                else if (isAnImage(url)) {
                    if (hasImagePermissions())
                        downloadImageIfConfirmed(url);
                    else
                        askImagePermissions();
                }
                else if (!url.contains(getString(R.string.xamax_webapp_host)))
                {
                    openInExternalApp(url);
                }
                else {
                    updateNavbarTitleBasedOnUrl(url);
                    view.loadUrl(url);
                }

               // Returning true in every branch stops the WebView from loading the URL itself;
               // in-app pages are loaded explicitly with view.loadUrl above.
               return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webViewProgressBar.setVisibility(View.VISIBLE);
                // The WebView is hidden while a page loads so the progress bar shows instead of a
                // partly drawn page; onPageFinished reverses both.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webViewProgressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
    }

    private boolean isUrlToMap(String url)
    {
        // Both parts are substring tests, so any URL containing the host and one of the two map
        // file names matches, wherever the name appears.
        return (url.contains(getString(R.string.xamax_webapp_host)) && (url.contains("access-map.png") || url.contains("stadium-map.png")));
    }

    private void updateNavbarTitleBasedOnUrl(String url) {
        // The checks are separate ifs, not else-if, so a URL matching several paths passes through
        // each and the last one wins; e.g. ".../news/season" ends with title SEASON and the season
        // tab selected.
        if (url.contains("/other"))
            updateNavbarTitle(NavBarTitle.OTHER);
        if (url.contains("/news")) {
            updateNavbarTitle(NavBarTitle.NEWS);
            // Selecting the tab runs the navigation listener, which sets the same title and loads
            // that tab's page; shouldOverrideUrlLoading then loads the tapped URL.
            bottomNavigationView.setSelectedItemId(R.id.action_news);
        }
        if (url.contains("/season")) {
            updateNavbarTitle(NavBarTitle.SEASON);
            bottomNavigationView.setSelectedItemId(R.id.action_season);
        }
        if (url.contains("/live-ticker")) {
            // The tab is selected first, since its listener sets the title SAISON.
            bottomNavigationView.setSelectedItemId(R.id.action_season);
            updateNavbarTitle(NavBarTitle.LIVE_TICKER);
        }
    }

    private void downloadImageIfConfirmed(final String url)
    {
        // Nothing is downloaded without confirmation; only the "Télécharger" button starts a
        // DownloadTask.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage("Télécharger l'image?")
                .setPositiveButton("Télécharger", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The task gets the URL string and this activity as its DownloadDelegate;
                        // stringToURL yields null for a malformed URL.
                        DownloadTask task = new DownloadTask(url, MainActivity.this);
                        task.execute(stringToURL(url));
                    }
                })
                .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private boolean isAnImage(String url)
    {
        // The test is case-sensitive and on the end of the whole string, so ".PNG" or
        // "photo.jpg?size=2" is not treated as an image.
        return url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".jpeg");
    }

    private boolean needsExternalApp(String url) {
        // Schemes are matched at the start, the app links and the two domain words anywhere, so a
        // URL mentioning "football.ch" on any host goes to another app.
        return url.startsWith("tel:") || url.startsWith("mailto:") ||
                url.contains("fb://") || url.contains("twitter://") ||
                url.contains("instagram://") || url.contains("youtube://") ||
                url.contains("billetterie") || url.contains("football.ch");
    }

    private void addListenersToNavigationMenu()
    {
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // The season page gets "#" plus lastGameId, e.g. ".../season#42", or a bare "#"
                // when no id arrived.
                switch (menuItem.getItemId()) {
                    case R.id.action_home:
                        updateNavbarTitle(NavBarTitle.HOME);
                        webView.loadUrl(getString(R.string.xamax_webapp_url) + "/home");
                        break;
                    case R.id.action_season:
                        updateNavbarTitle(NavBarTitle.SEASON);
                        System.out.println("URL: " + getString(R.string.xamax_webapp_url) + "/season#" + lastGameId);
                        webView.loadUrl(getString(R.string.xamax_webapp_url) + "/season#" + lastGameId);
                        break;
                    case R.id.action_news:
                        updateNavbarTitle(NavBarTitle.NEWS);
                        webView.loadUrl(getString(R.string.xamax_webapp_url) + "/news");
                        break;
                    case R.id.action_teams:
                        updateNavbarTitle(NavBarTitle.TEAMS);
                        webView.loadUrl(getString(R.string.xamax_webapp_url) + "/player");
                        break;
                    case R.id.action_shop:
                        // The shop opens in another app and the WebView keeps its current page.
                        openInExternalApp("http://shop.club.example/");
                        break;
                    default:
                        // Returning false leaves an unknown item unselected, while the true below
                        // marks the tapped item as selected.
                        return  false;
                }

                return true;
            }
        });
    }

    private void updateNavbarTitle(NavBarTitle newTitle)
    {
        // The text shown is the enum constant's toString, so it comes from NavBarTitle.
        appTitle.setText(newTitle.toString());
    }

    /**
     * startActivity throws ActivityNotFoundException when no app handles the intent; the declared
     * throws lets callers catch it, as the needsExternalApp branch does.
     */
    private void openInExternalApp(String url) throws ActivityNotFoundException
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.top_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.action_autres:
                // The "other" page has no bottom tab, so the currently selected tab is unchecked
                // rather than left highlighted.
                bottomNavigationView.getMenu().findItem(bottomNavigationView.getSelectedItemId()).setChecked(false);
                setTitle("CLUB");
                webView.loadUrl(getString(R.string.xamax_webapp_url) + "/other");
                break;
        }

        // True is returned for every item, including ids not handled above.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Intercept the "Back" button if pressed
       if (event.getAction() == KeyEvent.ACTION_DOWN) {
           switch (keyCode) {
               case KeyEvent.KEYCODE_BACK:
                   // Back walks the WebView history first and closes the activity only when there
                   // is no page to return to; returning true consumes the key.
                   if (webView.canGoBack()){
                       webView.goBack();
                   }
                   else{
                       finish();
                   }
                   return true;
           }
       }
    return super.onKeyDown(keyCode, event);
    }

    /**
     * Transforms a String to a matching URL or null
     */
    protected URL stringToURL (String urlString){
        try {
            // A malformed string, e.g. one without a scheme, prints the stack trace and yields
            // null instead of throwing.
            return new URL(urlString);
        } catch(MalformedURLException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onDownloadStarted() {
        progressDialog.show();
    }

    @Override
    public void onDownloadFinished(Bitmap result, String title) {
        // The dialog is dismissed before the result check, so it closes on both outcomes; a null
        // bitmap counts as a failed download.
        progressDialog.dismiss();

        if (result != null)
        {
            saveImageToGallery(result, title);
            Toast.makeText(this, "Image sauvée dans votre galerie photo.", Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(this, "L'image n'as pas pu être téléchargée.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves a Bitmap to the device's image gallery through the MediaStore
     */
    protected void saveImageToGallery (Bitmap image, String filename) {
        // The given name serves as both title and description of the gallery entry.
        MediaStore.Images.Media.insertImage(getContentResolver(), image, filename, filename);
    }
}
