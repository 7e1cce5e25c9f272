/*
 * Gives each listed activity its own injector. For every method, Dagger generates a subcomponent
 * of AppComponent and files its factory in the map that AndroidInjectionModule declares, keyed by
 * the returned activity class. An activity's AndroidInjection.inject call looks up its own class
 * there, so an activity that no module lists still compiles but fails at that call at run time.
 * The methods are never called; only their return types count. The feature modules also contribute
 * activities, and Dagger rejects at compile time a class contributed twice.
 */
package com.vallelix.dagger

import com.vallelix.feature.legaldocuments.PrivacyStatementActivity
import com.vallelix.feature.legaldocuments.TermsOfUseAcceptanceActivity
import com.vallelix.feature.emailconfirmation.EmailConfirmationActivity
import com.vallelix.ui.activities.ForgotPasswordActivity
import com.vallelix.ui.activities.LauncherActivity
import com.vallelix.ui.activities.LoginActivity
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SamlLoginActivity
import com.vallelix.ui.activities.SamlWebViewActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import com.vallelix.ui.activities.SetPasswordActivity
import com.vallelix.feature.compose.message.ComposeMessageActivity
import com.vallelix.feature.groupselection.GroupSelectionActivity
import com.vallelix.ui.activities.SelectUsersActivity
import dagger.Module
import dagger.android.ContributesAndroidInjector

/** Activities that inject themselves with AndroidInjection. */
@Module
abstract class ActivityBindingModule {
    @ContributesAndroidInjector
    abstract fun launcherActivity(): LauncherActivity

    @ContributesAndroidInjector
    abstract fun loginActivity(): LoginActivity

    @ContributesAndroidInjector
    abstract fun samlLoginActivity(): SamlLoginActivity

    @ContributesAndroidInjector
    abstract fun samlWebViewActivity(): SamlWebViewActivity

    @ContributesAndroidInjector
    abstract fun forgotPasswordActivity(): ForgotPasswordActivity

    @ContributesAndroidInjector
    abstract fun selectNetworkActivity(): SelectNetworkActivity

    @ContributesAndroidInjector
    abstract fun mainActivity(): MainActivity

    @ContributesAndroidInjector
    abstract fun termsOfUseAcceptanceActivity(): TermsOfUseAcceptanceActivity

    @ContributesAndroidInjector
    abstract fun privacyStatementActivity(): PrivacyStatementActivity

    @ContributesAndroidInjector
    abstract fun setPasswordActivity(): SetPasswordActivity

    @ContributesAndroidInjector
    abstract fun emailConfirmationActivity(): EmailConfirmationActivity

    @ContributesAndroidInjector
    abstract fun composeMessageActivity(): ComposeMessageActivity

    @ContributesAndroidInjector
    abstract fun groupSelectionActivity(): GroupSelectionActivity

    @ContributesAndroidInjector
    abstract fun selectUsersActivity(): SelectUsersActivity

    /**
     * Named in full instead of imported; the map key is the class itself either way.
     */
    @ContributesAndroidInjector
    abstract fun updateDetailActivity(): com.vallelix.ui.activities.UpdateDetailActivity

    @ContributesAndroidInjector
    abstract fun threadsDetailActivity(): com.vallelix.feature.threads.ThreadsDetailActivity

    @ContributesAndroidInjector
    abstract fun reactionsActivity(): com.vallelix.feature.reactions.ReactionsActivity

    @ContributesAndroidInjector
    abstract fun userActivity(): com.vallelix.feature.user.profile.UserActivity

    @ContributesAndroidInjector
    abstract fun editHistoryActivity(): com.vallelix.ui.activities.EditHistoryActivity
}
