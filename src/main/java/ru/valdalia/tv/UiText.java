/*
 * A string resource with its format arguments, kept unrendered so it can be shown in whatever
 * language is active when it is read. serialize stores the resource by entry name, because numeric
 * ids may change between builds; restore reads that back, and any text it cannot read, such as
 * the "legacy" marker of an older plain-text error, becomes the previous_error text.
 */
package ru.valdalia.tv;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class UiText {
    private final int id;
    private final Object[] arguments;

    private UiText(int id, Object[] arguments) { this.id = id; this.arguments = arguments; }

    static UiText of(int id, Object... arguments) { return new UiText(id, arguments); }

    static UiText restore(Context context, String serialized) {
        if (serialized.isEmpty()) return null;
        try {
            JSONObject value = new JSONObject(serialized);
            int id = context.getResources().getIdentifier(value.getString("name"), "string", context.getPackageName());
            if (id == 0) return of(R.string.previous_error);
            JSONArray list = value.getJSONArray("arguments");
            Object[] arguments = new Object[list.length()];
            for (int i = 0; i < arguments.length; i++) arguments[i] = list.get(i);
            return new UiText(id, arguments);
        } catch (Exception unreadable) {
            return of(R.string.previous_error);
        }
    }

    String render(Context context) { return context.getString(id, arguments); }

    String serialize(Context context) {
        JSONArray list = new JSONArray();
        for (Object argument : arguments) list.put(String.valueOf(argument));
        return Telemetry.json("name", context.getResources().getResourceEntryName(id), "arguments", list).toString();
    }
}
