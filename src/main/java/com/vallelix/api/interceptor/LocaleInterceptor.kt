package com.vallelix.api.interceptor

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import java.util.Locale
import javax.inject.Inject

/**
 * Tells the server the device language ("Accept-Language: nl-NL"), read on every request so a
 * language change applies at once; the server answers texts and errors in it.
 */
class LocaleInterceptor @Inject constructor() : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A call that sets its own language keeps it.
        if (request.header(ACCEPT_LANGUAGE) != null) return chain.proceed(request)
        // toLanguageTag gives a BCP 47 tag with a hyphen, "nl-NL", not Java's "nl_NL".
        return chain.proceed(request.newBuilder().header(ACCEPT_LANGUAGE, Locale.getDefault().toLanguageTag()).build())
    }

    private companion object {
        const val ACCEPT_LANGUAGE = "Accept-Language"
    }
}
