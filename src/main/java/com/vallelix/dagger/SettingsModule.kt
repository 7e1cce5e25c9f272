package com.vallelix.dagger

import androidx.lifecycle.ViewModel
import com.vallelix.feature.settings.media.MediaSettingsActivity
import com.vallelix.feature.settings.privacy.PrivacySettingsActivity
import com.vallelix.feature.settings.privacy.PrivacySettingsViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** The settings screens, feedback, web apps and roles: their injectors and view models. */
@Module
abstract class SettingsModule {
    @ContributesAndroidInjector
    abstract fun mediaSettingsActivity(): MediaSettingsActivity

    @ContributesAndroidInjector
    abstract fun privacySettingsActivity(): PrivacySettingsActivity

    @Binds
    @IntoMap
    @ViewModelKey(PrivacySettingsViewModel::class)
    abstract fun privacySettingsViewModel(viewModel: PrivacySettingsViewModel): ViewModel
}
