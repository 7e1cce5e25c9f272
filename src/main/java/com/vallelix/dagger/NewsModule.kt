/*
 * Registers injectors for the news list, the news item screen, the composer and the user list
 * screen, and adds three view models to the shared map keyed by their classes. UserListActivity
 * gets its injector here, while UserListFragment and UserListViewModel from the same package are
 * registered in PeopleGroupsModule. The merged map in AppComponent makes that view model reachable
 * from either place.
 */
package com.vallelix.dagger

import androidx.lifecycle.ViewModel
import com.vallelix.feature.compose.news.ComposeNewsActivity
import com.vallelix.feature.compose.news.ComposeNewsViewModel
import com.vallelix.feature.news.detail.NewsDetailActivity
import com.vallelix.feature.news.detail.NewsDetailViewModel
import com.vallelix.feature.news.list.NewsListFragment
import com.vallelix.feature.news.list.NewsListViewModel
import com.vallelix.feature.user.list.UserListActivity
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** News: the list, the news item screen, its readers and acknowledgers, the composer; their view models. */
@Module
abstract class NewsModule {
    @ContributesAndroidInjector
    abstract fun newsListFragment(): NewsListFragment

    @ContributesAndroidInjector
    abstract fun newsDetailActivity(): NewsDetailActivity

    @ContributesAndroidInjector
    abstract fun composeNewsActivity(): ComposeNewsActivity

    @ContributesAndroidInjector
    abstract fun userListActivity(): UserListActivity

    @Binds
    @IntoMap
    @ViewModelKey(NewsListViewModel::class)
    abstract fun newsListViewModel(viewModel: NewsListViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(NewsDetailViewModel::class)
    abstract fun newsDetailViewModel(viewModel: NewsDetailViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ComposeNewsViewModel::class)
    abstract fun composeNewsViewModel(viewModel: ComposeNewsViewModel): ViewModel
}
