package com.vallelix.dagger

import androidx.lifecycle.ViewModel
import com.vallelix.feature.feedback.FeedbackBottomSheet
import com.vallelix.feature.integrations.role.RolesViewModel
import com.vallelix.feature.settings.media.MediaSettingsActivity
import com.vallelix.feature.settings.privacy.PrivacySettingsActivity
import com.vallelix.feature.settings.privacy.PrivacySettingsViewModel
import com.vallelix.ui.activities.SelectRoleActivity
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

    @ContributesAndroidInjector
    abstract fun feedbackBottomSheet(): FeedbackBottomSheet

    @ContributesAndroidInjector
    abstract fun selectRoleActivity(): SelectRoleActivity

    @Binds
    @IntoMap
    @ViewModelKey(RolesViewModel::class)
    abstract fun rolesViewModel(viewModel: RolesViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PrivacySettingsViewModel::class)
    abstract fun privacySettingsViewModel(viewModel: PrivacySettingsViewModel): ViewModel
}
