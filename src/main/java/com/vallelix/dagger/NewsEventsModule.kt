/*
 * Registers the event composer's injector. It also adds ComposeEventViewModel, built through its
 * @Inject constructor, to the shared ViewModel map keyed by its class.
 */
package com.vallelix.dagger

import androidx.lifecycle.ViewModel
import com.vallelix.feature.compose.event.ComposeEventActivity
import com.vallelix.feature.compose.event.ComposeEventViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** News and events: their screens' injectors and view models. */
@Module
abstract class NewsEventsModule {
    @ContributesAndroidInjector
    abstract fun composeEventActivity(): ComposeEventActivity

    @Binds
    @IntoMap
    @ViewModelKey(ComposeEventViewModel::class)
    abstract fun composeEventViewModel(viewModel: ComposeEventViewModel): ViewModel
}
