/*
 * Serves the web app from an HTTP server inside the test, on the host and port the activity loads,
 * to check the parts that need real replies: the next-match id that ends the season URL, and
 * downloading an image into the gallery. The handler records every path it is asked for, answers
 * the next-match path with the status and body set per case in the volatile fields, serves one
 * image file from disk and answers anything else with 404 and no body. Replies reach the app
 * asynchronously, so the tests poll the main looper with runUntil before asserting.
 */
package ch.vnv.xamax.activities;

import static ch.vnv.xamax.activities.MainActivityTest.WEBAPP;
import static ch.vnv.xamax.activities.MainActivityTest.click;
import static ch.vnv.xamax.activities.MainActivityTest.grantStoragePermission;
import static ch.vnv.xamax.activities.MainActivityTest.loadedUrl;
import static ch.vnv.xamax.activities.MainActivityTest.start;
import static ch.vnv.xamax.activities.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.webkit.WebView;

import ch.vnv.xamax.R;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app against a web app served on localhost:8080 by the test itself.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppTest {

    private HttpServer server;
    /**
     * Filled by the server's threads while the test thread reads it, hence a copy-on-write list.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    /**
     * Written by the test thread and read by the handler, hence volatile; both are set before
     * start so the activity's first request sees them.
     */
    private volatile int nextMatchStatus;
    private volatile String nextMatch;

    @Before
    public void serve() throws Exception {
        // Backlog 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            // Body: the next-match reply, the image read from disk, or nothing for any other path.
            byte[] body = path.equals("/next-match") ? nextMatch.getBytes(StandardCharsets.UTF_8)
                    : path.equals("/photo.png") ? Files.readAllBytes(Paths.get("stubs/webapp/photo.png")) : new byte[0];
            // Length -1 tells HttpServer that no body follows; an empty body goes with 404, while
            // the next-match path gets whatever status the case set, such as 500 with an id in its
            // body.
            exchange.sendResponseHeaders(path.equals("/next-match") ? nextMatchStatus : body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Delay 0 stops the server at once, freeing the port for the next test's server.
        server.stop(0);
    }

    /** Runs the main looper, where Volley and DownloadTask deliver their results, until done. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds; it then returns even if done never
        // became true, and the caller's next assertion reports the failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String seasonUrlAfterNextMatch(int status, String reply) throws InterruptedException {
        nextMatchStatus = status;
        nextMatch = reply;
        MainActivity activity = start();
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        // Volley hands the reply to the main looper just after the server has sent it.
        runUntil(() -> requested.contains("/next-match"));
        // The request showing up on the server does not mean its reply has been handled, so the
        // wait and one more idle let it reach the activity before the tab is selected.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The season tab builds its URL from whatever id the activity stored from the reply.
        navigation.setSelectedItemId(R.id.action_season);
        return loadedUrl(activity);
    }

    @Test
    public void nextMatchIdEndsTheSeasonUrl() throws InterruptedException {
        // A 200 reply with an id puts the id after the hash; a server error, or a 200 reply
        // without an id field, leaves the part after the hash empty.
        assertEquals(WEBAPP + "/season#42", seasonUrlAfterNextMatch(200, "{\"id\": 42}"));
        assertEquals(WEBAPP + "/season#", seasonUrlAfterNextMatch(500, "{\"id\": 42}"));
        assertEquals(WEBAPP + "/season#", seasonUrlAfterNextMatch(200, "{\"date\": \"2026-12-20\"}"));
    }

    private void chooseImage(String path, int button) throws InterruptedException {
        // Granting first makes the image link lead straight to the confirm dialog instead of a
        // permission request.
        grantStoragePermission();
        MainActivity activity = start();
        WebView web = webView(activity);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, WEBAPP + path);
        click(ShadowAlertDialog.getLatestAlertDialog(), button);
        if (button == DialogInterface.BUTTON_POSITIVE) {
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            // The toast marks the end of the download whether it worked or failed, and by then the
            // progress dialog must be dismissed.
            runUntil(() -> ShadowToast.getLatestToast() != null);
            assertFalse(progress.isShowing());
        }
    }

    @Test
    public void confirmedImageIsSavedToTheGallery() throws InterruptedException {
        chooseImage("/photo.png", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Image sauvée dans votre galerie photo.", ShadowToast.getTextOfLatestToast());
        // Picks the insert into the external images table and checks that its display name is the
        // served file's name.
        assertEquals("photo.png", shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().stream()
                .filter(insert -> insert.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
                .findFirst().get().getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }

    @Test
    public void missingImageGivesTheFailureToast() throws InterruptedException {
        chooseImage("/missing.png", DialogInterface.BUTTON_POSITIVE);
        // The server answers 404 with no body for this path, which must give the failure toast.
        assertEquals("L'image n'as pas pu être téléchargée.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledImageIsNotDownloaded() throws InterruptedException {
        chooseImage("/photo.png", DialogInterface.BUTTON_NEGATIVE);
        // Cancelling must not reach the server at all, and no toast appears.
        assertFalse(requested.contains("/photo.png"));
        assertNull(ShadowToast.getLatestToast());
    }
}
