package com.vallelix.dagger

import com.vallelix.feature.legaldocuments.TosDialogFragment
import com.vallelix.feature.settings.SettingsAboutFragment
import dagger.Module
import dagger.android.ContributesAndroidInjector

/** Fragments that inject themselves with AndroidSupportInjection: each gets a @ContributesAndroidInjector here. */
@Module
abstract class FragmentBindingModule {
    @ContributesAndroidInjector
    abstract fun tosDialogFragment(): TosDialogFragment

    @ContributesAndroidInjector
    abstract fun settingsAboutFragment(): SettingsAboutFragment
}
