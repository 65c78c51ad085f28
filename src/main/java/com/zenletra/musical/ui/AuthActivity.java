/*
 * Carries out a login through AuthService whose authorization response comes back to this same
 * activity as an intent. onCreate loads any saved state and starts a new request when there is no
 * authorized state and no request is in progress. onStart and onNewIntent pass incoming intents to
 * handleIntent, which exchanges the response code for tokens and then calls fetchUserProfile. An
 * isAuthorizing flag in AppPreferences is set before each request and cleared when the exchange
 * answers or when the response carries nothing to exchange. Application restrictions can block the
 * user or supply a login hint.
 */
package com.zenletra.musical.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zenletra.musical.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiConstants;
import unnamed.AppPreferences;
import unnamed.AuthException;
import unnamed.AuthRequest;
import unnamed.AuthResponse;
import unnamed.AuthService;
import unnamed.AuthServiceConfig;
import unnamed.AuthState;
import unnamed.BackgroundTask;
import unnamed.TokenResult;

/**
 * Runs an OAuth authorization-code login with profile, email and YouTube scopes. It fetches the
 * user profile into AppPreferences, then stores the token state under "AuthStatePreference" and
 * broadcasts a login-success action.
 */
public class AuthActivity extends AppCompatActivity {
    /**
     * Loaded from SharedPreferences in loadAuthState and only used there to decide whether to
     * start a request.
     */
    AuthState authState;
    /**
     * Null unless checkAppRestrictions reads a login_hint restriction. startAuthorization adds it
     * to the request when it is set.
     */
    protected String loginHint;
    /**
     * Null until the first resume, and guarded so it is registered only once.
     */
    BroadcastReceiver restrictionsReceiver;
    AppPreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auth);
        this.settings = new AppPreferences(this);

        // Needs settings, which is created on the line above, for the theme color.
        applyStatusBarStyle();

        // Runs in onCreate, before onStart hands the launch intent to handleIntent.
        loadAuthState();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarStyle() {
        // The status bar color is set only from Lollipop on. On older versions the window is left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(settings.getThemeColors().getPrimaryColor());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restrictions are checked again on every resume, so a change made while the activity was
        // in the background is picked up.
        this.checkAppRestrictions();
        this.registerRestrictionsReceiver();
    }

    @Override
    public void onStop() {
        // Finishing on every stop means the authorization response starts a fresh instance. In
        // that instance the isAuthorizing flag keeps loadAuthState from starting a second request.
        super.onStop();
        unregisterReceiver(this.restrictionsReceiver);
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent in a later onStart still returns the launch
        // intent, not this one.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.musictheme.HANDLE_AUTHORIZATION_RESPONSE":
                        Log.e("AuthActivity", "checkIntent()---> : HANDLE_AUTHORIZATION_RESPONSE");
                        // The extra marks the response as consumed so it is not handled twice
                        if (!intent.hasExtra("USED_INTENT")) {
                            handleAuthResponse(intent);
                            intent.putExtra("USED_INTENT", true);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Covers the case where the authorization response launched the activity, because onCreate
        // does not look at the intent.
        handleIntent(getIntent());
    }

    private void loadAuthState() {

        this.authState = readSavedAuthState();

        // Both conditions must hold. A valid saved state, or a request already in flight, prevents
        // a new one.
        if ((this.authState == null || !this.authState.isAuthorized()) && !this.settings.isAuthorizing()) {
            startAuthorization();
        }
    }

    private void handleAuthResponse(Intent intent) {
        // Either part may be null. A cancelled or denied login yields no response, and the state
        // keeps whatever exception came with it.
        AuthResponse resp = AuthResponse.fromIntent(intent);
        AuthException ex = AuthException.fromIntent(intent);
        final AuthState state = new AuthState(resp, ex);

        if (resp != null) {
            final AuthService service = new AuthService(this);
            service.performTokenRequest(resp.createTokenExchangeRequest(), new AuthService.TokenResponseCallback() {
                @Override
                public void onTokenRequestCompleted(TokenResult response, AuthException ex) {
                    // Cleared on any completion of the exchange, success or failure, so a later
                    // launch may try again.
                    settings.setAuthorizing(false);

                    if (ex != null) {
                        // On failure, nothing is stored and fetchUserProfile is not called, so the
                        // user stays logged out.
                        Log.w("AuthActivity", "Token Exchange failed", ex);
                    } else if (response != null) {

                        // The token result is merged into the state first, because
                        // fetchUserProfile reads the access and refresh tokens from it.
                        state.update(response, ex);
                        AuthActivity.this.fetchUserProfile(state);
                    }
                }
            });
            service.dispose();
        } else {
            // Cancelled or denied: no exchange follows, so the flag is cleared here.
            settings.setAuthorizing(false);
        }

    }

    private void saveAuthState(AuthState authState) {
        SharedPreferences authPrefs = getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE);
        // commit writes synchronously, so the state is on disk before the login-success broadcast.
        authPrefs.edit().putString("AUTH_STATE", authState.toJsonString()).commit();
    }

    private AuthState readSavedAuthState() {
        // A missing key returns null, which TextUtils.isEmpty treats like an empty string, so no
        // parse is attempted.
        String authStateString = getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE).getString("AUTH_STATE", null);
        if (!TextUtils.isEmpty(authStateString)) {
            try {
                return AuthState.fromJson(authStateString);
            } catch (JSONException e) {
                // Unparseable JSON is treated like no saved state, which sends loadAuthState into
                // a new login.
                return null;
            }
        }
        return null;
    }

    public void startAuthorization() {
        // The flag is set before the request starts, so an instance created by the response sees a
        // request in progress.
        settings.setAuthorizing(true);
        AuthServiceConfig serviceConfiguration = new AuthServiceConfig(Uri.parse(ApiConstants.AUTH_ENDPOINT), Uri.parse(ApiConstants.TOKEN_ENDPOINT));
        AuthService authorizationService = new AuthService(this);

        Uri redirect = Uri.parse(ApiConstants.REDIRECT_URI);

        // Uses the authorization-code response type, which is why handleAuthResponse exchanges the
        // returned code for tokens.
        AuthRequest.Builder builder = new AuthRequest.Builder(serviceConfiguration, ApiConstants.CLIENT_ID, "code", redirect);

        builder.setScopes(Arrays.asList("profile", "email", "https://www.googleapis.com/auth/youtube",
                "https://www.googleapis.com/auth/youtube.force-ssl", "https://www.googleapis.com/auth/youtube.readonly"));

        if (this.getLoginHint() != null) {
            Map<String, String> loginHintsMap = new HashMap<>();
            loginHintsMap.put("login_hint", this.getLoginHint());
            builder.setAdditionalParameters(loginHintsMap);
            Log.e("AuthActivity", String.format("login_hint: %s", this.getLoginHint()));
        }

        AuthRequest request = builder.build();
        // An explicit intent to this class with the response action, which handleIntent matches.
        Intent intent = new Intent("com.musictheme.HANDLE_AUTHORIZATION_RESPONSE", null, this, AuthActivity.class);
        // The response comes back to this activity alone as an intent with the
        // HANDLE_AUTHORIZATION_RESPONSE action. The request's hashCode is used as the
        // PendingIntent request code.
        authorizationService.performAuthorizationRequest(request, PendingIntent.getActivity(this, request.hashCode(), intent, 0));
        authorizationService.dispose();
    }

    @SuppressLint({"NewApi"})
    private void checkAppRestrictions() {
        // An empty bundle changes nothing, and loginHint keeps any value it already had.
        Bundle appRestrictions = ((RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE)).getApplicationRestrictions();
        if (!appRestrictions.isEmpty()) {
            // A pending-restrictions flag blocks the user with a toast and closes the activity.
            if (appRestrictions.getBoolean("restrictions_pending")) {
                Toast.makeText(this, R.string.restrictions_pending_block_user, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // May be null when only other restrictions are set.
                this.loginHint = appRestrictions.getString("login_hint");
            }
        }
    }

    @SuppressLint({"InlinedApi"})
    private void registerRestrictionsReceiver() {
        // Registered once, on the first resume; onStop unregisters it and finishes the activity.
        if (this.restrictionsReceiver != null) return;
        IntentFilter restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);

        this.restrictionsReceiver = new BroadcastReceiver() {
            // Applies the same check again as soon as the restrictions change while the activity
            // is resumed.
            public void onReceive(Context context, Intent intent) {
                AuthActivity.this.checkAppRestrictions();
            }
        };

        registerReceiver(this.restrictionsReceiver, restrictionsFilter);
    }

    public String getLoginHint() {
        return this.loginHint;
    }

    /**
     * Fetches the userinfo endpoint off the main thread with the new access token. Any failure,
     * an HTTP error included, leaves userInfo null, so nothing is stored and the user stays logged
     * out. The activity finishes in both cases.
     */
    public void fetchUserProfile(final AuthState state) {
        // Captured for onPostExecute, where the profile and tokens are written.
        final AppPreferences appPrefs = new AppPreferences(this);
        new BackgroundTask(this) {
            JSONObject userInfo;

            @Override
            public void doInBackground() {
                Response response;
                OkHttpClient httpClient = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(ApiConstants.USERINFO_URL)
                        .addHeader("Authorization", String.format("Bearer %s", state.getAccessToken()))
                        .build();
                try {
                    response = httpClient.newCall(request).execute();
                    // The body is read before the status is checked. For a non-success response it
                    // is dropped and userInfo stays null.
                    String jsonBody = response.body().string();
                    if (response.isSuccessful())
                        this.userInfo = new JSONObject(jsonBody);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                if (this.userInfo != null) {
                    Log.e("AuthActivity", "onPostExecute()---> : " + this.userInfo.toString());
                    // optString with a null fallback stores null for any field the response leaves
                    // out.
                    String username = this.userInfo.optString("name", null);
                    String email = this.userInfo.optString("email", null);
                    String photoUrl = this.userInfo.optString("picture", null);

                    appPrefs.setUserName(username);
                    appPrefs.setUserEmail(email);
                    appPrefs.setUserPhoto(photoUrl);
                    appPrefs.setAccessToken(state.getAccessToken());
                    appPrefs.setRefreshToken(state.getRefreshToken());
                    // The logged-in flag and the success broadcast come only after the profile,
                    // the tokens and the auth state are written.
                    AuthActivity.this.saveAuthState(state);

                    appPrefs.setLoggedIn(true);
                    AuthActivity.this.sendBroadcast(new Intent("action.floating.music.login.success"));
                }
                AuthActivity.this.finish();
            }
        }.start();

    }

}
