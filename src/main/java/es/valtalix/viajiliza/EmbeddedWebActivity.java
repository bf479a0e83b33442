/*
 * Shows a page of the app's web backend inside a WebView, signed in through cookies built from the
 * launching Intent. onCreate reads the title, path, session token and language code extras, sends
 * the trips and threads paths straight back to MainActivity, and shows an error when no token is
 * given. Otherwise configureWebView installs a client that keeps same-host links in the view,
 * hands other hosts to an external viewer and also returns to MainActivity for those two paths.
 * syncCookies then stores the cookies before loadUrl, so the first request already carries them.
 */
package es.valtalix.viajiliza;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class EmbeddedWebActivity extends AppCompatActivity {
    public static final String EXTRA_TITLE = "embedded_title";
    public static final String EXTRA_PATH = "embedded_path";
    public static final String EXTRA_SESSION_TOKEN = "embedded_session_token";
    public static final String EXTRA_LANGUAGE_CODE = "embedded_language_code";

    private WebView webView;
    private ProgressBar loadingIndicator;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_embedded_web);

        TextView titleText = findViewById(R.id.embedded_web_title);
        Button closeButton = findViewById(R.id.embedded_web_close_button);
        webView = findViewById(R.id.embedded_web_view);
        loadingIndicator = findViewById(R.id.embedded_web_progress);
        errorText = findViewById(R.id.embedded_web_error);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // A null or empty path becomes "/", and "viajes" becomes "/viajes", so the path always
        // starts with a slash when appended to baseUrl.
        String path = normalizePath(getIntent().getStringExtra(EXTRA_PATH));
        String sessionToken = getIntent().getStringExtra(EXTRA_SESSION_TOKEN);
        String languageCode = getIntent().getStringExtra(EXTRA_LANGUAGE_CODE);
        String baseUrl = getString(R.string.api_base_url);

        titleText.setText(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);
        closeButton.setOnClickListener(view -> finish());

        // The trailing slash is dropped only for this check, so "/viajes/" also opens the native
        // screen while a loaded URL keeps the path as given.
        String canonicalPath = canonicalizeTripsPath(path);
        if ("/viajes".equals(canonicalPath) || "/threads".equals(canonicalPath)) {
            openNativeMainScreen();
            return;
        }

        // Checked after the native redirect, so those two paths open MainActivity even without a
        // session token.
        if (TextUtils.isEmpty(sessionToken)) {
            showError(getString(R.string.error_login_required));
            return;
        }

        configureWebView(baseUrl);
        syncCookies(baseUrl, sessionToken, languageCode);
        loadingIndicator.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        webView.loadUrl(baseUrl + path);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only when there is
        // no earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }

        super.onBackPressed();
    }

    private void configureWebView(String baseUrl) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri requestUri = request.getUrl();
                Uri baseUri = Uri.parse(baseUrl);
                // Checked before the same-host test, because these paths are on the same host and
                // would otherwise load inside the view.
                if (shouldReturnToNativeMain(baseUri, requestUri)) {
                    openNativeMainScreen();
                    return true;
                }

                if (sameHost(baseUri, requestUri)) {
                    // Returning false lets the WebView load same-host pages itself.
                    return false;
                }

                // Links to other hosts open outside the app
                Intent intent = new Intent(Intent.ACTION_VIEW, requestUri);
                startActivity(intent);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                errorText.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingIndicator.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Hides the spinner as well; onPageStarted hides the error again on the next
                // navigation.
                showError(getString(R.string.embedded_web_load_error));
            }
        });
    }

    private void syncCookies(String baseUrl, String sessionToken, String languageCode) {
        CookieManager cookieManager = CookieManager.getInstance();
        // buildCookie URL-encodes the token, so characters such as ';' or '=' stay inside the
        // cookie value.
        cookieManager.setCookie(baseUrl, buildCookie("viajiliza_session", sessionToken));
        // The language cookie is written only when a code was passed.
        if (!TextUtils.isEmpty(languageCode)) {
            cookieManager.setCookie(baseUrl, buildCookie("viajiliza_language", languageCode));
        }
        cookieManager.flush();
    }

    private String buildCookie(String name, String value) {
        // Example: name viajiliza_language and value es give "viajiliza_language=es; Path=/;
        // Secure; SameSite=Lax"; Path=/ applies the cookie to every path on the host.
        return name + "=" + Uri.encode(value) + "; Path=/; Secure; SameSite=Lax";
    }

    private String normalizePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "/";
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    private boolean sameHost(Uri apiUri, Uri requestUri) {
        if (apiUri == null || requestUri == null) {
            return false;
        }

        String apiHost = apiUri.getHost();
        String requestHost = requestUri.getHost();
        // Hosts compare ignoring case; a base URL without a host never matches, so every link
        // would then open outside the app.
        return !TextUtils.isEmpty(apiHost) && apiHost.equalsIgnoreCase(requestHost);
    }

    private boolean shouldReturnToNativeMain(Uri baseUri, Uri requestUri) {
        if (!sameHost(baseUri, requestUri)) {
            return false;
        }

        String normalizedPath = canonicalizeTripsPath(requestUri.getPath());
        return "/viajes".equals(normalizedPath) || "/threads".equals(normalizedPath);
    }

    private String canonicalizeTripsPath(String path) {
        String normalizedPath = normalizePath(path);
        // Example: "/threads/" becomes "/threads"; "/" alone is kept, because the length check
        // stops it from becoming empty.
        if (normalizedPath.length() > 1 && normalizedPath.endsWith("/")) {
            return normalizedPath.substring(0, normalizedPath.length() - 1);
        }
        return normalizedPath;
    }

    private void openNativeMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and removes the
        // activities above it instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void showError(String message) {
        loadingIndicator.setVisibility(View.GONE);
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }
}
