package com.vallelix.api.interceptor

import android.os.Build
import com.vallelix.util.BuildConfigWrapper
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import javax.inject.Inject

/**
 * Headers every API request carries: JSON as the answer format, and which app asks (the white
 * label app id, the platform and its version), so the server can answer per app. A header the
 * request already has is kept.
 */
class DefaultHeaderInterceptor @Inject constructor(
    private val buildConfigWrapper: BuildConfigWrapper
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        // Only missing headers are added, so a call's own Accept, for example, wins.
        defaultHeaders().forEach { (name, value) ->
            if (request.header(name) == null) builder.header(name, value)
        }
        return chain.proceed(builder.build())
    }

    /**
     * Built per request. SDK_INT gives a number such as "34" for X-Platform-Version.
     */
    private fun defaultHeaders(): List<Pair<String, String>> = listOf(
        "Accept" to "application/json",
        "X-App-Id" to buildConfigWrapper.whiteLabelAppId,
        "X-Platform" to "android",
        "X-Platform-Version" to Build.VERSION.SDK_INT.toString()
    )
}
