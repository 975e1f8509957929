package com.alnoren.checker1;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * LocaleHelper - Language management
 *
 *   1) onAttach() → applies the saved language to the given context
 *   2) _cachedLang → static field holding the current language code,
 *      readable through getCachedLanguage() without a Context.
 *
 * setLanguage() updates _cachedLang as well + SharedPreference.
 */
public class LocaleHelper {

    private static final String PREFS_NAME = "app_locale_prefs";
    private static final String KEY_LANG   = "selected_language";

    public static final String LANG_EN = "en";
    public static final String LANG_AR = "ar";
    private static final String FALLBACK_LANG = "en";

    /** Current language code, readable from anywhere without Context. */
    private static volatile String _cachedLang = LANG_EN;

    public static String getCachedLanguage() {
        return _cachedLang;
    }

    public static Context onAttach(Context context) {
        String lang = getLanguage(context);
        _cachedLang = lang; // Update the cache immediately.
        return setLocale(context, lang);
    }

    public static String getLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Until a language is saved, the default follows the device language.
        String deviceLang = Locale.getDefault().getLanguage();
        // Only an Arabic device language defaults to Arabic. Every other language defaults to
        // English.
        String defaultLang = LANG_AR.equals(deviceLang) ? LANG_AR : LANG_EN;
        return prefs.getString(KEY_LANG, defaultLang);
    }

    public static void setLanguage(Context context, String langCode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
               .edit()
               .putString(KEY_LANG, langCode)
               .apply();
        // Resources already created keep the old language until onAttach runs again.
        _cachedLang = langCode; // Update the cache as well.
    }

    public static boolean isArabic(Context context) {
        return LANG_AR.equals(getLanguage(context));
    }

    /**
     * Locale.setDefault changes the process-wide default, so later Locale.getDefault() calls,
     * including the device-language default in getLanguage, return this language.
     */
    public static Context setLocale(Context context, String langCode) {
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        // The returned context carries the locale. The caller must use it in place of the given
        // one.
        return context.createConfigurationContext(config);
    }
}
