/*
 * Classifies a URL string into a UrlType for in-app navigation, falling back to UrlType.Web
 * whenever a URL cannot be matched, fails to parse or points at a disabled feature. The Rx and
 * Flow entry points both pair each active-network emission with the combined feature toggles and
 * rerun getUrlType for every pair. getUrlType checks that the host matches the network's base URL,
 * maps the first path segment through SupportedPath, then builds the type with eidFromPath, noEid
 * or valuesFromQuery before isFeatureEnabled gates it. Companion helpers read join and
 * confirm-email credentials from any URL without the host check.
 */
package com.vallelix.usecase

import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.domain.UrlType
import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.storage.repository.network.NetworkRepositoryCo
import com.vallelix.storage.repository.network.NetworkRepositoryRx
import com.vallelix.usecase.model.SupportedPath
import com.vallelix.usecase.model.SupportedPath.*
import io.reactivex.rxjava3.core.Observable
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class ParseUrlForNavigationUseCase @Inject constructor(
    private val networkRepositoryRx: NetworkRepositoryRx,
    private val featureToggleRepository: FeatureToggleRepository,
    private val networkRepositoryCo: NetworkRepositoryCo,
    private val featureToggleRepositoryCo: FeatureToggleRepositoryCo
) {
    fun execute(url: String): Observable<UrlType> {
        // Rx flatMap does not dispose earlier inner toggle streams, so after a network change,
        // results for the old network may keep arriving alongside the new ones.
        return networkRepositoryRx.observeActiveNetwork()
            .flatMap { network ->
                featureToggleRepository.observeCombinedToggles().map { featureToggleModel ->
                    getUrlType(network, url, featureToggleModel)
                }
            }
            .onErrorReturnItem(UrlType.Web(url))
    }

    /**
     * flatMapLatest cancels the previous toggle collection when a new network arrives, unlike the
     * Rx version.
     */
    fun executeCo(url: String): Flow<UrlType> = networkRepositoryCo.activeNetworkFlow.flatMapLatest { network ->
        featureToggleRepositoryCo.getCombinedTogglesFlow().map { featureToggleModel ->
            getUrlType(network, url, featureToggleModel)
        }
    }.catch {
        // After emitting this fallback the flow completes, so later network or toggle changes are
        // no longer observed.
        emit(UrlType.Web(url))
    }

    private fun getUrlType(network: NetworkResponse, url: String, featureToggleModel: FeatureToggleModel): UrlType {
        // toHttpUrl throws IllegalArgumentException on an invalid string; the exception reaches
        // the stream's error fallback rather than being handled here.
        val baseUrl = network.baseUrl.toHttpUrl()
        val targetUrl = url.toHttpUrl()

        val basicType = if (targetUrl.isTargetUrlParsable(baseUrl)) {
            // A first segment that SupportedPath does not recognise, or a recognised path whose
            // shape toUrlType rejects, both end as Web(url).
            SupportedPath.parse(targetUrl.pathSegments.first())?.toUrlType(targetUrl) ?: UrlType.Web(url)
        } else {
            UrlType.Web(url)
        }

        // Gating runs after classification, so a URL that parses to a disabled feature still opens
        // as a web page.
        if (!basicType.isFeatureEnabled(network, featureToggleModel)) {
            return UrlType.Web(url)
        }

        return basicType
    }

    private fun UrlType.isFeatureEnabled(network: NetworkResponse, featureToggleModel: FeatureToggleModel): Boolean {
        return when (this) {
            is UrlType.Conversation -> {
                // A network with no features object counts as having private messages enabled.
                network.features?.privateMessagesEnabled ?: true
            }

            is UrlType.EventsList,
            is UrlType.Event -> {
                network.isEventsEnabled
            }

            is UrlType.TasksList -> {
                featureToggleModel.taskManagement
            }

            is UrlType.Page -> {
                featureToggleModel.dynamicPages
            }

            is UrlType.Journeys,
            is UrlType.Journey -> {
                featureToggleModel.employeeJourney
            }

            else -> true
        }
    }

    /**
     * Only the host is compared; scheme and port may differ from the base URL.
     */
    private fun HttpUrl.isTargetUrlParsable(baseUrl: HttpUrl) = host == baseUrl.host && pathSegments.isNotEmpty()

    // Returns null unless every requested query parameter is present and not blank.
    fun valuesFromQuery(
        targetUrl: HttpUrl,
        vararg queryNames: String,
        block: (Map<String, String>) -> UrlType?
    ): UrlType? = mutableMapOf<String, String>()
        .run {
            // A URL with no query string returns null here, which lets callers fall through to
            // their noEid list form.
            if (targetUrl.pathSegments.isEmpty() || targetUrl.querySize == 0) {
                null
            } else {
                // Blank values are skipped, so for ?email=a&authentication_code= only email is
                // stored and the check below fails.
                queryNames.forEach { key ->
                    targetUrl.queryParameter(key)?.takeIf { it.isNotBlank() }?.let {
                        put(key, it)
                    }
                }
                // The block itself may also return null, which callers treat the same as missing
                // parameters.
                if (queryNames.all { containsKey(it) }) block(this) else null
            }
        }

    private fun SupportedPath.toUrlType(url: HttpUrl): UrlType? {
        val pathSegmentsList = url.pathSegments

        return when (this) {
            USER -> pathSegmentsList.eidFromPath(UrlType::Person)
            GROUP -> pathSegmentsList.eidFromPath(UrlType::Group)
            UPDATE -> pathSegmentsList.eidFromPath(UrlType::Post)
            // For example, /events?event=7 gives Event("7"), a bare /events gives EventsList, and
            // /events/x matches neither and returns null.
            EVENTS -> valuesFromQuery(url, URL_PARAM_EVENT) {
                UrlType.Event(it.getValue(URL_PARAM_EVENT))
            } ?: pathSegmentsList.noEid(url) { UrlType.EventsList }

            NEWS -> valuesFromQuery(url, URL_PARAM_ITEM) {
                UrlType.News(it.getValue(URL_PARAM_ITEM))
            } ?: pathSegmentsList.noEid(url) { UrlType.NewsList }

            INBOX -> valuesFromQuery(url, URL_PARAM_CONVERSATION) {
                UrlType.Conversation(it.getValue(URL_PARAM_CONVERSATION))
            } ?: pathSegmentsList.noEid(url) { UrlType.Inbox }

            ORGANIZATION -> pathSegmentsList.noEid(url) { UrlType.UsersList }
            PEOPLE -> pathSegmentsList.noEid(url) { UrlType.UsersList }
            DRIVE -> pathSegmentsList.noEid(url) { UrlType.Dashboard(url.toString()) }
            GROUPS -> pathSegmentsList.noEid(url) { UrlType.GroupsList }
            TASKS -> valuesFromQuery(url, URL_PARAM_TASK) {
                UrlType.Task(it.getValue(URL_PARAM_TASK))
            } ?: pathSegmentsList.noEid(url) { UrlType.TasksList }

            // FILES tries an identifier in the path first and falls back to the dashboard for the
            // bare single-segment path.
            FILES -> pathSegmentsList.eidFromPath(UrlType::Files) ?: pathSegmentsList.noEid(url) { UrlType.Dashboard(url.toString()) }
            PAGES -> pathSegmentsList.eidFromPath(UrlType::Page)
            PAGE -> pathSegmentsList.eidFromPath(UrlType::PageById)
            POLL -> pathSegmentsList.eidFromPath(UrlType::Poll)
            // JOURNEYS has no list fallback, so a missing or blank progress value yields null and
            // the caller shows the web page.
            JOURNEYS -> valuesFromQuery(url, URL_PARAM_PROGRESS) {
                UrlType.Journeys(it.getValue(URL_PARAM_PROGRESS))
            }
            JOURNEY -> pathSegmentsList.eidFromPath(UrlType::Journey)
            // Both parameters must be present and non-blank before a Join is built.
            JOIN -> valuesFromQuery(
                url,
                URL_PARAM_EMAIL,
                URL_PARAM_AUTHENTICATION_CODE
            ) {
                UrlType.Join(
                    url = url.toString(),
                    email = it.getValue(URL_PARAM_EMAIL),
                    authenticationCode = it.getValue(URL_PARAM_AUTHENTICATION_CODE)
                )
            }
            // All three confirm-email parameters are required; any missing or blank value returns
            // null.
            CONFIRM_EMAIL -> valuesFromQuery(
                url,
                URL_PARAM_CONFIRM_EMAIL,
                URL_PARAM_CONFIRM_TOKEN,
                URL_PARAM_NETWORK_EID
            ) {
                UrlType.ConfirmEmail(
                    url = url.toString(),
                    confirmEmail = it.getValue(URL_PARAM_CONFIRM_EMAIL),
                    confirmToken = it.getValue(URL_PARAM_CONFIRM_TOKEN),
                    networkEid = it.getValue(URL_PARAM_NETWORK_EID)
                )
            }
        }
    }

    // The EID is the last segment of a two- or three-segment path.
    private fun List<String>.eidFromPath(function: (String) -> UrlType): UrlType? {
        // Blank segments are dropped first, so a trailing slash as in /files/abc/ still counts as
        // two segments and yields abc.
        val filteredPathSegments = filter { it.isNotBlank() }
        return when (filteredPathSegments.size) {
            2 -> function(filteredPathSegments[1])
            3 -> function(filteredPathSegments[2])
            else -> null
        }
    }

    private fun List<String>.noEid(url: HttpUrl, function: () -> UrlType): UrlType? {
        // This uses the unfiltered size, so /groups/ has two segments and returns null even though
        // eidFromPath would ignore the empty one.
        return if (size == 1 && url.querySize == 0) function() else null
    }

    companion object {
        private const val URL_PARAM_EVENT = "event"
        private const val URL_PARAM_TASK = "task"
        private const val URL_PARAM_CONVERSATION = "conversation"
        private const val URL_PARAM_ITEM = "item"
        private const val URL_PARAM_PROGRESS = "progress"
        private const val URL_PARAM_EMAIL = "email"
        private const val URL_PARAM_AUTHENTICATION_CODE = "authentication_code"
        private const val URL_PARAM_CONFIRM_EMAIL = "confirm_email"
        private const val URL_PARAM_CONFIRM_TOKEN = "confirm_token"
        private const val URL_PARAM_NETWORK_EID = "networkEID"

        /**
         * toHttpUrlOrNull returns null for a malformed string, so this returns null instead of
         * throwing, and any host is accepted.
         */
        fun extractActivateAccountCredentials(url: String): UrlType.Join? {
            val httpUrl = url.toHttpUrlOrNull()
            val email = httpUrl?.queryParameter(URL_PARAM_EMAIL)
            val authenticationCode = httpUrl?.queryParameter(URL_PARAM_AUTHENTICATION_CODE)
            return if (!email.isNullOrBlank() && !authenticationCode.isNullOrBlank()) {
                UrlType.Join(url, email, authenticationCode)
            } else {
                null
            }
        }

        fun extractConfirmEmailCredentials(url: String): UrlType.ConfirmEmail? {
            val httpUrl = url.toHttpUrlOrNull()
            val confirmEmail = httpUrl?.queryParameter(URL_PARAM_CONFIRM_EMAIL)
            val confirmToken = httpUrl?.queryParameter(URL_PARAM_CONFIRM_TOKEN)
            val networkEid = httpUrl?.queryParameter(URL_PARAM_NETWORK_EID)
            // Returns null unless all three parameters are non-blank; the original string, not the
            // parsed form, is stored in the result.
            return if (!confirmEmail.isNullOrBlank() && !confirmToken.isNullOrBlank() && !networkEid.isNullOrBlank()) {
                UrlType.ConfirmEmail(url, confirmEmail, confirmToken, networkEid)
            } else {
                null
            }
        }
    }
}
