package com.vallelix.module.data.model.error;

import androidx.annotation.Nullable;

/** An error raised on the device itself; the friendly message is the one shown to the user. */
public class LocalError extends RuntimeException {

    public enum Code { SECURITY, STORAGE, UNKNOWN }

    private final Code code;
    private final String friendlyMessage;

    /**
     * [message] is the exception's own text. [friendlyMessage] is kept apart for display.
     */
    public LocalError(Code code, String message, @Nullable Throwable cause, String friendlyMessage) {
        super(message, cause);
        this.code = code;
        this.friendlyMessage = friendlyMessage;
    }

    public Code getCode() {
        return code;
    }

    public String getFriendlyMessage() {
        return friendlyMessage;
    }
}
