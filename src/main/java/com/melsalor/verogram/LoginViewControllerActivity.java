/*
 * Login screen that sends the entered or saved username and password to Config.LOGIN_URL and
 * records the outcome in GlobalManager. loginRequestToServer checks connectivity, stores the pair
 * in fields, clears the auth flag, starts LoginTask and shows a modal loading dialog. LoginTask
 * posts the form in the background, then on the UI thread hides the dialog and parses the JSON
 * reply. On a success status it marks the user authenticated, saves the credentials and server
 * date, and finishes; otherwise it shows an alert.
 */
package com.melsalor.verogram;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginViewControllerActivity extends Activity {

    /**
     * Static handle to the latest instance. LoginTask shows its alerts on its own activity.
     */
    public static LoginViewControllerActivity _this;
    TextView usernameTextView;
    TextView passwordTextView;
    AnimationDrawable animation;
    AlertDialog loadingAnimModalView;
    String username;
    String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtils.checkLanguage(getBaseContext());

        _this = this;
        setContentView(R.layout.login_view);

        usernameTextView = (TextView) findViewById(R.id.usernameTV);
        passwordTextView = (TextView) findViewById(R.id.passwordTV);


        setupLoadingAnimationView();

        // With saved credentials the fields are filled and a login starts at once, without waiting
        // for the button.
        if (GlobalManager.getSharedManager().userHasSavedCredentials()) {
            CUserCredentials savedCredentials = GlobalManager.getSharedManager().getSavedCredentials();
            usernameTextView.setText(savedCredentials.username);
            passwordTextView.setText(savedCredentials.password);

            loginRequestToServer(savedCredentials.username, savedCredentials.password);
        }

    }


    /**
     * Builds a non-cancelable dialog whose view loops six frames of 100 ms, one cycle every 600
     * ms. The animation starts here, before the dialog is ever shown.
     */
    public void setupLoadingAnimationView() {

        loadingAnimModalView = new AlertDialog.Builder(this).create();
        loadingAnimModalView.setCancelable(false);
        loadingAnimModalView.setMessage("Loading...");


        animation = new AnimationDrawable();
        animation.setOneShot(false);
        animation.addFrame(getResources().getDrawable(R.drawable.loadinganimation_1), 100);
        animation.addFrame(getResources().getDrawable(R.drawable.loadinganimation_2), 100);
        animation.addFrame(getResources().getDrawable(R.drawable.loadinganimation_3), 100);
        animation.addFrame(getResources().getDrawable(R.drawable.loadinganimation_4), 100);
        animation.addFrame(getResources().getDrawable(R.drawable.loadinganimation_5), 100);
        animation.addFrame(getResources().getDrawable(R.drawable.loadinganimation_6), 100);

        ImageView animationImage = new ImageView(this);
        animationImage.setImageDrawable(animation);
        loadingAnimModalView.setView(animationImage);
        animation.start();
    }


    public void loginButtonAction(View view) {

        String givenUsername = usernameTextView.getText().toString();
        String givenPassword = passwordTextView.getText().toString();

        loginRequestToServer(givenUsername, givenPassword);
    }

    public void skipAction(View view) {
        finish();
    }

    private void loginRequestToServer(String givenUsername, String givenPassword) {
        // Without a connection the method stops before touching the fields, the auth flag or the
        // dialog.
        boolean isConnectedtoInternet = ConnectionDetector.isConnectingToInternet(this.getBaseContext());

        if (!isConnectedtoInternet) {
            GlobalManager.showAlertInContext("Սխալ", "Ինտերնետ կապը բացակայում է", false, this);
            return;
        }

        // These fields carry the pair to LoginTask's background thread and are the values saved
        // after a successful reply.
        username = givenUsername;
        password = givenPassword;
        GlobalManager.getSharedManager().setUserAuthState(false);

        LoginTask loginTask = new LoginTask(this);
        // The empty-string argument is not read by doInBackground.
        loginTask.execute("");

        // The dialog is shown after execute returns; onPostExecute hides it when the request ends.
        loadingAnimModalView.show();
    }


    //helper methods
    String tryToGetStringFromJSONObject(JSONObject obj, String key) {
        try {
            return (obj.getString(key));
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Posts params as a URL-encoded form and returns the response body, or null if encoding or the
     * request fails. BasicResponseHandler throws HttpResponseException, an IOException, for status
     * codes of 300 and above, so those also yield null.
     */
    public static String requestUrlViaPOST(String urlString, List<NameValuePair> params) {

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(urlString);

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        try {
            ResponseHandler<String> handler = new BasicResponseHandler();

            // Passing the shared HttpContext lets state kept in that context carry over between
            // requests.
            return httpClient.execute(httpPost, handler, GlobalManager.getSharedManager().getHttpContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    class LoginTask extends AsyncTask<String, Void, String> {

        LoginTask(LoginViewControllerActivity c) {
        }


        @Override
        protected String doInBackground(String... f_url) {
            // The capacity of 1 is only a starting size; the list grows to hold both pairs.
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);

            params.add(new BasicNameValuePair("username", username));
            params.add(new BasicNameValuePair("password", password));

            return requestUrlViaPOST(Config.LOGIN_URL, params);


        }

        @Override
        protected void onPostExecute(String res) {
            // Hiding comes first so the dialog closes even for a cancelled task or a null reply.
            loadingAnimModalView.hide();

            if (this.isCancelled()) {
                return;
            }
            // A null reply is a network error or an error status from the server.
            if (res == null) {
                GlobalManager.showAlertInContext("Սխալ", "Սերվերի հետ կապ հաստատել չհաջողվեց", false, LoginViewControllerActivity.this);
                return;
            }

            try {
                JSONObject resJson = new JSONObject(res);
                int status = Integer.parseInt(tryToGetStringFromJSONObject(resJson, "status"));

                // Status values 0 and 2 both count as success; any other value, for example 1,
                // shows the bad-credentials alert and keeps the user on this screen.
                if (status == 0 || status == 2) {

                    loadingAnimModalView.dismiss();
                    GlobalManager.getSharedManager().setUserAuthState(true);
                    GlobalManager.getSharedManager().setUserCredentials(username, password);
                    // The date arrives as a string and is parsed as a double before it is handed
                    // to GlobalManager.
                    double serverDate = Double.parseDouble(tryToGetStringFromJSONObject(resJson, "date"));
                    GlobalManager.getSharedManager().setServerDate(serverDate);
                    finish();
                } else {
                    GlobalManager.showAlertInContext("Մուտքագրված օգտանունը կամ ծածկագիրը սխալ է", "", false, LoginViewControllerActivity.this);
                }
            } catch (JSONException | NumberFormatException e) {
                // A malformed reply, or one without a numeric status, is only printed; the dialog is
                // already hidden and nothing else changes.
                e.printStackTrace();
            }
        }

    }

}
