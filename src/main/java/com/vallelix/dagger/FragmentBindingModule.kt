/*
 * Contributes fragment injectors, each a subcomponent that Dagger files in the fragment map under
 * the fragment's class. This module sits on AppComponent, so every fragment subcomponent here is a
 * child of AppComponent, not of the hosting activity's subcomponent. Bindings that exist only for
 * an activity are therefore not visible to its fragments.
 */
package com.vallelix.dagger

import com.vallelix.feature.legaldocuments.TosDialogFragment
import com.vallelix.feature.emailconfirmation.screen.EmailConfirmationFragment
import com.vallelix.feature.emailconfirmation.screen.EmailConfirmedFragment
import com.vallelix.feature.emailconfirmation.screen.EnterEmailConfirmationFragment
import com.vallelix.ui.fragments.DebugFragment
import com.vallelix.feature.settings.SettingsAboutFragment
import dagger.Module
import dagger.android.ContributesAndroidInjector

/** Fragments that inject themselves with AndroidSupportInjection: each gets a @ContributesAndroidInjector here. */
@Module
abstract class FragmentBindingModule {
    @ContributesAndroidInjector
    abstract fun tosDialogFragment(): TosDialogFragment

    @ContributesAndroidInjector
    abstract fun enterEmailConfirmationFragment(): EnterEmailConfirmationFragment

    @ContributesAndroidInjector
    abstract fun emailConfirmationFragment(): EmailConfirmationFragment

    @ContributesAndroidInjector
    abstract fun emailConfirmedFragment(): EmailConfirmedFragment

    @ContributesAndroidInjector
    abstract fun debugFragment(): DebugFragment

    @ContributesAndroidInjector
    abstract fun settingsAboutFragment(): SettingsAboutFragment

    /**
     * GroupSelectionFragment needs this entry apart from GroupSelectionActivity's in
     * ActivityBindingModule, because each class injects itself and is looked up by its own class.
     */
    @ContributesAndroidInjector
    abstract fun groupSelectionFragment(): com.vallelix.feature.groupselection.GroupSelectionFragment

    @ContributesAndroidInjector
    abstract fun messageRecipientsListFragment(): com.vallelix.ui.fragments.MessageRecipientsListFragment

    @ContributesAndroidInjector
    abstract fun commentsListFragment(): com.vallelix.ui.fragments.CommentsListFragment

    @ContributesAndroidInjector
    abstract fun composeCommentFragment(): com.vallelix.ui.fragments.ComposeCommentFragment

    @ContributesAndroidInjector
    abstract fun messageOptionsFragment(): com.vallelix.feature.options.message.MessageOptionsFragment
}
