package com.vallelix.util

/** Input rules checked on the device before anything is sent. */
object ValidationUtils {
    private const val MIN_PASSWORD_LENGTH = 8

    /**
     * Counts UTF-16 chars, spaces included; 8 is the least accepted.
     */
    fun isValidPasswordInput(password: String): Boolean = password.length >= MIN_PASSWORD_LENGTH
}
