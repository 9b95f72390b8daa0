/*
 * Sets the app's per-app locale from a language code, and maps the current app locale to a short
 * code from a fixed set. updateLocale turns codes such as "zh_HK" into a language-plus-region
 * locale and applies it through the platform LocaleManager on Android 13 and above, or through
 * AppCompat below that. getLocaleAbbr reads the AppCompat app locales, falling back to the device
 * default.
 */
package com.dratelor.retail.stitch.utils;

import android.app.LocaleManager;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.dratelor.retail.stitch.common.Constants;

import java.util.Locale;

public class LanguageUtils {
    // 设置语言
    public static void updateLocale(Context context, String language) {
        // Any exception, for example from a null language, is swallowed without notice.
        try {
            // An empty argument means the saved "language" preference is used, or the device
            // language when none is saved.
            if(language.isEmpty()) language = context.getSharedPreferences(Constants.LANGUAGE_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getString("language", Locale.getDefault().getLanguage());
            if (language.equals("zh_Hant"))
                language = "zh_HK";
            Locale locale = new Locale(language);
            if (language.contains("_")) {
                // The first part is the language and the last is the region, so "zh_HK" becomes
                // Locale("zh", "HK") with tag "zh-HK"; any middle parts are dropped.
                String[] arr = language.split("_");
                String lang = arr[0];
                String region = arr[arr.length - 1];
                locale = new Locale(lang, region);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                LocaleManager localeManager = (LocaleManager) context.getSystemService(Context.LOCALE_SERVICE);
                localeManager.setApplicationLocales(LocaleList.forLanguageTags(locale.toLanguageTag()));
            } else {
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(locale.toLanguageTag()));
            }
        } catch (Exception e) {
        }
    }

    public static String getLocaleAbbr(Context context) {
        LocaleListCompat appLocales = AppCompatDelegate.getApplicationLocales();
        Locale locale = null;
        if (!appLocales.isEmpty()) {
            locale = appLocales.get(0);
        } else {
            locale = Locale.getDefault();
        }
        assert locale != null;
        // Locale.toString joins language, region and script, as in "zh_TW_#Hant", and lowercasing
        // lets the checks below work on one form; a language not listed returns "en".
        String lowerCase = locale.toString().toLowerCase();
        // && binds tighter than ||, so "zh_hk_#hant" and a plain "zh_tw" both give "hant", while
        // "zh_cn_#hans" falls through to "cn".
        if (lowerCase.startsWith("zh") && lowerCase.contains("hant") || (lowerCase.equalsIgnoreCase("zh_hk") || lowerCase.equalsIgnoreCase("zh_tw"))) {
            return "hant";
        } else if (lowerCase.startsWith("zh")) {
            return "cn";
        } else if(lowerCase.startsWith("fr")) {
            return "fr";
        } else if(lowerCase.startsWith("it")) {
            return "it";
        } else if(lowerCase.startsWith("pt")) {
            return "pt";
        } else if(lowerCase.startsWith("es")) {
            return "es";
        } else if(lowerCase.startsWith("my")) {
            return "my";
        } else if(lowerCase.startsWith("th")) {
            return "th";
        } else {
            return "en";
        }
    }

}
