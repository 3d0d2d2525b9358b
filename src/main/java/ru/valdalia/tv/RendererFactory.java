/*
 * Reports which web engine draws menus, both as a display string and as telemetry JSON, and builds
 * the renderer that draws into a given surface; the telemetry is derived from the description
 * text.
 */
package ru.valdalia.tv;

import android.app.Activity;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class RendererFactory {
    static JSONObject telemetry(Activity activity) {
        String d = description(activity);
        // The prefix is 19 characters long, so "WebView / Chromium 120.0.1" yields "120.0.1"; the
        // localized fallback strings give null, which is reported as "unknown".
        String v = d.startsWith("WebView / Chromium ") ? d.substring(19) : null;
        return Telemetry.json("name", "webview", "version", v, "version_source", v == null ? "unknown" : "user_agent", "renderer_protocol", 1);
    }
    static String description(Activity activity) {
        try {
            String ua = WebSettings.getDefaultUserAgent(activity);
            Matcher m = Pattern.compile("Chrome/([0-9.]+)").matcher(ua);
            if (m.find()) return "WebView / Chromium " + m.group(1);
            return activity.getString(R.string.system_webview);
        } catch (Exception e) {
            return activity.getString(R.string.webview_unknown);
        }
    }
    static MenuRenderer create(Activity activity, FrameLayout surface) {
        return new SystemWebRenderer(activity, surface);
    }
}
