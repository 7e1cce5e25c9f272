/*
 * Registers Dagger Android injectors for ten task screens and puts two view models into the
 * class-keyed map that ViewModelFactory reads. TasksViewModel enters by @Binds, so Dagger builds
 * it from its own binding. TaskSortAndFilterViewModel and its interactor are built by hand in the
 * companion's providers, and the view model takes the interactor those providers make. Neither
 * provider carries a scope, so each request runs them again.
 */
package com.vallelix.dagger

import androidx.lifecycle.ViewModel
import com.vallelix.feature.tasks.compose.ComposeTaskActivity
import com.vallelix.feature.tasks.detail.TaskDetailActivity
import com.vallelix.feature.tasks.filterselector.TaskDueDateFilterFragment
import com.vallelix.feature.tasks.filterselector.TaskDueDateFilterListFragment
import com.vallelix.feature.tasks.filterselector.TaskSortFragment
import com.vallelix.feature.tasks.filterselector.TaskStatusFilterListFragment
import com.vallelix.feature.tasks.home.TasksFragment
import com.vallelix.feature.tasks.home.TasksViewModel
import com.vallelix.feature.tasks.list.TasksListFragment
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterInteractor
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterInteractor_Factory
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterViewModel
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterViewModel_Factory
import com.vallelix.feature.tasks.sorting.TaskSortFilterOptionsFragment
import com.vallelix.feature.tasks.tags.SelectTagsActivity
import com.vallelix.feature.tasks.usecase.ObserveTaskSortAndFilterUseCase
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.storage.repository.tags.TagsRepository
import com.vallelix.usecase.GetActiveUserUseCaseCo
import com.vallelix.usecase.GetUserUseCaseCo
import com.vallelix.usecase.StringProvider
import com.vallelix.util.SharedStorageUtils
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** The tasks feature: its screens' injectors and its view models. */
@Module
abstract class TasksModule {
    @ContributesAndroidInjector
    abstract fun tasksFragment(): TasksFragment

    @ContributesAndroidInjector
    abstract fun tasksListFragment(): TasksListFragment

    @ContributesAndroidInjector
    abstract fun taskSortFilterOptionsFragment(): TaskSortFilterOptionsFragment

    @ContributesAndroidInjector
    abstract fun taskSortFragment(): TaskSortFragment

    @ContributesAndroidInjector
    abstract fun taskStatusFilterListFragment(): TaskStatusFilterListFragment

    @ContributesAndroidInjector
    abstract fun taskDueDateFilterFragment(): TaskDueDateFilterFragment

    @ContributesAndroidInjector
    abstract fun taskDueDateFilterListFragment(): TaskDueDateFilterListFragment

    @ContributesAndroidInjector
    abstract fun selectTagsActivity(): SelectTagsActivity

    @ContributesAndroidInjector
    abstract fun taskDetailActivity(): TaskDetailActivity

    @ContributesAndroidInjector
    abstract fun composeTaskActivity(): ComposeTaskActivity

    @Binds
    @IntoMap
    @ViewModelKey(TasksViewModel::class)
    abstract fun tasksViewModel(viewModel: TasksViewModel): ViewModel

    /**
     * The providers sit here because an abstract module's methods can't have bodies; Dagger calls
     * them without an instance of the module.
     */
    companion object {
        /**
         * Passes the eight dependencies to TaskSortAndFilterInteractor_Factory.newInstance by
         * position, so their order must match that method's parameters. Being unscoped, it runs
         * again for every injection.
         */
        @Provides
        fun taskSortAndFilterInteractor(
            repository: TaskSortAndFilterRepository,
            observeTaskSortAndFilterUseCase: ObserveTaskSortAndFilterUseCase,
            featureToggleRepositoryCo: FeatureToggleRepositoryCo,
            tagsRepository: TagsRepository,
            getUserUseCaseCo: GetUserUseCaseCo,
            getActiveUserUseCaseCo: GetActiveUserUseCaseCo,
            stringProvider: StringProvider,
            dbHandler: IDBHandler
        ): TaskSortAndFilterInteractor = TaskSortAndFilterInteractor_Factory.newInstance(
            repository, observeTaskSortAndFilterUseCase, featureToggleRepositoryCo, tagsRepository,
            getUserUseCaseCo, getActiveUserUseCaseCo, stringProvider, dbHandler
        )

        /**
         * Puts TaskSortAndFilterViewModel in the view model map by hand. Each time the map's
         * Provider is asked, a new interactor and a new view model are made, because neither
         * provider is scoped.
         */
        @Provides
        @IntoMap
        @ViewModelKey(TaskSortAndFilterViewModel::class)
        fun taskSortAndFilterViewModel(
            interactor: TaskSortAndFilterInteractor,
            sharedStorageUtils: SharedStorageUtils,
            stringProvider: StringProvider
        ): ViewModel = TaskSortAndFilterViewModel_Factory.newInstance(interactor, sharedStorageUtils, stringProvider)
    }
}
