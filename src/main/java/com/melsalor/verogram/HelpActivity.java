package com.melsalor.verogram;

import android.app.Activity;
import android.os.Bundle;

/**
 * A plain screen with the help text, opened from the scanner's menu.
 */
public final class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtils.checkLanguage(getBaseContext());
        setContentView(R.layout.help);
    }
}
