/*
 * Checks the first screen: a fresh launcher shows two buttons, the shared manager has two
 * observers, and the login screen the launcher starts closes when skipped.
 */
package com.melsalor.verogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherStartsLoggedOutAndOffersTheLogin() {
        LauncherActivity launcher = launch();
        // Prints the screen's text to test output, which helps when the exact match below fails.
        System.out.println("Screen of LauncherActivity: " + screenText(launcher.getWindow().getDecorView()));
        assertEquals("[Scan, Մուտք]", screenText(launcher.getWindow().getDecorView()).toString());
        // the launcher and the code reporter hear of logins
        assertEquals(2, GlobalManager.getSharedManager().countObservers());
        // The launcher starts the login screen without any click.
        LoginViewControllerActivity login = next(launcher, LoginViewControllerActivity.class);
        login.skipAction(null);
        assertTrue(login.isFinishing());
    }
}
