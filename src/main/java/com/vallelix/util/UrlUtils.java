package com.vallelix.util;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.Map;

/** Small helpers for form bodies and URL fragments. */
public final class UrlUtils {
    private UrlUtils() {
    }

    /** The map as an application/x-www-form-urlencoded body; empty for null or an empty map. */
    public static String param(@Nullable Map<String, String> form) {
        // Null gives "". Keys and values are percent-encoded with spaces as %20, and a null value
        // is sent as "k=".
        if (form == null) return "";
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue() == null ? "" : entry.getValue()));
        }
        return body.toString();
    }

    /** The value of key in a fragment of the form "a=1&b=2", or null when absent. */
    @Nullable
    public static String getFragmentParameter(@Nullable String fragment, String key) {
        if (fragment == null) return null;
        for (String pair : fragment.split("&")) {
            int separator = pair.indexOf('=');
            // separator > 0 skips pairs with no '=' or an empty name. The first match wins:
            // "a=1&a=2" gives "1".
            if (separator > 0 && pair.substring(0, separator).equals(key)) {
                // Decoded; "a=" gives an empty string, not null.
                return Uri.decode(pair.substring(separator + 1));
            }
        }
        return null;
    }
}
