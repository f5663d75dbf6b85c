package com.melsalor.verogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTest {

    static String label(LauncherActivity launcher) {
        return ((TextView) launcher.findViewById(R.id.loginButtonLabel)).getText().toString();
    }

    static LoginViewControllerActivity logIn(LauncherActivity launcher, String user, String password) {
        LoginViewControllerActivity login = next(launcher, LoginViewControllerActivity.class);
        login.usernameTextView.setText(user);
        login.passwordTextView.setText(password);
        login.loginButtonAction(null);
        return login;
    }

    static String alertTitle() {
        return shadowOf(alert()).getTitle().toString();
    }

    @Test
    public void logInSavesTheUserAndLogOutForgetsIt() throws Exception {
        LauncherActivity launcher = launch();
        LoginViewControllerActivity login = logIn(launcher, "anna", "verogram1");
        waitFor(login::isFinishing);
        assertEquals("Ելք", label(launcher));
        assertTrue(Math.abs(GlobalManager.getSharedManager().delataServerAndLocalDate) < 5);

        // a launcher recreated, as on rotation, leaves no observer behind
        ActivityController<LauncherActivity> rotated = Robolectric.buildActivity(LauncherActivity.class).setup();
        int observers = GlobalManager.getSharedManager().countObservers();
        rotated.recreate();
        assertEquals(observers, GlobalManager.getSharedManager().countObservers());

        // a new process logs in at once with the saved credentials
        freshApp();
        launcher = launch();
        LoginViewControllerActivity again = next(launcher, LoginViewControllerActivity.class);
        waitFor(again::isFinishing);
        assertEquals("Ելք", label(launcher));

        launcher.loginLogoutAction(null);
        assertEquals("Մուտք", label(launcher));
        freshApp();
        launcher = launch();
        LoginViewControllerActivity notAgain = next(launcher, LoginViewControllerActivity.class);
        assertEquals("", notAgain.usernameTextView.getText().toString());
        assertFalse(GlobalManager.userIsAuthenticated);
    }

    @Test
    public void wrongPasswordOrNoNetworkShowsAnAlertAndStays() throws Exception {
        LauncherActivity launcher = launch();
        LoginViewControllerActivity login = logIn(launcher, "anna", "wrong");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != login.loadingAnimModalView);
        assertEquals("Մուտքագրված օգտանունը կամ ծածկագիրը սխալ է", alertTitle());
        assertFalse(login.isFinishing());

        ShadowDialog.reset();
        whileTheServerIsDown(() -> {
            login.loginButtonAction(null);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != login.loadingAnimModalView);
            return null;
        });
        assertEquals("Սխալ", alertTitle());
        assertEquals("Սերվերի հետ կապ հաստատել չհաջողվեց", shadowOf(alert()).getMessage().toString());

        ShadowDialog.reset();
        setOnline(false);
        login.passwordTextView.setText("verogram1");
        login.loginButtonAction(null);
        assertEquals("Ինտերնետ կապը բացակայում է", shadowOf(alert()).getMessage().toString());
        assertFalse(login.loadingAnimModalView.isShowing());
        assertFalse(GlobalManager.getSharedManager().userHasSavedCredentials());
    }

    @Test
    public void statusZeroAndTwoLogInAnyOtherDoesNot() {
        launch();
        LoginViewControllerActivity login = Robolectric.buildActivity(LoginViewControllerActivity.class, new Intent()).setup().get();
        login.username = "anna";
        login.password = "verogram1";
        login.new LoginTask(login).onPostExecute("{\"status\":\"1\",\"date\":\"100\"}");
        assertFalse(GlobalManager.userIsAuthenticated);
        login.new LoginTask(login).onPostExecute("{\"date\":\"100\"}");
        assertFalse(GlobalManager.userIsAuthenticated);
        login.new LoginTask(login).onPostExecute("{\"status\":\"2\",\"date\":\"100\"}");
        assertTrue(GlobalManager.userIsAuthenticated);
        assertTrue(login.isFinishing());
    }

    @Test
    public void codesQueuedOfflineReachTheServerAfterTheNextLogin() throws Exception {
        LauncherActivity launcher = launch();
        setOnline(false);
        ResultReporter.sharedReporter().reportCode(new CodeStruct(false, Config.MANUAL_INPUT_TYPE, "", "523456"));
        assertTrue(FSUtils.fileExist("repScores.data"));

        // logged in as the app believes, but the server knows no session: the queue stays
        setOnline(true);
        GlobalManager.getSharedManager().setUserAuthState(true);
        Thread.sleep(500);
        waitFor(() -> !Files.exists(data.resolve("codes.txt")) && FSUtils.fileExist("repScores.data"));
        GlobalManager.getSharedManager().setUserAuthState(false);

        LoginViewControllerActivity login = logIn(launcher, "anna", "verogram1");
        waitFor(() -> !FSUtils.fileExist("repScores.data"));
        assertTrue(Files.readString(data.resolve("codes.txt")).matches("(?s)anna\t\\[\\{\"productCode\":\"523456\".*"));

        // a code queued while an upload runs is kept when that upload's answer comes
        ResultReporter reporter = ResultReporter.sharedReporter();
        reporter.reportCode(new CodeStruct(false, Config.MANUAL_INPUT_TYPE, "", "5230000001"));
        for (long end = System.currentTimeMillis() + 10000; !Files.readString(data.resolve("codes.txt")).contains("5230000001"); Thread.sleep(20))
            assertTrue(System.currentTimeMillis() < end);
        reporter.reportCode(new CodeStruct(false, Config.MANUAL_INPUT_TYPE, "", "5230000002"));
        List<SerializableCode> queue = (List<SerializableCode>) field(reporter, "codesToReport");
        waitFor(() -> queue.size() < 2);
        assertEquals(1, queue.size());
        assertEquals("5230000002", queue.get(0).code);
        assertTrue(FSUtils.fileExist("repScores.data"));

        // an answer without a status keeps the queue and frees the next upload
        set(reporter, "asyncTaskIsCompleted", false);
        Constructor<?> task = Class.forName(ResultReporter.class.getName() + "$CodesReportingTask").getDeclaredConstructor(ResultReporter.class);
        task.setAccessible(true);
        Method answer = task.getDeclaringClass().getDeclaredMethod("onPostExecute", String.class);
        answer.setAccessible(true);
        answer.invoke(task.newInstance(reporter), "{\"result\":\"ok\"}");
        assertTrue((Boolean) field(reporter, "asyncTaskIsCompleted"));
        assertEquals(1, ((List<?>) field(reporter, "codesToReport")).size());
    }
}
