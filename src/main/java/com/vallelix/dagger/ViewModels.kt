/*
 * Lets screens get view models with injected dependencies. Each module adds an entry keyed by
 * ViewModelKey to one map of Provider<ViewModel>. ViewModelFactory, bound here as the app's
 * ViewModelProvider.Factory, picks the Provider for the requested class and calls it once per
 * request, and the binding behind that Provider decides whether the object is new.
 */
package com.vallelix.dagger

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.vallelix.feature.legaldocuments.TermsOfUseViewModel
import com.vallelix.feature.legaldocuments.usecase.GetTermsAndConditionsUseCase
import com.vallelix.usecase.StringProvider
import com.vallelix.viewmodel.FragmentBridgeViewModel
import dagger.MapKey
import dagger.Module
import dagger.Provides
import com.vallelix.feature.emailconfirmation.EmailConfirmationViewModel
import dagger.multibindings.IntoMap
import dagger.multibindings.Multibinds
import javax.inject.Inject
import javax.inject.Provider
import kotlin.reflect.KClass

/** Keys a view model's binding in [ViewModelModule]'s map. */
@MapKey
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ViewModelKey(val value: KClass<out ViewModel>)

/** Creates the view models bound into the map with [ViewModelKey], with their dependencies. */
class ViewModelFactory @Inject constructor(
    private val creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {
    /**
     * The cast can't be checked because T is erased. The Provider returns either a modelClass
     * instance or, through the fallback, a subclass of it, so the cast holds.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The exact class is tried first, then the first bound subclass of modelClass. Asking for
        // a base class with two bound subclasses gets whichever one the map yields first, and no
        // match at all throws.
        val creator = creators[modelClass]
            ?: creators.entries.firstOrNull { modelClass.isAssignableFrom(it.key) }?.value
            ?: throw IllegalArgumentException("No view model bound for $modelClass")
        return creator.get() as T
    }
}

/** The view models of the app: each feature adds `@Binds @IntoMap @ViewModelKey(X::class)` here. */
@Module
abstract class ViewModelModule {
    @Multibinds
    abstract fun viewModels(): Map<Class<out ViewModel>, ViewModel>

    @dagger.Binds
    abstract fun bindViewModelFactory(factory: ViewModelFactory): ViewModelProvider.Factory

    @dagger.Binds
    @IntoMap
    @ViewModelKey(FragmentBridgeViewModel::class)
    abstract fun fragmentBridgeViewModel(viewModel: FragmentBridgeViewModel): ViewModel

    /** View models without an @Inject constructor. */
    companion object {
        /**
         * Every Provider.get runs this again, so each create call from the factory makes a new
         * TermsOfUseViewModel.
         */
        @Provides
        @IntoMap
        @ViewModelKey(TermsOfUseViewModel::class)
        fun termsOfUseViewModel(useCase: GetTermsAndConditionsUseCase, stringProvider: StringProvider): ViewModel =
            TermsOfUseViewModel(useCase, stringProvider)
    }

    @dagger.Binds
    @IntoMap
    @ViewModelKey(EmailConfirmationViewModel::class)
    abstract fun bindEmailConfirmationViewModel(viewModel: EmailConfirmationViewModel): ViewModel

    @dagger.Binds
    @IntoMap
    @ViewModelKey(com.vallelix.feature.compose.message.ComposeMessageViewModel::class)
    abstract fun bindComposeMessageViewModel(viewModel: com.vallelix.feature.compose.message.ComposeMessageViewModel): ViewModel

    @dagger.Binds
    @IntoMap
    @ViewModelKey(com.vallelix.viewmodel.selectusers.SelectUsersViewModel::class)
    abstract fun bindSelectUsersViewModel(viewModel: com.vallelix.viewmodel.selectusers.SelectUsersViewModel): ViewModel

    @dagger.Binds
    @IntoMap
    @ViewModelKey(com.vallelix.viewmodel.update.UpdateDetailViewModel::class)
    abstract fun bindUpdateDetailViewModel(viewModel: com.vallelix.viewmodel.update.UpdateDetailViewModel): ViewModel

    @dagger.Binds
    @IntoMap
    @ViewModelKey(com.vallelix.viewmodel.comments.CommentsListViewModel::class)
    abstract fun bindCommentsListViewModel(viewModel: com.vallelix.viewmodel.comments.CommentsListViewModel): ViewModel

    @dagger.Binds
    @IntoMap
    @ViewModelKey(com.vallelix.feature.threads.ThreadsDetailViewModel::class)
    abstract fun bindThreadsDetailViewModel(viewModel: com.vallelix.feature.threads.ThreadsDetailViewModel): ViewModel

    @dagger.Binds
    @IntoMap
    @ViewModelKey(com.vallelix.viewmodel.edithistory.EditHistoryViewModel::class)
    abstract fun bindEditHistoryViewModel(viewModel: com.vallelix.viewmodel.edithistory.EditHistoryViewModel): ViewModel
}
