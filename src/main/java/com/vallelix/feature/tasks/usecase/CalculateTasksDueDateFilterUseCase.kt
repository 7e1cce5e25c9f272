package com.vallelix.feature.tasks.usecase

import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilter
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilterNew
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.Filters
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import java.time.ZonedDateTime
import javax.inject.Inject

/**
 * The due-date range the filters ask for (either end may be open): the date ranges when the planned-date
 * toggle is on, else the legacy filters (due within a week, overdue; both together: anything due before a week
 * from now).
 */
class CalculateTasksDueDateFilterUseCase @Inject constructor(private val featureToggleRepository: FeatureToggleRepositoryCo) {

    /**
     * now is a parameter so a fixed instant can be passed in. plusMonths clamps to the last valid
     * day of the month.
     */
    operator fun invoke(filters: Filters, now: ZonedDateTime = ZonedDateTime.now()): Pair<ZonedDateTime?, ZonedDateTime?> =
        if (featureToggleRepository.getCombinedTogglesBlocking().plannedDateEnabled) {
            when (filters.dueDateFilter) {
                DueDateFilterNew.ALL -> null to null
                DueDateFilterNew.NEXT_WEEK -> now to now.plusWeeks(1)
                DueDateFilterNew.THREE_MONTHS -> now to now.plusMonths(3)
                DueDateFilterNew.SIX_MONTHS -> now to now.plusMonths(6)
                DueDateFilterNew.ONE_YEAR -> now to now.plusYears(1)
                // CUSTOM without a stored range leaves both ends open.
                DueDateFilterNew.CUSTOM -> filters.dueDateCustomFilter?.let { it.startDate to it.endDate } ?: (null to null)
            }
        } else {
            val week = DueDateFilter.DUE_IN_A_WEEK in filters.dueDateFilters
            val overdue = DueDateFilter.OVERDUE in filters.dueDateFilters
            when {
                // Both legacy filters together: no start, end in a week, which covers overdue plus
                // due soon.
                week && overdue -> null to now.plusWeeks(1)
                week -> now to now.plusWeeks(1)
                overdue -> null to now
                else -> null to null
            }
        }
}
