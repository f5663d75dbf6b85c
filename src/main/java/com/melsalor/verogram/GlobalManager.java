package com.melsalor.verogram;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Observable;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The app's shared state: the login flag and saved credentials, the offset between the server's
 * clock and this one, the HTTP session (cookies) that every request carries, and the server APIs.
 * Observers hear of every change of the login state.
 */
final class GlobalManager extends Observable {
    private static final String PREFS = "credentials";
    private static GlobalManager sharedManager;

    static boolean userIsAuthenticated;
    /** Seconds to add to a local time to get the server's. */
    double delataServerAndLocalDate;

    private final CookieStore cookieStore = new BasicCookieStore();
    private final HttpContext httpContext = new BasicHttpContext();
    private Retrofit retrofit;
    private VeroApi api;
    private FeedbackApi feedbackApi;

    private GlobalManager() {
        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
    }

    static synchronized GlobalManager getSharedManager() {
        if (sharedManager == null)
            sharedManager = new GlobalManager();
        return sharedManager;
    }

    void setUserAuthState(boolean authenticated) {
        userIsAuthenticated = authenticated;
        setChanged();
        notifyObservers(authenticated);
    }

    private SharedPreferences preferences() {
        return ScannerApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    void setUserCredentials(String username, String password) {
        preferences().edit().putString("username", username).putString("password", password).apply();
    }

    boolean userHasSavedCredentials() {
        return preferences().contains("username");
    }

    CUserCredentials getSavedCredentials() {
        SharedPreferences p = preferences();
        return new CUserCredentials(p.getString("username", ""), p.getString("password", ""));
    }

    void removeUserCredentials() {
        preferences().edit().clear().apply();
    }

    /** Local time in seconds since 1970. */
    double getLocalDate() {
        return System.currentTimeMillis() / 1000.0;
    }

    void setServerDate(double serverDate) {
        delataServerAndLocalDate = serverDate - getLocalDate();
    }

    HttpContext getHttpContext() {
        return httpContext;
    }

    VeroApi getApi() {
        if (api == null)
            api = retrofit().create(VeroApi.class);
        return api;
    }

    FeedbackApi getFeedbackApi() {
        if (feedbackApi == null)
            feedbackApi = retrofit().create(FeedbackApi.class);
        return feedbackApi;
    }

    /**
     * Retrofit calls carry the login session's cookies and answer on the main thread. An answer
     * with an error status (not 2xx) reaches the callback as a failure.
     */
    private Retrofit retrofit() {
        if (retrofit != null)
            return retrofit;
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder request = chain.request().newBuilder();
                for (Cookie cookie : cookieStore.getCookies()) {
                    if (chain.request().url().host().equals(cookie.getDomain()))
                        request.addHeader("Cookie", cookie.getName() + "=" + cookie.getValue());
                }
                Response response = chain.proceed(request.build());
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("HTTP " + response.code());
                }
                return response;
            }
        }).build();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        retrofit = new Retrofit.Builder()
                .baseUrl(Config.SERVER_URL)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();
        return retrofit;
    }

    static void showAlertInContext(String title, String message, boolean cancelable, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
