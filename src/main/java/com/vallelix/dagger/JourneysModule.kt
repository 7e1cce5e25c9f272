/*
 * Registers the journey screens' injectors and their view models. Five view models are bound with
 * @Binds, so Dagger builds each through its @Inject constructor. JourneyListViewModel and
 * CustomPageViewModel are constructed by hand in the companion's @Provides methods. All seven go
 * into the shared map under their own class, and none is scoped, so every provision creates a new
 * instance.
 */
package com.vallelix.dagger

import androidx.lifecycle.ViewModel
import com.vallelix.feature.journeys.detail.JourneyDetailViewModel
import com.vallelix.feature.journeys.detail.JourneyStepsFragment
import com.vallelix.feature.journeys.list.JourneyListFragment
import com.vallelix.feature.journeys.list.JourneyListInteractor
import com.vallelix.feature.journeys.list.JourneyListViewModel
import com.vallelix.feature.journeys.overview.JourneyOverviewFragment
import com.vallelix.feature.journeys.overview.JourneyOverviewViewModel
import com.vallelix.feature.journeys.page.JourneyPagerFragment
import com.vallelix.feature.journeys.page.JourneyPagerViewModel
import com.vallelix.feature.journeys.page.JourneyStepPageFragment
import com.vallelix.feature.journeys.page.completion.JourneyCompletionDialogFragment
import com.vallelix.feature.journeys.page.completion.JourneyCompletionViewModel
import com.vallelix.feature.journeys.quiz.QuizFragment
import com.vallelix.feature.journeys.quiz.QuizViewModel
import com.vallelix.ui.activities.custompage.CustomPageFragment
import com.vallelix.ui.activities.custompage.CustomPageInteractor
import com.vallelix.ui.activities.custompage.CustomPageViewModel
import com.vallelix.util.Logger
import com.vallelix.viewmodel.delegates.htmlbody.HtmlBodyViewModelDelegate
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** The journeys: their screens' injectors and view models. */
@Module
abstract class JourneysModule {
    @ContributesAndroidInjector
    abstract fun journeyOverviewFragment(): JourneyOverviewFragment

    @ContributesAndroidInjector
    abstract fun journeyListFragment(): JourneyListFragment

    @ContributesAndroidInjector
    abstract fun journeyStepsFragment(): JourneyStepsFragment

    @ContributesAndroidInjector
    abstract fun quizFragment(): QuizFragment

    @ContributesAndroidInjector
    abstract fun journeyPagerFragment(): JourneyPagerFragment

    @ContributesAndroidInjector
    abstract fun journeyStepPageFragment(): JourneyStepPageFragment

    @ContributesAndroidInjector
    abstract fun customPageFragment(): CustomPageFragment

    @ContributesAndroidInjector
    abstract fun journeyCompletionDialogFragment(): JourneyCompletionDialogFragment

    @Binds
    @IntoMap
    @ViewModelKey(JourneyOverviewViewModel::class)
    abstract fun journeyOverviewViewModel(viewModel: JourneyOverviewViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(JourneyDetailViewModel::class)
    abstract fun journeyDetailViewModel(viewModel: JourneyDetailViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(JourneyPagerViewModel::class)
    abstract fun journeyPagerViewModel(viewModel: JourneyPagerViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(QuizViewModel::class)
    abstract fun quizViewModel(viewModel: QuizViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(JourneyCompletionViewModel::class)
    abstract fun journeyCompletionViewModel(viewModel: JourneyCompletionViewModel): ViewModel

    companion object {
        /**
         * The constructor is called directly, so any change to JourneyListViewModel's parameters
         * must be mirrored here; Dagger only supplies the interactor.
         */
        @Provides
        @IntoMap
        @ViewModelKey(JourneyListViewModel::class)
        fun journeyListViewModel(interactor: JourneyListInteractor): ViewModel = JourneyListViewModel(interactor)

        /**
         * Takes the concrete HtmlBodyViewModelDelegate.Impl, not the interface, so Impl itself
         * must be bindable by Dagger. Arguments are passed in the constructor's order.
         */
        @Provides
        @IntoMap
        @ViewModelKey(CustomPageViewModel::class)
        fun customPageViewModel(
            interactor: CustomPageInteractor,
            htmlBodyViewModelDelegate: HtmlBodyViewModelDelegate.Impl,
            logger: Logger
        ): ViewModel = CustomPageViewModel(interactor, htmlBodyViewModelDelegate, logger)
    }
}
