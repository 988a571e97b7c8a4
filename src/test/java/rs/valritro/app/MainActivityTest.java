/*
 * Checks MainActivity's launch page and its back-press handling under Robolectric, building each
 * activity with Launcher.start. When the bridge is gone, back goes to the system. When the WebView
 * has history, back steps back in it. At the root, back evaluates history.back() and finishes only
 * if no navigation happens within 500 ms, and its callback stays enabled afterwards.
 */
package rs.valritro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsTheBundledPageAtTheBridgeStartUrl() throws IOException {
        Bridge bridge = Launcher.start().getBridge();
        String url = bridge.getWebView().getUrl();

        // The WebView must have loaded exactly the bridge's local URL, so the page request below
        // reaches the bundled content.
        assertEquals(bridge.getLocalUrl(), url);
        String page = Launcher.page(bridge, url);
        assertTrue(page, page.startsWith("200 text/html"));
        assertTrue(page, page.contains("<h1>Valritro</h1>"));
    }

    @Test
    public void backWithoutBridgeGoesToTheSystem() throws ReflectiveOperationException {
        // The callback is registered at ON_START, when BridgeActivity has already made the
        // bridge, so the bridge is taken away from a started activity to reach this branch.
        MainActivity activity = Launcher.start();
        // The field is declared on BridgeActivity, not MainActivity, so getDeclaredField has to be
        // called on that class.
        Field bridge = BridgeActivity.class.getDeclaredField("bridge");
        bridge.setAccessible(true);
        bridge.set(activity, null);

        activity.getOnBackPressedDispatcher().onBackPressed();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithWebViewHistoryGoesBackInTheWebView() {
        MainActivity activity = Launcher.start();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // Two entries let the WebView go back, so the press should take the history branch.
        webView.pushEntryToHistory("http://localhost");
        webView.pushEntryToHistory("http://localhost/next");

        activity.getOnBackPressedDispatcher().onBackPressed();

        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAtTheRootTriesHistoryBackThenExitsAndKeepsCatchingBack() {
        MainActivity activity = Launcher.start();
        WebView webView = activity.getBridge().getWebView();

        activity.getOnBackPressedDispatcher().onBackPressed();

        assertEquals("history.back()", shadowOf(webView).getLastEvaluatedJavascript());
        // Idling 499 ms and then 1 ms pins the exit delay to exactly 500 ms: the activity is not
        // finished one millisecond early and is finished on time.
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
        // The callback stays enabled after the exit, so a later back press is still handled by the
        // activity.
        assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }

    @Test
    public void backStaysWhenHistoryBackNavigatesWithinTheCheck() {
        MainActivity activity = Launcher.start();
        WebView webView = activity.getBridge().getWebView();

        activity.getOnBackPressedDispatcher().onBackPressed();
        // A load inside the 500 ms window counts as history.back() having navigated, so the
        // delayed exit must not finish the activity.
        webView.loadUrl("http://localhost/previous");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        assertFalse(activity.isFinishing());
    }
}
