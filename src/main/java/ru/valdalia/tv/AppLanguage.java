/*
 * Stores the user's interface language choice in private shared preferences and resolves it, or
 * the system locale list when no supported choice is saved, to one of the supported tags. wrap
 * builds a context whose configuration holds only the resolved locale, and currentName maps the
 * active locale back to a display name.
 */
package ru.valdalia.tv;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Arrays;
import java.util.Locale;

final class AppLanguage {
    /**
     * The empty tag means follow the system, and select accepts only entries of this array.
     */
    static final String[] TAGS = {"", "en", "ru", "es", "pt-BR"};

    static String preference(Context context) {
        return context.getSharedPreferences("interface-language", Context.MODE_PRIVATE)
                .getString("tag", "");
    }

    static void select(Context context, String tag) {
        // Unknown tags are rejected before anything is written, so every value stored here comes
        // from this list.
        if (!Arrays.asList(TAGS).contains(tag)) {
            throw new IllegalArgumentException("unsupported_language");
        }
        context.getSharedPreferences("interface-language", Context.MODE_PRIVATE).edit()
                .putString("tag", tag).apply();
    }

    static String resolve(String choice, LocaleList system) {
        if (!choice.isEmpty() && Arrays.asList(TAGS).contains(choice)) {
            return choice;
        }
        // System locales are checked in priority order: the first of pt, en, ru or es wins, and
        // any Portuguese maps to pt-BR. For example, pt-PT followed by ru gives pt-BR, and no
        // match gives en.
        for (int i = 0; i < system.size(); i++) {
            String language = system.get(i).getLanguage();
            if (language.equals("pt")) {
                return "pt-BR";
            }
            if (language.equals("en") || language.equals("ru") || language.equals("es")) {
                return language;
            }
        }
        return "en";
    }

    static Context wrap(Context base) {
        Configuration configuration =
                new Configuration(base.getResources().getConfiguration());
        String tag = resolve(preference(base), configuration.getLocales());
        configuration.setLocales(new LocaleList(Locale.forLanguageTag(tag)));
        return base.createConfigurationContext(configuration);
    }

    static String nativeName(String tag) {
        switch (tag) {
            case "ru":
                return "Русский";
            case "es":
                return "Español";
            case "pt-BR":
                return "Português (Brasil)";
            default:
                return "English";
        }
    }

    static String currentName(Context context) {
        return nativeName(context.getResources().getConfiguration().getLocales()
                .get(0).toLanguageTag());
    }
}
