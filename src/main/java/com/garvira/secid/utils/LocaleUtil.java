package com.garvira.secid.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * The app follows the phone's language.
 */
public class LocaleUtil {

    /** The system locale; ctx may be null. */
    public static Locale getPhoneLocale(Context ctx) {
        Configuration config = Resources.getSystem().getConfiguration();
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = config.getLocales().isEmpty() ? null : config.getLocales().get(0);
        } else {
            locale = config.locale;
        }
        return locale != null ? locale : Locale.getDefault();
    }

    /** A context whose resources use the phone locale. */
    public static Context getLocaleContext(Context base) {
        Locale locale = getPhoneLocale(base);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
            return base.createConfigurationContext(config);
        }
        config.locale = locale;
        base.getResources().updateConfiguration(config, base.getResources().getDisplayMetrics());
        return base;
    }

    public static boolean isEnglish() {
        return "en".equals(getPhoneLocale(null).getLanguage());
    }
}
