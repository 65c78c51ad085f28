/*
 * Opens the app: it sets default theme colors if none are stored, resets the launch counters,
 * initializes ads, and then downloads a config JSON for this package in the background. Every
 * field it recognizes is saved to AppPreferences, and versionApp is kept to pass on. When the task
 * ends, sendStatus(1) posts to the main-thread handler, which dismisses the progress dialog and
 * opens MainActivity, so the app moves on whether or not the fetch worked.
 */
package com.zenletra.musical.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.zenletra.musical.MainActivity;
import com.zenletra.musical.R;

import org.json.JSONObject;

import unnamed.AdsHelper;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.ConfigHelper;
import unnamed.HttpClient;
import unnamed.ThemeColors;

public class HomeActivity extends AppCompatActivity {

    /**
     * Kept so that a repeated fetchConfig cancels the task still in flight before starting a new
     * one.
     */
    BackgroundTask configTask;
    private AppPreferences settings;
    private String appVersion = "";
    /**
     * The handler is created with the activity on the main thread, so handleMessage runs there and
     * can touch the dialog. Only status 1 is acted on, and returning false lets the Handler's own
     * no-op handleMessage run too.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.getData().getInt("message") == 1) {
                hideProgress();
                openMain();
            }
            return false;
        }
    });
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        settings = new AppPreferences(this);

        // A stored primary color of 0 is treated as not yet set and replaced with the defaults.
        if (settings.getThemeColors().getPrimaryColor() == 0) {
            settings.setThemeColors(ConfigHelper.getDefaultThemeColors());
        }
        // Both launch values are reset to 0 each time this screen is created.
        settings.setLaunchState(0);
        settings.setLaunchCounter(0);
        applyStatusBarColor(settings.getThemeColors());

        // Ads are initialized before the config fetch starts, so this step does not wait for
        // remote values.
        AdsHelper.initialize(this);

        fetchConfig();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarColor(ThemeColors themeColors) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(themeColors.getPrimaryDarkColor());
        }
    }

    private void fetchConfig() {
        if (configTask != null) {
            configTask.cancel();
            configTask = null;
        }
        showProgress();
        configTask = new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                try {
                    // The request URL is a decoded base string with the package name appended. The
                    // reply is parsed only if it is non-empty and contains the text "packageName".
                    // Otherwise no setting changes and the flow continues unchanged.
                    String data = HttpClient.fetch(AppUtils.decodeString("aHR0cHM6Ly9tZGF0YS5tb2JpL3MwL2FwaS9TZXJ2aWNlcy9BcHBpb3MvanNvbi9hZG1vZD9wYWNrYWdlPQ==")
                            + HomeActivity.this.getPackageName(), null);
                    if (!TextUtils.isEmpty(data) && data.contains("packageName")) {
                        JSONObject configJson = new JSONObject(data);

                        // Each key sits in its own try, so a missing key or one of the wrong type
                        // only skips that setting and keeps its previously stored value. For
                        // example, a missing "large" throws JSONException there, and
                        // "youtube_api_key" and the rest are still read.
                        try {
                            // If versionApp is absent, appVersion stays "" and MainActivity
                            // receives an empty string.
                            appVersion = configJson.getString("versionApp");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            settings.setLarge(configJson.getInt("large"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            settings.setYoutubeApiKey(configJson.getString("youtube_api_key"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            settings.setHd(configJson.getInt("isHD"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            settings.setParserOnlineGd(configJson.getInt("isParserOnlineGD"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            settings.setSmall(configJson.getInt("small"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            settings.setAdSpaceId(configJson.getInt("adspaceid"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            settings.setTag2(configJson.getString("tag2"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            settings.setTag1(configJson.getString("tag1"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            settings.setTag3(configJson.getInt("tag3"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            settings.setTag4(configJson.getInt("tag4"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            settings.setDeveloper(configJson.getString("developer"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            settings.setTag5(configJson.getString("tag5"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            settings.setTag6(configJson.getString("tag6"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            settings.setSeparatorGd(configJson.getString("strSeparatorGD"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    // Network or top-level parse failures end up here and leave every setting as
                    // it was.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                // Status 1 is sent whatever the outcome of doInBackground, so the app always
                // proceeds past this screen once the task finishes.
                sendStatus(1);
            }
        };
        this.configTask.start();
    }

    private void openMain() {
        Intent intent = new Intent(HomeActivity.this, MainActivity.class);
        // MainActivity reads this under the "strVersionApp" extra.
        intent.putExtra("strVersionApp", this.appVersion);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so back from MainActivity does not
        // return here.
        finish();
    }

    public void sendStatus(int status) {
        // The status travels in the Bundle under "message", which is the key handleMessage reads.
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("message", status);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    private void showProgress() {
        // Each call creates a new dialog, and hideProgress dismisses only the one most recently
        // assigned.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
