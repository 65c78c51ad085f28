package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zenletra.musical.model.PlaylistObject;

import java.util.ArrayList;

/**
 * The app's settings and state, one SharedPreferences key each. Values that the remote config
 * sends (HomeActivity) are stored as they come; ids and keys default to empty, except the live
 * video ids and the artists, which have lists of their own.
 */
public class AppPreferences {
    private static final String PREFS_NAME = "musical_settings";
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    private void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    private boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    private void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    private String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    private void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    // Theme: the position of the chosen colour set in the theme grid; none stored reads as unset

    public ThemeColors getThemeColors() {
        int id = getInt("theme_id", -1);
        return id < 0 ? ThemeColors.UNSET : ThemeColors.getById(id);
    }

    public void setThemeColors(ThemeColors themeColors) {
        putInt("theme_id", themeColors.getId());
    }

    // Ads

    public int getAdsType() {
        return getInt("ads_type", 0);
    }

    public boolean isAdsRemoved() {
        return getBoolean("ads_removed");
    }

    public String getFacebookBannerId() {
        return getString("facebook_banner_id", "");
    }

    public String getInterstitialAdId() {
        return getString("interstitial_ad_id", "");
    }

    public int getInterstitialMode() {
        return getInt("interstitial_mode", 0);
    }

    public int getBannerAdStatus() {
        return getInt("banner_ad_status", 0);
    }

    public int getStartAdStatus() {
        return getInt("start_ad_status", 0);
    }

    public int getBackPlayerAdStatus() {
        return getInt("back_player_ad_status", 0);
    }

    public int getBackPlayerAdShown() {
        return getInt("back_player_ad_shown", 0);
    }

    public void setBackPlayerAdShown(int shown) {
        putInt("back_player_ad_shown", shown);
    }

    public int getSearchAdShown() {
        return getInt("search_ad_shown", 0);
    }

    public void setSearchAdShown(int shown) {
        putInt("search_ad_shown", shown);
    }

    // Floating video player

    /**
     * The player's display mode: 0 minimized, 1 expanded.
     */
    public int getShowFloat() {
        return getInt("display_mode", 0);
    }

    public void setDisplayMode(int mode) {
        putInt("display_mode", mode);
    }

    public void setPlayerOpen(boolean open) {
        putBoolean("player_open", open);
    }

    public boolean isServiceRunning() {
        return getBoolean("service_running");
    }

    public void setServiceRunning(boolean running) {
        putBoolean("service_running", running);
    }

    /**
     * Video plays only while the main screen is active.
     */
    public boolean isReadyToPlay() {
        return getBoolean("main_screen_active");
    }

    public void setMainScreenActive(boolean active) {
        putBoolean("main_screen_active", active);
    }

    /**
     * 0 small, 1 default, 2 medium, 3 large.
     */
    public int getFloatingSize() {
        return getInt("floating_size", 1);
    }

    public int getOpenPlayerCount() {
        return getInt("open_player_count", 0);
    }

    public int getBackPressCount() {
        return getInt("back_press_count", 0);
    }

    public int getScreenOffCount() {
        return getInt("screen_off_count", 0);
    }

    public void setBusy(boolean busy) {
        putBoolean("busy", busy);
    }

    public boolean isLockDialogHidden() {
        return getBoolean("lock_dialog_hidden");
    }

    public void setLockDialogHidden(boolean hidden) {
        putBoolean("lock_dialog_hidden", hidden);
    }

    public int getVolumePanelMode() {
        return getInt("volume_panel_mode", 0);
    }

    public void setVideoInfoOpen(boolean open) {
        putBoolean("video_info_open", open);
    }

    /**
     * The next history value; VideoTable keeps rows with history above 0, so it starts at 1.
     */
    public int getHistoryIndex() {
        return getInt("history_index", 1);
    }

    public void setHistoryIndex(int index) {
        putInt("history_index", index);
    }

    /**
     * Video repeat: 0 off, 1 current video, 2 all.
     */
    public int getRepeatMode() {
        return getInt("repeat_mode", 0);
    }

    public void setRepeatMode(int mode) {
        putInt("repeat_mode", mode);
    }

    public boolean isShuffleOn() {
        return getBoolean("shuffle_on");
    }

    public void setShuffleOn(boolean on) {
        putBoolean("shuffle_on", on);
    }

    public String getCommentSort() {
        return getString("comment_sort", "relevance");
    }

    // Sleep timer, in milliseconds

    public boolean isSleepTimerEnabled() {
        return getBoolean("sleep_timer_enabled");
    }

    public void setSleepTimerEnabled(boolean enabled) {
        putBoolean("sleep_timer_enabled", enabled);
    }

