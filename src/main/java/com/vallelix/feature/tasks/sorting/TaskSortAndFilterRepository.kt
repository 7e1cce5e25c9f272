/*
 * Persists each network's sort and filter options as one JSON string through IDBHandler and reads
 * them back as TaskSortAndFilterOptions, with defaults when nothing is stored. Writes and deletes
 * run on the IO dispatcher and then fire the TaskSortAndFilter update trigger. observe turns every
 * firing of that trigger into a fresh read, so subscribers get the new options after save or
 * reset. save reads the stored options first and replaces only the lists it is given. The shared
 * Gson instance writes ZonedDateTime as ISO zoned text, so custom due-date ranges survive the
 * round trip.
 */
package com.vallelix.feature.tasks.sorting

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.vallelix.dagger.IoDispatcher
import com.vallelix.feature.tasks.data.TaskRepository.TasksCollectionType
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import java.io.Serializable
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import javax.inject.Inject

/** The task list's sort and filter choices, stored per network in the database. */
class TaskSortAndFilterRepository @Inject constructor(
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher
) {
    /** Forgets every stored choice, e.g. when another network is opened. */
    suspend fun reset() = withContext(ioDispatcher) {
        dbHandler.deleteTaskSortAndFilterOptions()
        // Fired after the delete so that observers read again and, finding nothing stored, get
        // default options.
        dbUpdateTrigger.trigger(DBUpdateTriggerIndex.TaskSortAndFilter)
    }

    /** Stores the criteria of one or both lists of [networkEid]; a null criteria leaves that list's unchanged. */
    suspend fun save(networkEid: String, myTasksCriteria: TaskSortAndFilterCriteria?, otherTasksCriteria: TaskSortAndFilterCriteria?) =
        withContext(ioDispatcher) {
            // Read and write happen in one call on the IO dispatcher. For example, with
            // myTasksCriteria set and otherTasksCriteria null, the stored other list is kept, or
            // it becomes defaults if nothing was stored yet.
            val stored = read(networkEid)
            val options = TaskSortAndFilterOptions(
                myTasksCriteria ?: stored.myTasksCriteria,
                otherTasksCriteria ?: stored.otherTasksCriteria
            )
            // The whole options object, both lists, is rewritten as one JSON string.
            dbHandler.saveTaskSortAndFilterOptions(networkEid, gson.toJson(options))
            dbUpdateTrigger.trigger(DBUpdateTriggerIndex.TaskSortAndFilter)
        }

    /** The stored choices of [networkEid] (the defaults when none are stored), again after each change. */
    fun observe(networkEid: String): Flow<TaskSortAndFilterOptions> =
        dbUpdateTrigger.getUpdateTriggerFlow(DBUpdateTriggerIndex.TaskSortAndFilter)
            .map { read(networkEid) }
            .flowOn(ioDispatcher)

    /**
     * A blocking database read with no dispatcher of its own; save and observe call it on the IO
     * dispatcher. A null row gives defaults, and any other value is parsed by fromJson.
     */
    private fun read(networkEid: String): TaskSortAndFilterOptions =
        dbHandler.getTaskSortAndFilterOptions(networkEid)?.let(::fromJson) ?: TaskSortAndFilterOptions()

    /** The sort and filters of one task list. */
    data class TaskSortAndFilterCriteria(
        val sortBy: Sorting,
        val order: Order,
        val filters: Filters
    ) {
        enum class Sorting { CREATION_DATE, DUE_DATE, TASK_NAME }

        enum class Order { ASCENDING, DESCENDING }

        /** The legacy due-date filters. */
        enum class DueDateFilter { DUE_IN_A_WEEK, OVERDUE }

        // CUSTOM takes its dates from dueDateCustomFilter, while the other ranges start at the
        // current time.
        enum class DueDateFilterNew { ALL, NEXT_WEEK, THREE_MONTHS, SIX_MONTHS, ONE_YEAR, CUSTOM }

        data class DueDateFilterCustom(val startDate: ZonedDateTime, val endDate: ZonedDateTime) : Serializable

        // UNCOMPLETED is the default and does not count in getFilterCount; COMPLETED and ALL do
        // count.
        enum class StatusFilter { UNCOMPLETED, COMPLETED, ALL }

        enum class AssigneeFilterType { INDIVIDUAL, GROUP, BUSINESS_UNIT, DEPARTMENT, LOCAL_DEPARTMENT }

        data class AssigneeFilter(val eid: String, val type: AssigneeFilterType)

        data class Filters(
            val showCompletedTasks: Boolean = false,
            val tagEidList: List<String> = emptyList(),
            val dueDateFilters: List<DueDateFilter> = emptyList(),
            val dueDateFilter: DueDateFilterNew = DueDateFilterNew.ALL,
            val dueDateCustomFilter: DueDateFilterCustom? = null,
            val authorsEidsList: List<String> = emptyList(),
            val assigneeFilterList: List<AssigneeFilter> = emptyList(),
            val statusFilter: StatusFilter = StatusFilter.UNCOMPLETED,
            val showAssignedByMe: Boolean = false
        ) {
            /** How many filters narrow the list (the clear button shows when there is one). */
            fun getFilterCount(): Int = listOf(
                showCompletedTasks,
                tagEidList.isNotEmpty(),
                dueDateFilters.isNotEmpty() || dueDateFilter != DueDateFilterNew.ALL,
                authorsEidsList.isNotEmpty(),
                assigneeFilterList.isNotEmpty(),
                statusFilter != StatusFilter.UNCOMPLETED,
                showAssignedByMe
            ).count { it }
        }

        companion object {
            /**
             * Both lists start here: due date ascending with empty Filters, whose getFilterCount
             * is 0. Turning on showCompletedTasks and picking two tags makes the count 2, because
             * a non-empty list counts once however long it is.
             */
            fun defaultCriteria() = TaskSortAndFilterCriteria(Sorting.DUE_DATE, Order.ASCENDING, Filters())
        }
    }

    companion object {
        /**
         * Gson takes the serializer and the deserializer for ZonedDateTime as separate adapters.
         * ISO_ZONED_DATE_TIME keeps the zone id, so a stored start date parses back with the same
         * zone.
         */
        private val gson = GsonBuilder()
            .registerTypeAdapter(ZonedDateTime::class.java, JsonSerializer<ZonedDateTime> { date, _, _ ->
                JsonPrimitive(date.format(DateTimeFormatter.ISO_ZONED_DATE_TIME))
            })
            .registerTypeAdapter(ZonedDateTime::class.java, JsonDeserializer { json, _, _ ->
                ZonedDateTime.parse(json.asString, DateTimeFormatter.ISO_ZONED_DATE_TIME)
            })
            .create()

        /** The stored form of a network's choices, back as options. */
        internal fun fromJson(json: String): TaskSortAndFilterOptions =
            gson.fromJson(json, TaskSortAndFilterOptions::class.java)
    }
}

/** A network's sort and filter choices: one criteria per task list. */
data class TaskSortAndFilterOptions(
    val myTasksCriteria: TaskSortAndFilterRepository.TaskSortAndFilterCriteria = TaskSortAndFilterRepository.TaskSortAndFilterCriteria.defaultCriteria(),
    val otherTasksCriteria: TaskSortAndFilterRepository.TaskSortAndFilterCriteria = TaskSortAndFilterRepository.TaskSortAndFilterCriteria.defaultCriteria()
) {
    /**
     * A when with no else: a new TasksCollectionType case stops this from compiling until it gets
     * a branch.
     */
    fun getByType(type: TasksCollectionType) = when (type) {
        TasksCollectionType.MY_TASKS -> myTasksCriteria
        TasksCollectionType.OTHER_TASKS -> otherTasksCriteria
    }
}
