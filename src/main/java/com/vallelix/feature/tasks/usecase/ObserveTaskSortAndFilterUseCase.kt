package com.vallelix.feature.tasks.usecase

import com.vallelix.feature.tasks.sorting.TaskSortAndFilterOptions
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository
import kotlinx.coroutines.flow.Flow
import javax.inject.Inject

/** The stored sort and filter choices of a network, again after each change. */
class ObserveTaskSortAndFilterUseCase @Inject constructor(private val repository: TaskSortAndFilterRepository) {
    /**
     * The same flow as the repository's; its reads run on the IO dispatcher.
     */
    operator fun invoke(networkEid: String): Flow<TaskSortAndFilterOptions> = repository.observe(networkEid)
}
