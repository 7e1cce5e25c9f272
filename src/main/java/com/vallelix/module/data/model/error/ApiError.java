/*
 * Carries a failure on the way to or from the API as an unchecked exception with two optional
 * facts: an app-level Code and the HTTP status. Code gives each known numeric code a constant,
 * with negative numbers for failures met before any answer. genericError builds the plain UNKNOWN
 * case.
 */
package com.vallelix.module.data.model.error;

import androidx.annotation.Nullable;

/**
 * An error answered by the API, or met on the way to it (no connection, time-out). The code is
 * null when the server sent none that the app knows.
 */
public class ApiError extends RuntimeException {

    public enum Code {
        NO_CONNECTION(-1),
        SOCKET_TIMEOUT(-2),
        SERVER_DOWN(-3),
        UNKNOWN(0),
        INVALID_TOKEN(1001),
        INVALID_GRANT(1002),
        NOT_FOUND(1004),
        FORBIDDEN(1003),
        VALIDATION_FAILED(1005),
        DOWN_FOR_SCHEDULED_MAINTENANCE(5000);

        private final int code;

        Code(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Scans every constant in turn. A number no constant carries, such as 404, gives null
         * rather than UNKNOWN, so callers must handle null.
         */
        @Nullable
        public static Code findByCode(int code) {
            for (Code value : values()) {
                if (value.code == code) return value;
            }
            return null;
        }
    }

    /**
     * Null when no Code was given, for example when findByCode matched nothing.
     */
    @Nullable
    private final Code code;
    @Nullable
    private final Integer httpStatus;

    public ApiError(@Nullable Code code, @Nullable Integer httpStatus, @Nullable String message) {
        super(message);
        this.code = code;
        this.httpStatus = httpStatus;
    }

    public ApiError(@Nullable Code code, @Nullable Integer httpStatus, @Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
        this.code = code;
        this.httpStatus = httpStatus;
    }

    @Nullable
    public Code getCode() {
        return code;
    }

    @Nullable
    public Integer getHttpStatus() {
        return httpStatus;
    }

    /**
     * UNKNOWN with no HTTP status, for a failure known only by its message.
     */
    public static ApiError genericError(@Nullable String message) {
        return new ApiError(Code.UNKNOWN, null, message);
    }
}
