/*
 * Home screen with a login/logout label and buttons to start a scan or log in. On the first
 * creation in a process it stores the application context in AppContext and registers
 * ResultReporter with the shared GlobalManager. The activity itself also observes GlobalManager,
 * so update refreshes the label whenever the manager notifies. Scans go to MainActivity and logins
 * to LoginViewControllerActivity, both under request code 200.
 */
package com.melsalor.verogram;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

public final class LauncherActivity extends Activity implements Observer {

    TextView loginLogoutButtonLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageUtils.checkLanguage(getBaseContext());
        // The null check limits the context setup and the ResultReporter registration to one time
        // per process, even when this activity is recreated.
        if (AppContext.context() == null) {
            AppContext.setContext(getApplicationContext());
            GlobalManager.getSharedManager().addObserver(ResultReporter.sharedReporter());
        }

        setContentView(R.layout.launcher);
        loginLogoutButtonLabel = (TextView) findViewById(R.id.loginButtonLabel);

        GlobalManager.getSharedManager().addObserver(this);

        if (!GlobalManager.userIsAuthenticated) {
            startActivity(new Intent(this, LoginViewControllerActivity.class));
        }


        updateLoginButotnText();

    }


    @Override
    public void onResume() {
        super.onResume();
        updateLoginButotnText();
        LanguageUtils.checkLanguage(getBaseContext());
    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    protected void onDestroy() {
        GlobalManager.getSharedManager().deleteObserver(this);
        super.onDestroy();
    }

    public void scanAction(View v) {

        startActivityForResult(new Intent(this, MainActivity.class), 200);
        overridePendingTransition(R.anim.slide_right_to_left_1, R.anim.slide_right_to_left_2);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // LoginViewControllerActivity finishes without setting a result, so it comes back as
        // RESULT_CANCELED and is ignored here; only a successful scan with a result extra shows a
        // toast.
        if (resultCode == RESULT_OK && requestCode == 200) {
            Bundle b = data.getExtras();
            String message = b.getString("result");
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    //observable
    public void update(Observable observable, Object data) {

        System.out.println("update(" + observable + "," + data + ");");
        if (observable instanceof GlobalManager) {
            updateLoginButotnText();
        }
    }

    //misc
    private void updateLoginButotnText() {

        // The label follows the static flag, so it shows whatever state GlobalManager last set.
        if (GlobalManager.userIsAuthenticated) {
            loginLogoutButtonLabel.setText("Ելք");

        } else {

            loginLogoutButtonLabel.setText("Մուտք");

        }
    }


    public void loginLogoutAction(View view) {

        // Logging out drops the auth flag and the stored credentials together; logging in opens
        // the login screen under the same request code used for scans.
        if (GlobalManager.userIsAuthenticated) {
            GlobalManager.getSharedManager().setUserAuthState(false);
            GlobalManager.getSharedManager().removeUserCredentials();
        } else {
            startActivityForResult(new Intent(this, LoginViewControllerActivity.class), 200);

        }
    }
}
