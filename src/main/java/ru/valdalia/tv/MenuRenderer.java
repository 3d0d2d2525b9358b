/*
 * Contract for renderers that apply a playback bundle, report health, show and clear.
 */
package ru.valdalia.tv;

import org.json.JSONObject;

interface MenuRenderer {
    boolean apply(BundleCache cache, JSONObject playback) throws Exception;
    boolean healthy();
    void show();
    void clear();
}
