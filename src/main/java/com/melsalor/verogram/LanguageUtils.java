/*
 * Static helpers that read the JVM default Locale and force the app's language. isRussian and
 * isArmenian compare the default locale's display language with fixed strings, and getLocaleLang
 * maps its ISO3 code to a short tag. setLocale changes both the JVM default and the given
 * Context's resource configuration, so later resource lookups use the new language. checkLanguage
 * joins isRussian with setLocale and is called by the activities on create and resume.
 */
package com.melsalor.verogram;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

final class LanguageUtils {

    static String getCurrentDisplayLanguage(){
        Locale l = Locale.getDefault();
        return l.getDisplayLanguage();
    }

    static boolean isRussian() {
        Locale l = Locale.getDefault();
        String lang = l.getDisplayLanguage();
        return lang.equals("русский") || lang.equals("ru");
    }

    static boolean isArmenian() {
        Locale l = Locale.getDefault();
        String lang = l.getDisplayLanguage();
        return lang.equals("hy") || lang.equals("հայերեն");
    }

    static String getLocaleLang() {
        Locale l = Locale.getDefault();
        String lang = l.getISO3Language();
        // Any ISO3 code other than rus, deu or hye, for example fra, leaves the result at en.
        String resultLang = "en";
        if (lang.contains("rus")) {
            resultLang = "ru";
        } else if (lang.contains("deu")) {
            resultLang = "de";
        } else if (lang.contains("hye")) {
            resultLang = "am";
        }
        return resultLang;
    }

    static void setLocale(String lang, Context context) {
        Locale myLocale = new Locale(lang);
        // Since isRussian reads this default, once checkLanguage has set hy every later isRussian
        // call returns false until setLocale is called with another language.
        Locale.setDefault(myLocale);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(myLocale);
        res.updateConfiguration(conf, dm);
    }

    // Anything other than Russian falls back to Armenian
    static void checkLanguage(Context context) {
        if (!LanguageUtils.isRussian()) {
            LanguageUtils.setLocale("hy", context);
        }
    }
}
