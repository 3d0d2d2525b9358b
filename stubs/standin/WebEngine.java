/*
 * Stand-in for the WebView engine, which Robolectric lacks. loadUrl fetches the page and its
 * <script src> files through the app's own WebViewClient.shouldInterceptRequest, runs the scripts
 * with Rhino in a window with a text-only document.body and an Image that loads through the same
 * interception, and reports onPageStarted/onPageFinished. evaluateJavascript answers from that
 * page, and postVisualStateCallback completes on the main thread. text() is what the page shows.
 */
package standin;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebEngine extends ShadowWebView {
    static final String PRELUDE = "var window = this; window.top = window; var document = {body: {textContent: ''}};"
            + "function Image() {} Object.defineProperty(Image.prototype, 'src', {get: function () { return this.url; },"
            + " set: function (url) { this.url = url; var image = this, loaded = engine.load(String(url));"
            + " Promise.resolve().then(function () { var done = loaded ? image.onload : image.onerror; if (done) done(); }); }});";
    @RealObject private WebView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Scriptable scope;
    private String page;

    @Implementation protected void loadUrl(String url) {
        super.loadUrl(url);
        main.post(() -> open(url));
    }

    private void open(String url) {
        WebViewClient client = getWebViewClient();
        client.onPageStarted(view, url, null);
        byte[] html = fetch(url, true);
        if (html == null) {
            client.onReceivedError(view, request(url, true), null);
            return;
        }
        page = url;
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            scope.put("engine", scope, Context.javaToJS(this, scope));
            cx.evaluateString(scope, PRELUDE, "prelude", 1, null);
            Matcher script = Pattern.compile("<script src=\"([^\"]+)\"").matcher(new String(html, java.nio.charset.StandardCharsets.UTF_8));
            while (script.find()) {
                String source = URI.create(url).resolve(script.group(1)).toString();
                byte[] code = fetch(source, false);
                if (code != null) cx.evaluateString(scope, new String(code, java.nio.charset.StandardCharsets.UTF_8), source, 1, null);
            }
            cx.processMicrotasks();
        } catch (RuntimeException error) {
            System.err.println("[webview] " + error.getMessage());
        } finally {
            Context.exit();
        }
        client.onPageFinished(view, url);
    }

    /** Called by the page's Image: loads a URL relative to the page and tells whether it came. */
    public boolean load(String url) {
        return fetch(URI.create(page).resolve(url).toString(), false) != null;
    }

    private byte[] fetch(String url, boolean mainFrame) {
        try {
            WebResourceResponse response = getWebViewClient().shouldInterceptRequest(view, request(url, mainFrame));
            return response == null || response.getStatusCode() != 200 ? null : response.getData().readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        String value = "null";
        if (scope != null) {
            Context cx = enter();
            try {
                Object result = cx.evaluateString(scope, script, "evaluate", 1, null);
                cx.processMicrotasks();
                Object json = result instanceof Undefined ? null : NativeJSON.stringify(cx, scope, result, null, null);
                value = json instanceof String ? (String) json : "null";
            } catch (RuntimeException error) {
                System.err.println("[webview] " + error.getMessage());
            } finally {
                Context.exit();
            }
        }
        String answer = value;
        if (callback != null) main.post(() -> callback.onReceiveValue(answer));
    }

    @Implementation protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        main.post(() -> callback.onComplete(requestId));
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setOptimizationLevel(-1);
        return cx;
    }

    /** The text the page shows, or null when nothing is loaded. */
    public String text() {
        if (scope == null) return null;
        Context cx = enter();
        try {
            return Context.toString(cx.evaluateString(scope, "document.body.textContent", "text", 1, null));
        } finally {
            Context.exit();
        }
    }
}
