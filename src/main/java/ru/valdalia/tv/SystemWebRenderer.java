/*
 * Draws a menu package by loading it into a fresh hidden WebView served from a LocalOrigin mount,
 * then polling the page until its TapsRenderer script is ready, handing it the menu command and
 * checking the result it reports. A candidate that is accepted becomes visible and replaces the
 * previous one; any failure destroys only the candidate, so the old menu keeps showing. A
 * generation counter, bumped by clear, makes every in-flight load and request from an older
 * generation fail. The caller of apply blocks on a future that the main-thread callbacks complete.
 */
package ru.valdalia.tv;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.json.JSONTokener;

final class SystemWebRenderer implements MenuRenderer {
    private final Activity activity;
    private final FrameLayout surface;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each load records the value at apply time; clear increments it, so any load or request
     * carrying an older value is treated as cancelled.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Loads that have started but not finished; together with current, changed only by code
     * running on the main thread.
     */
    private final Set<Load> pending = new HashSet<>();
    /**
     * The last accepted load, whose WebView stays attached and shown until replaced or cleared.
     */
    private Load current;
    /**
     * Written on the main thread and read by whoever calls healthy(), hence volatile.
     */
    private volatile boolean healthy;
    SystemWebRenderer(Activity activity, FrameLayout surface) {
        this.activity = activity;
        this.surface = surface;
    }
    @Override public boolean healthy() { return healthy; }
    @Override public boolean apply(BundleCache cache, JSONObject playback) throws Exception {
        // Read before mounting, so a clear that happens while mounting still invalidates this
        // load.
        long epoch = generation.get();
        LocalOrigin origin = new LocalOrigin();
        try {
            JSONObject map = origin.mount(cache, playback);
            JSONObject command = new JSONObject().put("protocol", 1)
                    .put("request_id", Credentials.nonce())
                    .put("menu", playback.getJSONObject("response").getJSONObject("menu"));
            Load load = new Load(origin, map, command, epoch);
            activity.runOnUiThread(load::start);
            // The 35-second wait exceeds the load's own 30-second timeout, so normally the load
            // settles the future first; if the wait itself times out or is interrupted, the load
            // is finished as failed on the main thread.
            try { return load.done.get(35, TimeUnit.SECONDS); }
            catch (Exception e) { activity.runOnUiThread(() -> load.finish(false)); return false; }
        } catch (Exception e) {
            // Failures before the Load exists close the origin here; afterwards the Load's destroy
            // closes it.
            origin.close();
            throw e;
        }
    }
    @Override public void show() { activity.runOnUiThread(() -> surface.setVisibility(View.VISIBLE)); }
    @Override public void clear() {
        // The generation is bumped before the main-thread work, so callbacks already queued see
        // their load as invalid.
        generation.incrementAndGet(); healthy = false;
        activity.runOnUiThread(() -> {
            surface.setVisibility(View.INVISIBLE);
            // Copied because finish removes each load from pending while iterating.
            for (Load load : new ArrayList<>(pending)) load.finish(false);
            if (current != null) { current.destroy(); current = null; }
        });
    }
    private final class Load {
        final LocalOrigin origin; final JSONObject command; final long epoch; final String entry;
        final Map<String, String> media = new HashMap<>();
        final CompletableFuture<Boolean> done = new CompletableFuture<>();
        final long started = Timing.now(); WebView view; boolean submitted; boolean polling; boolean terminal;
        final Runnable timeout = () -> finish(false);
        Load(LocalOrigin origin, JSONObject map, JSONObject command, long epoch) throws Exception {
            this.origin = origin; this.command = command; this.epoch = epoch; this.entry = origin.base + "index.html";
            // Map each served URL to the mounted resource it should be answered with.
            URI servedBase = new URI(DeviceApi.origin(new URI(origin.base)) + "/");
            Iterator<String> keys = map.keys();
            // Each mounted key is resolved against the served root, so a key "img/a.png" answers
            // requests for that root plus "img/a.png".
            while (keys.hasNext()) { String k = keys.next(); media.put(servedBase.resolve(k).toString(), map.getString(k)); }
        }
        boolean valid() { return !terminal && epoch == generation.get() && !activity.isFinishing(); }
        void start() {
            // The load may have been cancelled between apply and this main-thread run.
            if (!valid()) { finish(false); return; }
            pending.add(this); main.postDelayed(timeout, 30_000);
            try {
                // Kept transparent and unfocusable until the result is accepted, so a candidate
                // never covers the current menu.
                view = new WebView(activity); view.setAlpha(0f); view.setFocusable(false);
                WebSettings settings = view.getSettings();
                settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(false);
                settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setSupportMultipleWindows(false);
                Log.i("TapsWebView", settings.getUserAgentString());
                view.setWebChromeClient(new WebChromeClient() {
                    @Override public boolean onConsoleMessage(ConsoleMessage message) {
                        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
                            Log.w("TapsWebView", (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? message.message() : "Renderer script error");
                        return true;
                    }
                });
                view.setWebViewClient(new WebViewClient() {
                    // Returning true cancels the navigation; only the entry page may load.
                    @Override public boolean shouldOverrideUrlLoading(WebView webView, String url) { return !entry.equals(url); }
                    @Override public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                        // Sub-frame navigations are refused outright.
                        return !request.isForMainFrame() || !entry.equals(request.getUrl().toString());
                    }
                    @Override public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                        if (epoch != generation.get()) return LocalOrigin.blocked();
                        String u = request.getUrl().toString();
                        if (!"GET".equals(request.getMethod())) return LocalOrigin.blocked();
                        // Mapped URLs are answered with their mounted resource; any other URL is
                        // passed to the origin unchanged.
                        return origin.webResource(media.containsKey(u) ? media.get(u) : u);
                    }
                    @Override public void onPageStarted(WebView webView, String url, Bitmap icon) {
                        if (!entry.equals(url)) finish(false);
                    }
                    @Override public void onPageFinished(WebView webView, String url) {
                        // The flag keeps a single polling loop even if the entry page reports
                        // finishing more than once.
                        if (entry.equals(url) && !polling) { polling = true; poll(); }
                    }
                    @Override public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                        // Only main-frame errors fail the load; a failed sub-resource is left to
                        // the page.
                        if (request.isForMainFrame()) finish(false);
                    }
                    @Override public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                        // Returning true keeps the app alive after the renderer process dies; a
                        // live menu is torn down and marked unhealthy, a candidate simply fails.
                        if (current == Load.this) { healthy = false; destroy(); current = null; }
                        else finish(false);
                        return true;
                    }
                });
                surface.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                view.loadUrl(entry);
            } catch (Exception e) { finish(false); }
        }
        void poll() {
            if (!valid() || view == null || !entry.equals(view.getUrl())) { finish(false); return; }
            view.evaluateJavascript("JSON.stringify({ready:window===window.top&&!!(window.TapsRenderer&&window.TapsRenderer.protocol===1),result:window.__tapsNativeResult||null})", value -> {
                if (!valid()) { finish(false); return; }
                try {
                    // The script returns a string, so the callback value is a JSON string literal
                    // that must be unwrapped before parsing the object inside.
                    JSONObject state = new JSONObject((String) new JSONTokener(value).nextValue());
                    // The command is sent only once even though polling continues.
                    if (state.optBoolean("ready") && !submitted) {
                        submitted = true;
                        Timing.end("webview_ready", started);
                        // Line and paragraph separators must be escaped to stay valid inside a JS string literal.
                        String payload = JSONObject.quote(command.toString()).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
                        // A rejected promise or thrown error is stored as status "error", which
                        // accepted refuses.
                        view.evaluateJavascript("(function(){try{window.TapsRenderer.render(JSON.parse(" + payload + ")).then(function(r){window.__tapsNativeResult=r},function(){window.__tapsNativeResult={status:'error'}})}catch(e){window.__tapsNativeResult={status:'error'}}})()", null);
                    }
                    JSONObject result = state.optJSONObject("result");
                    if (result != null) {
                        if (!accepted(result)) { finish(false); return; }
                        // finish(true) waits for the visual state callback so the view is made
                        // opaque only once the rendered menu can be drawn.
                        view.postVisualStateCallback(0L, new WebView.VisualStateCallback() { @Override public void onComplete(long requestId) { finish(true); } });
                    } else main.postDelayed(Load.this::poll, 100);
                } catch (Exception e) { finish(false); }
            });
        }
        /**
         * Requires the same protocol, request id and status "applied", and every publication field
         * the command names must match; with expected {id:5, number:2}, an actual lacking number
         * reads as -1 and is rejected, while an extra assignment_revision is ignored.
         */
        boolean accepted(JSONObject result) throws Exception {
            if (result.optInt("protocol") != 1 || !command.getString("request_id").equals(result.optString("request_id")) || !"applied".equals(result.optString("status"))) return false;
            JSONObject expected = command.getJSONObject("menu").optJSONObject("publication");
            JSONObject actual = result.optJSONObject("publication");
            if (expected == null) return actual == null;
            if (actual == null) return false;
            for (String key : new String[] {"id", "number", "assignment_revision"})
                if (expected.has(key) && expected.getLong(key) != actual.optLong(key, -1)) return false;
            return true;
        }
        void finish(boolean success) {
            if (terminal) return;
            // Marking terminal first makes later calls no-ops, and a load invalidated meanwhile
            // cannot succeed.
            success = success && valid(); terminal = true; pending.remove(this); main.removeCallbacks(timeout);
            if (success) {
                // The previous menu is destroyed only now, so it stays on screen throughout the
                // candidate's load.
                if (current != null) current.destroy();
                current = this; healthy = true; view.setAlpha(1f); Timing.end("webview_applied", started);
            } else { Log.w("TapsWebView", "Candidate rejected or cancelled"); destroy(); }
            // Completing the future releases the thread waiting in apply.
            done.complete(success);
        }
        void destroy() {
            origin.close();
            if (view != null) { surface.removeView(view); view.stopLoading(); view.destroy(); view = null; }
        }
    }
}
