/*
 * Registers injectors for the event screen, the default-reminder settings screen and the reminder
 * dialog. It also adds EventDetailViewModel to the ViewModel map, keyed by its class. Only the
 * event screen's view model is bound here; neither reminder screen has one in this module.
 */
package com.vallelix.dagger

import androidx.lifecycle.ViewModel
import com.vallelix.feature.event.detail.EventDetailActivity
import com.vallelix.feature.event.detail.EventDetailViewModel
import com.vallelix.feature.settings.eventreminders.defaulteventreminder.DefaultEventReminderSettingsActivity
import com.vallelix.feature.settings.eventreminders.eventreminder.EventReminderSettingsDialogFragment
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** The event screen and the event reminders: their injectors and view model. */
@Module
abstract class EventsModule {
    @ContributesAndroidInjector
    abstract fun eventDetailActivity(): EventDetailActivity

    /**
     * The dialog gets its own subcomponent, a child of AppComponent rather than of its host
     * activity's.
     */
    @ContributesAndroidInjector
    abstract fun eventReminderSettingsDialogFragment(): EventReminderSettingsDialogFragment

    @ContributesAndroidInjector
    abstract fun defaultEventReminderSettingsActivity(): DefaultEventReminderSettingsActivity

    @Binds
    @IntoMap
    @ViewModelKey(EventDetailViewModel::class)
    abstract fun eventDetailViewModel(viewModel: EventDetailViewModel): ViewModel
}
