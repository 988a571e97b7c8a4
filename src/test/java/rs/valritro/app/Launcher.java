/*
 * Runs MainActivity in Robolectric as a printed check with no assertions. start builds the
 * activity from the launcher intent. page sends the WebView's URL to the bridge's local server as
 * a main-frame GET. launch prints both results, presses back and reports whether the activity
 * finished; MainActivityTest reuses start and page.
 */
package rs.valritro.app;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as the phone's launcher does, with Robolectric as the phone, prints the URL that
 * the WebView loads and the page that the bridge's local server answers it with, then presses back.
 * Run it with {@code mvn -q test -Dtest=Launcher}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws IOException {
        MainActivity activity = start();
        String url = activity.getBridge().getWebView().getUrl();
        System.out.println("WebView at " + url);
        System.out.println(page(activity.getBridge(), url));

        // The phone's back button, at the root page of the app.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back at the root page only schedules the exit, so the main looper is run for 500 ms to
        // let that delayed step happen before isFinishing is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        System.out.println("Back pressed: the app " + (activity.isFinishing() ? "closed" : "stayed open"));
    }

    /** Starts MainActivity from the launcher's intent and runs it up to resumed. */
    static MainActivity start() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("rs.valritro.app");
        // setup() drives create, start, post-create, resume and visible, so the bridge and its
        // WebView exist on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The page that the bridge's local server serves for url, asked for as a WebView asks. */
    static String page(Bridge bridge, String url) throws IOException {
        // The trailing slash asks the server for the root path of the origin rather than an empty
        // path.
        Uri uri = Uri.parse(url + "/");
        // The anonymous request looks like a top-level page load: main frame, not a redirect, no
        // gesture, and a GET with no headers.
        WebResourceResponse response = bridge.getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        // The result begins with status and MIME type, e.g. "200 text/html", which
        // MainActivityTest matches, followed by the body decoded as UTF-8.
        return response.getStatusCode() + " " + response.getMimeType() + "\n"
                + new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }
}
