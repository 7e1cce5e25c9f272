package com.vallelix.api

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.vallelix.api.interceptor.ResponseInterceptor
import com.vallelix.module.data.model.api.response.ErrorResponse
import com.vallelix.module.data.model.error.ApiError
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import java.net.SocketTimeoutException
import javax.inject.Inject

/**
 * Turns what a Retrofit call ends with into the ApiError the screens handle: a refused answer into
 * the code and message of its body ({"code": 1004, "message": "..."}; ResponseInterceptor gives
 * every refusal such a body), a time-out into SOCKET_TIMEOUT and any other IOException into
 * NO_CONNECTION. Other throwables pass unchanged.
 */
class ApiErrorMapper @Inject constructor(private val gson: Gson) {

    /**
     * An ApiError is returned as is, so mapping twice changes nothing. SocketTimeoutException is
     * an IOException, so its branch must stay above the IOException branch.
     */
    fun map(throwable: Throwable): Throwable = when (throwable) {
        is ApiError -> throwable
        is HttpException -> throwable.response()?.let(::fromResponse)
            ?: ApiError(ResponseInterceptor.codeForStatus(throwable.code()), throwable.code(), throwable.message(), throwable)
        is SocketTimeoutException -> ApiError(ApiError.Code.SOCKET_TIMEOUT, null, throwable.message, throwable)
        is IOException -> ApiError(ApiError.Code.NO_CONNECTION, null, throwable.message, throwable)
        else -> throwable
    }

    /** The ApiError of a refused answer; its error body is consumed. */
    fun fromResponse(response: Response<*>): ApiError {
        // Reading the body can fail mid-stream; then the status alone decides the code.
        val body = try {
            // The body can be read once; use closes it afterwards.
            response.errorBody()?.use { it.string() }
        } catch (e: IOException) {
            null
        }
        return fromErrorBody(response.code(), response.message(), body)
    }

    /** The ApiError of a refused answer whose body was already read as text. */
    fun fromErrorBody(status: Int, message: String?, body: String?): ApiError {
        // A null body or one that is not the API's JSON leaves the code to the status, for example
        // 404 becomes NOT_FOUND.
        val errorResponse = try {
            body?.let { gson.fromJson(it, ErrorResponse::class.java) }
        } catch (e: JsonParseException) {
            null
        }
        // The body's message wins over the HTTP reason phrase.
        return ApiError(
            errorResponse?.code ?: ResponseInterceptor.codeForStatus(status),
            status,
            errorResponse?.message ?: message
        )
    }
}
