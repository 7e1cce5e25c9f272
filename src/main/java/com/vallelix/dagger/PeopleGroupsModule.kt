/*
 * Registers injectors for the group, organization, people, user list, scoped search and file
 * screens, and adds seven view models to the shared ViewModel map keyed by their classes. Five are
 * bound with @Binds and built through their @Inject constructors; UserListViewModel and
 * SearchViewModel are constructed in the companion. None is scoped, so each provision makes a new
 * instance.
 */
package com.vallelix.dagger

import androidx.lifecycle.ViewModel
import com.vallelix.feature.file.list.FilesActivity
import com.vallelix.feature.file.list.FilesListFragment
import com.vallelix.feature.file.list.FilesListViewModel
import com.vallelix.feature.groups.GroupAboutFragment
import com.vallelix.feature.settings.notification.group.GroupNotificationSettingsFragment
import com.vallelix.feature.settings.notification.group.GroupNotificationSettingsViewModel
import com.vallelix.feature.people.peoplelist.PeopleListFragment
import com.vallelix.feature.people.peoplelist.PeopleListViewModel
import com.vallelix.feature.search.SearchActivity
import com.vallelix.feature.user.list.UserListFragment
import com.vallelix.ui.fragments.TabbedGroupListFragment
import com.vallelix.feature.user.list.UserListViewModel
import com.vallelix.usecase.GetUsersUseCase
import com.vallelix.usecase.StringProvider
import com.vallelix.feature.search.SearchViewModel
import com.vallelix.ui.activities.GroupActivity
import com.vallelix.ui.activities.GroupActivityViewModel
import com.vallelix.ui.activities.OrganizationActivity
import com.vallelix.ui.fragments.GroupsListFragment
import com.vallelix.ui.fragments.GroupsListViewModel
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** People, groups, scoped search and files: their injectors and view models. */
@Module
abstract class PeopleGroupsModule {
    @ContributesAndroidInjector
    abstract fun groupsListFragment(): GroupsListFragment

    @ContributesAndroidInjector
    abstract fun organizationActivity(): OrganizationActivity

    @ContributesAndroidInjector
    abstract fun groupAboutFragment(): GroupAboutFragment

    @ContributesAndroidInjector
    abstract fun groupActivity(): GroupActivity

    @ContributesAndroidInjector
    abstract fun searchActivity(): SearchActivity

    @ContributesAndroidInjector
    abstract fun userListFragment(): UserListFragment

    @ContributesAndroidInjector
    abstract fun peopleListFragment(): PeopleListFragment

    @ContributesAndroidInjector
    abstract fun tabbedGroupListFragment(): TabbedGroupListFragment

    @ContributesAndroidInjector
    abstract fun filesListFragment(): FilesListFragment

    /**
     * FilesActivity and FilesListFragment each inject themselves, so each needs its own entry.
     */
    @ContributesAndroidInjector
    abstract fun filesActivity(): FilesActivity

    @ContributesAndroidInjector
    abstract fun groupNotificationSettingsFragment(): GroupNotificationSettingsFragment

    @Binds
    @IntoMap
    @ViewModelKey(GroupsListViewModel::class)
    abstract fun groupsListViewModel(viewModel: GroupsListViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(GroupActivityViewModel::class)
    abstract fun groupActivityViewModel(viewModel: GroupActivityViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(FilesListViewModel::class)
    abstract fun filesListViewModel(viewModel: FilesListViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(GroupNotificationSettingsViewModel::class)
    abstract fun groupNotificationSettingsViewModel(viewModel: GroupNotificationSettingsViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PeopleListViewModel::class)
    abstract fun peopleListViewModel(viewModel: PeopleListViewModel): ViewModel

    /** Classes without an @Inject constructor. */
    companion object {
        /**
         * Dagger calls this as a static method of the module, passing GetUsersUseCase and
         * StringProvider in the constructor's order. If UserListViewModel's constructor changes,
         * this call must change with it.
         */
        @Provides
        @IntoMap
        @ViewModelKey(UserListViewModel::class)
        fun userListViewModel(getUsersUseCase: GetUsersUseCase, stringProvider: StringProvider): ViewModel =
            UserListViewModel(getUsersUseCase, stringProvider)

        /**
         * Takes no dependencies, so each provision returns a fresh SearchViewModel that receives
         * nothing from the graph.
         */
        @Provides
        @IntoMap
        @ViewModelKey(SearchViewModel::class)
        fun searchViewModel(): ViewModel = SearchViewModel()
    }
}
