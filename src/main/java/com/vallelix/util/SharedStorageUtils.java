package com.vallelix.util;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The signed-in user's session kept on the device: the OAuth tokens (encrypted with
 * KeyStoreUtil), the chosen network and a few per-device choices.
 */
@Singleton
public class SharedStorageUtils {
    /**
     * Preference keys: renaming one loses what existing installs stored under it.
     */
    private static final String ACCESS_TOKEN = "access_token";
    private static final String ACCESS_TOKEN_EXPIRES_AT = "access_token_expires_at";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String USERNAMES = "login_usernames";
    private static final String NETWORK_EID = "network_eid";
    private static final String LOW_DATA_MODE = "low_data_mode";
    private static final String NETWORK_COUNT = "network_count";
    private static final String TERMS_PENDING = "terms_pending";
    private static final String FORCE_SHOW_TERMS_ACCEPTED = "force_show_terms_accepted";
    private static final String PRIVACY_STATEMENT_VERSION = "privacy_statement_version";
    private static final String LAST_REGISTERED_DEVICE_ID = "last_registered_device_id";
    private static final String LAST_ENABLED_SETTINGS_COUNT = "last_enabled_settings_count";

    private final SharedPreferences preferences;
    private final KeyStoreUtil keyStoreUtil;

    @Inject
    public SharedStorageUtils(SharedPreferences preferences, KeyStoreUtil keyStoreUtil) {
        this.preferences = preferences;
        this.keyStoreUtil = keyStoreUtil;
    }

    /** Stores the access token with its lifetime in seconds. */
    public void storeAccessToken(String accessToken, int expiresInSeconds) {
        // Expiry is kept as an absolute time in ms: a lifetime of 3600 at time T gives T +
        // 3,600,000. The 1000L makes the product a long, so it can't overflow int.
        preferences.edit()
                .putString(ACCESS_TOKEN, keyStoreUtil.encrypt(accessToken))
                .putLong(ACCESS_TOKEN_EXPIRES_AT, System.currentTimeMillis() + expiresInSeconds * 1000L)
                .apply();
    }

    @Nullable
    public String getAccessToken() {
        return decrypted(ACCESS_TOKEN);
    }

    public boolean isAccessTokenExpired() {
        // With no stored expiry the time reads as 0, so a missing token counts as expired.
        return System.currentTimeMillis() >= preferences.getLong(ACCESS_TOKEN_EXPIRES_AT, 0L);
    }

    public void storeRefreshToken(String refreshToken) {
        preferences.edit().putString(REFRESH_TOKEN, keyStoreUtil.encrypt(refreshToken)).apply();
    }

    @Nullable
    public String getRefreshToken() {
        return decrypted(REFRESH_TOKEN);
    }

    /** A refresh token is kept until sign-out or until the server refuses it. */
    public boolean isRefreshTokenValid() {
        String refreshToken = getRefreshToken();
        // An empty token counts as none, just like null.
        return refreshToken != null && !refreshToken.isEmpty();
    }

    /** Signs out on this device: tokens and the chosen network are dropped, usernames stay. */
    public void clearSession() {
        // Usernames, network count, device id, low-data and privacy choices stay, as they belong
        // to the device.
        preferences.edit()
                .remove(ACCESS_TOKEN)
                .remove(ACCESS_TOKEN_EXPIRES_AT)
                .remove(REFRESH_TOKEN)
                .remove(NETWORK_EID)
                .remove(TERMS_PENDING)
                .apply();
    }

    public void storeLastUsername(String username) {
        // Copied because the set from getStringSet must not be changed; adding a name that is
        // already there changes nothing.
        Set<String> usernames = new LinkedHashSet<>(preferences.getStringSet(USERNAMES, new LinkedHashSet<>()));
        usernames.add(username);
        preferences.edit().putStringSet(USERNAMES, usernames).apply();
    }

    public List<String> getUsernamesForLoginAutocomplete() {
        return new ArrayList<>(preferences.getStringSet(USERNAMES, new LinkedHashSet<>()));
    }

    @Nullable
    public String getNetworkEid() {
        return preferences.getString(NETWORK_EID, null);
    }

    public void storeNetworkEid(@Nullable String networkEid) {
        // Storing null removes the key, so getNetworkEid gives null again.
        preferences.edit().putString(NETWORK_EID, networkEid).apply();
    }

    /** How many networks the user has; the main screen offers to switch only when there are several. */
    public void storeNetworkCount(int count) {
        preferences.edit().putInt(NETWORK_COUNT, count).apply();
    }

    public int getNetworkCount() {
        // 0 until a count is first stored.
        return preferences.getInt(NETWORK_COUNT, 0);
    }

    public boolean isTermsPending() {
        return preferences.getBoolean(TERMS_PENDING, false);
    }

    public void storeTermsPending(boolean pending) {
        preferences.edit().putBoolean(TERMS_PENDING, pending).apply();
    }

    public boolean isForceShowTermsAccepted() {
        return preferences.getBoolean(FORCE_SHOW_TERMS_ACCEPTED, false);
    }

    public void storeForceShowTermsAccepted(boolean accepted) {
        preferences.edit().putBoolean(FORCE_SHOW_TERMS_ACCEPTED, accepted).apply();
    }

    public boolean isPrivacyStatementAcceptedLocally(@Nullable Integer version) {
        // MIN_VALUE marks "none stored", so no real version matches before a store. The null check
        // must come first, since version is unboxed for the comparison.
        return version != null && preferences.getInt(PRIVACY_STATEMENT_VERSION, Integer.MIN_VALUE) == version;
    }

    public void storePrivacyStatementAcceptedLocally(int version) {
        preferences.edit().putInt(PRIVACY_STATEMENT_VERSION, version).apply();
    }

    /** The id this device was last registered with for push messages; null before the first registration. */
    @Nullable
    public String getLastRegisteredDeviceId() {
        return preferences.getString(LAST_REGISTERED_DEVICE_ID, null);
    }

    public void storeLastRegisteredDeviceId(@Nullable String deviceId) {
        preferences.edit().putString(LAST_REGISTERED_DEVICE_ID, deviceId).apply();
    }

    /** How many kinds of notification this device last had on when saved; -1 before the first save. */
    public int getLastEnabledSettingsCount() {
        return preferences.getInt(LAST_ENABLED_SETTINGS_COUNT, -1);
    }

    public void storeLastEnabledSettingsCount(int count) {
        preferences.edit().putInt(LAST_ENABLED_SETTINGS_COUNT, count).apply();
    }

    /** Low-data mode (media settings): kept on the device only; off until the user turns it on. */
    public boolean isLowDataModeEnabled() {
        return preferences.getBoolean(LOW_DATA_MODE, false);
    }

    public void storeLowDataModeEnabled(boolean enabled) {
        preferences.edit().putBoolean(LOW_DATA_MODE, enabled).apply();
    }

    @Nullable
    private String decrypted(String key) {
        // An absent key gives null without calling decrypt.
        String stored = preferences.getString(key, null);
        return stored == null ? null : keyStoreUtil.decrypt(stored);
    }
}
