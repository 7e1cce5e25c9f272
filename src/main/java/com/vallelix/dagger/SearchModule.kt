/*
 * Registers the global search screens' injectors and adds the results and drilldown view models to
 * the shared ViewModel map. It also binds the UI mapper and the navigation handler as plain,
 * unscoped types. Those two are built by hand in the companion, so every injection point receives
 * its own new instance.
 */
package com.vallelix.dagger

import android.content.Context
import androidx.lifecycle.ViewModel
import com.vallelix.feature.search.global.GlobalSearchActivity
import com.vallelix.feature.search.global.GlobalSearchDetailActivity
import com.vallelix.feature.search.global.GlobalSearchUiMapper
import com.vallelix.feature.search.global.SearchNavigationHandler
import com.vallelix.feature.search.global.drilldown.GlobalSearchDrilldownFragment
import com.vallelix.feature.search.global.drilldown.GlobalSearchDrilldownViewModel
import com.vallelix.feature.search.global.results.GlobalSearchResultsFragment
import com.vallelix.feature.search.global.results.GlobalSearchResultsViewModel
import com.vallelix.ui.models.mappers.CommonMappers
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.util.DateUtil
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** The global search: its screens' injectors, view models, UI mapper and navigation handler. */
@Module
abstract class SearchModule {
    @ContributesAndroidInjector
    abstract fun globalSearchActivity(): GlobalSearchActivity

    @ContributesAndroidInjector
    abstract fun globalSearchDetailActivity(): GlobalSearchDetailActivity

    @ContributesAndroidInjector
    abstract fun globalSearchResultsFragment(): GlobalSearchResultsFragment

    @ContributesAndroidInjector
    abstract fun globalSearchDrilldownFragment(): GlobalSearchDrilldownFragment

    @Binds
    @IntoMap
    @ViewModelKey(GlobalSearchResultsViewModel::class)
    abstract fun globalSearchResultsViewModel(viewModel: GlobalSearchResultsViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(GlobalSearchDrilldownViewModel::class)
    abstract fun globalSearchDrilldownViewModel(viewModel: GlobalSearchDrilldownViewModel): ViewModel

    companion object {
        /**
         * The Context here is the Application bound in AppModule, because the activity
         * subcomponents bind their activity class, not Context. Any resources the mapper reads
         * through it are the application's, not an activity's themed ones.
         */
        @Provides
        fun globalSearchUiMapper(context: Context, commonMappers: CommonMappers, dateUtil: DateUtil) =
            GlobalSearchUiMapper(context, commonMappers, dateUtil)

        /**
         * Not a map entry: this is an ordinary binding, available anywhere in the graph that asks
         * for SearchNavigationHandler.
         */
        @Provides
        fun searchNavigationHandler(analyticsWrapper: AnalyticsWrapper) = SearchNavigationHandler(analyticsWrapper)
    }
}