    public int getSleepTimerDuration() {
        return getInt("sleep_timer_duration", 0);
    }

    public void setSleepTimerDuration(int duration) {
        putInt("sleep_timer_duration", duration);
    }

    public void setSleepRemaining(int remaining) {
        putInt("sleep_remaining", remaining);
    }

    // Audio player

    /**
     * Audio repeat: 0 off, 1 current track, 2 all.
     */
    public int getRepeatAudio() {
        return getInt("repeat_audio", 0);
    }

    public void setRepeatAudio(int mode) {
        putInt("repeat_audio", mode);
    }

    public boolean getShuffleAudio() {
        return getBoolean("shuffle_audio");
    }

    public void setShuffleAudio(boolean on) {
        putBoolean("shuffle_audio", on);
    }

    public long getPlayingTrackId() {
        return preferences.getLong("playing_track_id", -1L);
    }

    public void setPlayingTrackId(long trackId) {
        preferences.edit().putLong("playing_track_id", trackId).apply();
    }

    public boolean isKeepServiceOnClose() {
        return getBoolean("keep_service_on_close");
    }

    public String getClientId() {
        return getString("client_id", "");
    }

    // Account

    public boolean isLoggedIn() {
        return getBoolean("logged_in");
    }

    public void setLoggedIn(boolean loggedIn) {
        putBoolean("logged_in", loggedIn);
    }

    public boolean isAuthorizing() {
        return getBoolean("authorizing");
    }

    public void setAuthorizing(boolean authorizing) {
        putBoolean("authorizing", authorizing);
    }

    public String getUserName() {
        return getString("user_name", "");
    }

    public void setUserName(String name) {
        putString("user_name", name);
    }

    public String getUserEmail() {
        return getString("user_email", "");
    }

    public void setUserEmail(String email) {
        putString("user_email", email);
    }

    public String getUserPhoto() {
        return getString("user_photo", "");
    }

    public void setUserPhoto(String photoUrl) {
        putString("user_photo", photoUrl);
    }

    public String getAccessToken() {
        return getString("access_token", "");
    }

    public void setAccessToken(String token) {
        putString("access_token", token);
    }

    public String getRefreshToken() {
        return getString("refresh_token", "");
    }

    public void setRefreshToken(String token) {
        putString("refresh_token", token);
    }

    public void clearAccountInfo() {
        preferences.edit().remove("user_name").remove("user_email").remove("user_photo")
                .remove("access_token").remove("refresh_token").remove("youtube_playlists").apply();
    }

    public void setYoutubePlaylists(ArrayList<PlaylistObject> playlists) {
        putString("youtube_playlists", new Gson().toJson(playlists));
    }

    // Remote config

    public String getLiveVideoIds() {
        return getString("live_video_ids", "v05aaaaaaaa;v02aaaaaaaa;v06aaaaaaaa;v12bbbbbbbb");
    }

    public String getArtistsJson() {
        return getString("artists_json", "[{\"name\":\"North Wind Band\",\"image\":\"artist.png\"},"
                + "{\"name\":\"Lumina Keys\",\"image\":\"artist.png\"},{\"name\":\"City Lights Crew\",\"image\":\"artist.png\"}]");
    }

    public String getYoutubeApiKey() {
        return getString("youtube_api_key", "");
    }

    public void setYoutubeApiKey(String key) {
        putString("youtube_api_key", key);
    }

    public String getDeveloper() {
        return getString("developer", "");
    }

    public void setDeveloper(String developer) {
        putString("developer", developer);
    }

    public void setLaunchState(int state) {
        putInt("launch_state", state);
    }

    public void setLaunchCounter(int counter) {
        putInt("launch_counter", counter);
    }

    public void setLarge(int value) {
        putInt("large", value);
    }

    public void setSmall(int value) {
        putInt("small", value);
    }

    public void setHd(int value) {
        putInt("hd", value);
    }

    public void setParserOnlineGd(int value) {
        putInt("parser_online_gd", value);
    }

    public void setAdSpaceId(int value) {
        putInt("ad_space_id", value);
    }

    public void setSeparatorGd(String value) {
        putString("separator_gd", value);
    }

    public void setTag1(String value) {
        putString("tag1", value);
    }

    public void setTag2(String value) {
        putString("tag2", value);
    }

    public void setTag3(int value) {
        putInt("tag3", value);
    }

    public void setTag4(int value) {
        putInt("tag4", value);
    }

    public void setTag5(String value) {
        putString("tag5", value);
    }

    public void setTag6(String value) {
        putString("tag6", value);
    }

    public void setFloatingSize(int size) {
        putInt("floating_size", size);
    }
}
