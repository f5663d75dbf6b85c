package com.melsalor.verogram;

import android.app.Activity;
import android.os.Bundle;

/**
 * A plain screen with the about text, opened from the scanner's menu.
 */
public final class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtils.checkLanguage(getBaseContext());
        setContentView(R.layout.about);
    }
}
