package com.vallelix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.annotation.ColorInt;

/**
 * The colours of the network the user is in (its branding), shared app-wide. Screens read them to
 * paint toolbars, links and buttons; the network screen sets them when a network is chosen and can
 * keep them with {@link #save(Context)} for the next start ({@link #load(Context)}).
 *
 * Java so that Kotlin callers may use both the getter and the property form
 * ({@code getToolbarBgColor()} / {@code toolbarBgColor}), and {@code NetworkColors.instance} as
 * well as {@code NetworkColors.getInstance()}.
 */
public final class NetworkColors {

    /**
     * These hold until setColors or load runs; link and button colours also start at the toolbar
     * background.
     */
    @ColorInt public static final int DEFAULT_TOOLBAR_BG_COLOR = 0xFF1B5E8C;
    @ColorInt public static final int DEFAULT_TOOLBAR_FG_COLOR = Color.WHITE;
    /**
     * Alpha 0xDE is 222 of 255, about 87% opaque black.
     */
    @ColorInt public static final int DEFAULT_PRIMARY_TEXT_COLOR = 0xDE000000;

    /**
     * File and key names: renaming any of them loses colours kept by earlier saves.
     */
    private static final String PREFERENCES = "NetworkColors";
    private static final String KEY_TOOLBAR_BG = "toolbarBgColor";
    private static final String KEY_TOOLBAR_FG = "toolbarFgColor";
    private static final String KEY_LINK = "networkLinkColor";
    private static final String KEY_BUTTON = "networkButtonColor";

    /** The one instance (property form for Kotlin callers). */
    public static final NetworkColors instance = new NetworkColors();

    /**
     * Volatile so a colour set on one thread is seen by reads on others.
     */
    private volatile int toolbarBgColor = DEFAULT_TOOLBAR_BG_COLOR;
    private volatile int toolbarFgColor = DEFAULT_TOOLBAR_FG_COLOR;
    private volatile int networkLinkColor = DEFAULT_TOOLBAR_BG_COLOR;
    private volatile int networkButtonColor = DEFAULT_TOOLBAR_BG_COLOR;

    private NetworkColors() {
    }

    public static NetworkColors getInstance() {
        return instance;
    }

    /** Background of toolbars, tabs and accents. */
    @ColorInt
    public int getToolbarBgColor() {
        return toolbarBgColor;
    }

    /** Text and icons on a toolbar-coloured background. */
    @ColorInt
    public int getToolbarFgColor() {
        return toolbarFgColor;
    }

    /** Links in texts. */
    @ColorInt
    public int getNetworkLinkColor() {
        return networkLinkColor;
    }

    /** Text of the network's buttons. */
    @ColorInt
    public int getNetworkButtonColor() {
        return networkButtonColor;
    }

    /** The app's primary text colour, whatever the network. */
    @ColorInt
    public int getDefaultPrimaryTextColor() {
        return DEFAULT_PRIMARY_TEXT_COLOR;
    }

    /** Text and icons on the app's own (unbranded) toolbar colour. */
    @ColorInt
    public int getDefaultToolbarFgColor() {
        return DEFAULT_TOOLBAR_FG_COLOR;
    }

    /** Applies a network's branding. */
    public void setColors(@ColorInt int toolbarBgColor, @ColorInt int toolbarFgColor,
                          @ColorInt int networkLinkColor, @ColorInt int networkButtonColor) {
        this.toolbarBgColor = toolbarBgColor;
        this.toolbarFgColor = toolbarFgColor;
        this.networkLinkColor = networkLinkColor;
        this.networkButtonColor = networkButtonColor;
    }

    /** Back to the app's own colours (no network chosen). */
    public void reset() {
        // Link and button colours go back to the default background, as at start.
        setColors(DEFAULT_TOOLBAR_BG_COLOR, DEFAULT_TOOLBAR_FG_COLOR, DEFAULT_TOOLBAR_BG_COLOR, DEFAULT_TOOLBAR_BG_COLOR);
    }

    /** Keeps the current colours for the next start of the app. */
    public void save(Context context) {
        // apply() writes in the background; a load in the same process still sees the new values
        // through the preferences cache.
        preferences(context).edit()
                .putInt(KEY_TOOLBAR_BG, toolbarBgColor)
                .putInt(KEY_TOOLBAR_FG, toolbarFgColor)
                .putInt(KEY_LINK, networkLinkColor)
                .putInt(KEY_BUTTON, networkButtonColor)
                .apply();
    }

    /** Takes the colours kept by {@link #save(Context)}; the app's own colours if none were. */
    public void load(Context context) {
        // Each key falls back on its own, so one missing key takes its default while the others
        // keep their saved values.
        SharedPreferences preferences = preferences(context);
        setColors(
                preferences.getInt(KEY_TOOLBAR_BG, DEFAULT_TOOLBAR_BG_COLOR),
                preferences.getInt(KEY_TOOLBAR_FG, DEFAULT_TOOLBAR_FG_COLOR),
                preferences.getInt(KEY_LINK, DEFAULT_TOOLBAR_BG_COLOR),
                preferences.getInt(KEY_BUTTON, DEFAULT_TOOLBAR_BG_COLOR));
    }

    /**
     * A colour from a "#RRGGBB" / "#AARRGGBB" text (as network settings carry them), or
     * {@code fallback} when it is missing or malformed.
     */
    @ColorInt
    public static int parseColor(String text, @ColorInt int fallback) {
        // Null or blank text gives the fallback; spaces around a value are dropped.
        if (text == null || text.trim().isEmpty()) return fallback;
        String value = text.trim();
        try {
            // A missing '#' is added, so "1B5E8C" parses as "#1B5E8C" (opaque). Colour names like
            // "red" become "#red" and fall back. Bad hex digits throw NumberFormatException, a
            // subclass of IllegalArgumentException, so they fall back too.
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private static SharedPreferences preferences(Context context) {
        // Through the application context, so every caller reaches the same private file.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
