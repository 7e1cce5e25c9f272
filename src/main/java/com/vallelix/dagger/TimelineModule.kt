/*
 * Registers Dagger Android injectors for three screens and adds five view models to the
 * class-keyed map that ViewModelFactory turns into instances. Each @Binds entry needs the view
 * model to have its own binding, such as an @Inject constructor.
 */
package com.vallelix.dagger

import androidx.lifecycle.ViewModel
import com.vallelix.feature.compose.poll.ComposePollActivity
import com.vallelix.feature.compose.poll.ComposePollViewModel
import com.vallelix.feature.journeys.JourneyBannerViewModel
import com.vallelix.feature.poll.PollDetailActivity
import com.vallelix.feature.poll.PollDetailViewModel
import com.vallelix.ui.fragments.TimelineFragment
import com.vallelix.viewmodel.platformannouncement.PlatformAnnouncementViewModel
import com.vallelix.viewmodel.timeline.TimelineViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** The timeline and global search: their screens' injectors and view models. */
@Module
abstract class TimelineModule {
    @ContributesAndroidInjector
    abstract fun pollDetailActivity(): PollDetailActivity

    @ContributesAndroidInjector
    abstract fun composePollActivity(): ComposePollActivity

    /**
     * This entry and those below are keyed by class; binding the same key twice anywhere in the
     * component fails the build.
     */
    @Binds
    @IntoMap
    @ViewModelKey(PollDetailViewModel::class)
    abstract fun pollDetailViewModel(viewModel: PollDetailViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ComposePollViewModel::class)
    abstract fun composePollViewModel(viewModel: ComposePollViewModel): ViewModel

    @ContributesAndroidInjector
    abstract fun timelineFragment(): TimelineFragment

    @Binds
    @IntoMap
    @ViewModelKey(TimelineViewModel::class)
    abstract fun timelineViewModel(viewModel: TimelineViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PlatformAnnouncementViewModel::class)
    abstract fun platformAnnouncementViewModel(viewModel: PlatformAnnouncementViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(JourneyBannerViewModel::class)
    abstract fun journeyBannerViewModel(viewModel: JourneyBannerViewModel): ViewModel
}
