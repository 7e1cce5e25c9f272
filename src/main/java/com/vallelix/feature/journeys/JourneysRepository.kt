/*
 * Keeps the open network's journeys in memory as two state flows. journeys maps each eid to its
 * latest Journey, and lists holds the eids of each status-and-order pair in fetched order. Every
 * API call runs through call, which turns failures into the mapper's errors. Each answer that
 * carries a journey is stored, so the flows from getJourneyFlow and getJourneysFlow re-emit
 * without a refetch. A list flow shows nothing until fetchJourneys has filled that list.
 */
package com.vallelix.feature.journeys

import com.vallelix.api.ApiErrorMapper
import com.vallelix.api.webservice.JourneyService
import com.vallelix.module.data.model.api.request.QuizAnswerRequest
import com.vallelix.module.data.model.api.response.JourneyResponse
import com.vallelix.module.data.model.domain.CustomPageModel
import com.vallelix.module.data.model.domain.JourneyStatus
import com.vallelix.util.SharedStorageUtils
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update

/**
 * The journeys of the open network: read from the API and kept in memory, where the screens
 * follow them as flows. Every answer of the API about a journey replaces the stored one.
 */
@Singleton
class JourneysRepository @Inject constructor(
    private val journeyService: JourneyService,
    private val sharedStorageUtils: SharedStorageUtils,
    private val apiErrorMapper: ApiErrorMapper
) {
    enum class Order { ASCENDING, DESCENDING }

    /**
     * Cache keyed by eid: any call that returns a journey replaces its entry, and entries are
     * never removed.
     */
    private val journeys = MutableStateFlow<Map<String, Journey>>(emptyMap())

    /** The eids of each list (status and order) in the API's order, as far as it was fetched. */
    private val lists = MutableStateFlow<Map<Pair<JourneyStatus?, Order>, List<String>>>(emptyMap())

    /**
     * Joins a list's eids with the cache, so a journey changed by markStepDone updates every list
     * that holds it. Eids missing from the cache are skipped. With a status set, journeys whose
     * cached status no longer matches drop out, e.g. one just completed leaves the TO_COMPLETE
     * list.
     */
    fun getJourneysFlow(status: JourneyStatus?, order: Order): Flow<List<Journey>> =
        combine(lists, journeys) { lists, journeys ->
            lists[status to order].orEmpty().mapNotNull { journeys[it] }.filter { status == null || it.status == status }
        }.distinctUntilChanged()

    /**
     * Emits nothing until the journey is cached, then each distinct new version of it.
     */
    fun getJourneyFlow(journeyEid: String): Flow<Journey> =
        journeys.mapNotNull { it[journeyEid] }.distinctUntilChanged()

    /** Fetches one page of a list and stores it (the first page starts the list anew); true when more pages exist. */
    suspend fun fetchJourneys(page: Int, status: JourneyStatus?, order: Order, limit: Int): Boolean = call {
        // A null status is sent as null; the order goes as its enum name.
        val response = journeyService.getJourneys(networkEid(), status?.name, order.name, page, limit)
        val fetched = response.journeys.map(::toJourney)
        // The cache is filled before the list changes, so the list's new eids already have their
        // journeys.
        store(fetched)
        // Page 0 replaces the list and later pages append to it. distinct keeps an eid at its
        // first place, e.g. [a, b] followed by a page [b, c] gives [a, b, c].
        lists.update { all ->
            val before = if (page == 0) emptyList() else all[status to order].orEmpty()
            all + ((status to order) to (before + fetched.map { it.eid }).distinct())
        }
        // The caller stops paging when this is false.
        response.hasMore
    }

    /**
     * Refreshes one journey; its new version reaches every flow that holds it.
     */
    suspend fun fetchJourney(journeyEid: String): Journey = call {
        toJourney(journeyService.getJourney(networkEid(), journeyEid)).also { store(listOf(it)) }
    }

    suspend fun markJourneyAsViewed(journeyEid: String) = call {
        // An unsuccessful response becomes an error from the mapper and is thrown; call's catch
        // then handles it like any other failure.
        journeyService.markJourneyAsViewed(networkEid(), journeyEid).let { if (!it.isSuccessful) throw apiErrorMapper.fromResponse(it) }
        // Only clears the new flag of a cached journey; if the journey is not cached, the map
        // stays as it is.
        journeys.update { all -> all[journeyEid]?.let { all + (journeyEid to it.copy(isNew = false)) } ?: all }
    }

    /**
     * The server answers with the whole updated journey, which replaces the cached one.
     */
    suspend fun markStepDone(journeyEid: String, stepEid: String): Journey = call {
        toJourney(journeyService.markStepDone(networkEid(), journeyEid, stepEid)).also { store(listOf(it)) }
    }

    /**
     * The answered journey comes back with the chosen and correct choice, and it replaces the
     * cached one.
     */
    suspend fun answerQuestion(journeyEid: String, stepEid: String, choiceEid: String): Journey = call {
        toJourney(journeyService.answerQuestion(networkEid(), journeyEid, stepEid, QuizAnswerRequest(choiceEid)))
            .also { store(listOf(it)) }
    }

    /**
     * Step pages are not cached: each call fetches the page.
     */
    suspend fun fetchStepPage(journeyEid: String, stepEid: String): CustomPageModel = call {
        journeyService.getStepPage(networkEid(), journeyEid, stepEid).toModel()
    }

    private fun store(fetched: List<Journey>) {
        // The right-hand map wins, so fetched journeys overwrite cached ones with the same eid.
        journeys.update { all -> all + fetched.associateBy { it.eid } }
    }

    /**
     * A missing network eid becomes an empty string rather than failing here.
     */
    private fun networkEid(): String = sharedStorageUtils.getNetworkEid().orEmpty()

    /**
     * Wraps every API call, so callers only see errors that went through apiErrorMapper.map.
     */
    private suspend fun <T> call(block: suspend () -> T): T = try {
        block()
    } catch (e: Exception) {
        throw apiErrorMapper.map(e)
    }

    /**
     * Fills gaps in the response: a white background and TO_COMPLETE when those fields are
     * missing, and no steps when steps is null. A step with choices gets a Question, and a step
     * without choices gets null. completedAt is parsed as an ISO-8601 instant; a malformed date
     * throws, and call maps the error.
     */
    private fun toJourney(response: JourneyResponse) = Journey(
        eid = response.eid,
        title = response.title,
        backgroundColor = response.backgroundColor ?: DEFAULT_BACKGROUND,
        imageUrl = response.imageUrl,
        status = response.status ?: JourneyStatus.TO_COMPLETE,
        isNew = response.isNew,
        completionDate = response.completedAt?.let(Instant::parse),
        steps = response.steps.orEmpty().map { step ->
            JourneyStep(
                eid = step.eid,
                title = step.title,
                type = step.type,
                isDone = step.isDone,
                question = step.choices?.let { choices ->
                    Question(choices.map { Choice(it.eid, it.text) }, step.chosenChoiceEid, step.correctChoiceEid)
                }
            )
        }
    )

    private companion object {
        const val DEFAULT_BACKGROUND = "#FFFFFF"
    }
}
