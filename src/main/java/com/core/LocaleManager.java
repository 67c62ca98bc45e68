package com.core;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import devTools.AppUtils;

/**
 * Applies the business's language (the setting "biz_lang", a language code such as "en" or
 * "he") to a context. Without one the context is returned as it is.
 */
public class LocaleManager {

    public static Context setLocale(Context context) {
        String language = AppUtils.getSetting("biz_lang", context).trim();
        if (!language.matches("[A-Za-z]{2,3}([_-][A-Za-z]{2})?")) {
            return context;
        }
        String[] parts = language.split("[_-]");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }
}
