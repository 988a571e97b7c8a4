package rs.valritro.app;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Without a bridge or WebView, back goes straight to the system.
                WebView webView = bridge != null ? bridge.getWebView() : null;
                if (webView == null) {
                    exitApp(this);
                    return;
                }

                // If WebView can go back in history, do that
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }

                // WebView has no history — try navigating back via JavaScript history
                String urlBefore = webView.getUrl();
                webView.evaluateJavascript("history.back()", null);

                // history.back() runs asynchronously, so the URL is checked 500 ms later; an
                // unchanged or null URL means nothing navigated, so the app exits.
                webView.postDelayed(() -> {
                    String urlAfter = webView.getUrl();
                    if (urlAfter == null || urlAfter.equals(urlBefore)) {
                        // URL unchanged — we're at the root, exit
                        exitApp(this);
                    }
                }, 500);
            }
        });
    }

    /**
     * Disabling first makes the dispatcher skip this callback, or onBackPressed would re-enter
     * handleOnBackPressed endlessly; re-enabling keeps catching later presses.
     */
    private void exitApp(OnBackPressedCallback callback) {
        // Temporarily disable the callback so the system handles the back press
        callback.setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
        callback.setEnabled(true);
    }
}
