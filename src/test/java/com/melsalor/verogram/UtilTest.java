/*
 * Checks two helpers: that AES encryption round-trips with a 16-character key and IV and rejects
 * short keys, and the locale rule in LanguageUtils.
 */
package com.melsalor.verogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.security.InvalidKeyException;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UtilTest extends AppTest {
    /**
     * The key and IV are 16 characters each, the AES-128 key size and the AES block size.
     */
    static final String KEY = "0123456789abcdef";
    static final String IV = "fedcba9876543210";

    @Test
    public void aesDecryptGivesTheTextBackAndKeysMustBeAesSized() throws Exception {
        String secret = AESEncyption.INSTANCE.encrypt("5231234567", KEY, IV);
        assertNotEquals("5231234567", secret.trim());
        // Decrypting with the same key and IV returns the original code.
        assertEquals("5231234567", AESEncyption.INSTANCE.decrypt(secret, KEY, IV));
        // A five-character key is rejected with InvalidKeyException.
        assertThrows(InvalidKeyException.class, () -> AESEncyption.INSTANCE.encrypt("5231234567", "short", IV));
    }

    @Test
    public void languageIsArmenianUnlessRussian() {
        Locale.setDefault(new Locale("ru"));
        // A Russian default is kept as it is.
        LanguageUtils.checkLanguage(RuntimeEnvironment.getApplication());
        assertEquals("ru", Locale.getDefault().getLanguage());
        assertEquals("ru", LanguageUtils.getLocaleLang());

        Locale.setDefault(Locale.ENGLISH);
        assertEquals("en", LanguageUtils.getLocaleLang());
        // An English default is turned into hy, both as the default locale and in the app's
        // configuration, and getLocaleLang then reports am.
        LanguageUtils.checkLanguage(RuntimeEnvironment.getApplication());
        assertEquals("hy", Locale.getDefault().getLanguage());
        assertEquals("hy", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("am", LanguageUtils.getLocaleLang());

        // getLocaleLang alone does not change the locale: German is reported as de, while French
        // gives en.
        Locale.setDefault(Locale.GERMAN);
        assertEquals("de", LanguageUtils.getLocaleLang());
        Locale.setDefault(Locale.FRENCH);
        assertEquals("en", LanguageUtils.getLocaleLang());
    }
}
