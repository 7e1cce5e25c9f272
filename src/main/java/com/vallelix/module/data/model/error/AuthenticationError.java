package com.vallelix.module.data.model.error;

import androidx.annotation.Nullable;

/**
 * A refused sign-in. The backoff is the number of seconds the server asks the user to wait
 * before trying again, 0 when none.
 */
public class AuthenticationError extends RuntimeException {

    /**
     * The kind of refusal. RATE_LIMITED goes with a wait time.
     */
    public enum Type { UNKNOWN, INVALID_GRANT, RATE_LIMITED }

    private final Type error;
    private final int backoffTime;

    /**
     * No backoff: the wait is 0 seconds.
     */
    public AuthenticationError(Type error, @Nullable String message) {
        this(error, message, 0);
    }

    public AuthenticationError(Type error, @Nullable String message, int backoffTime) {
        super(message);
        this.error = error;
        this.backoffTime = backoffTime;
    }

    public Type getError() {
        return error;
    }

    public int getBackoffTime() {
        return backoffTime;
    }
}
