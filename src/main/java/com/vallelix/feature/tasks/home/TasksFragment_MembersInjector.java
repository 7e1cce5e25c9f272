/*
 * Fills the five injected fields of a TasksFragment: a view-model factory, an analytics wrapper, a
 * task-update listener use case, a feature-toggle repository and a coroutine dispatcher. create
 * wraps the five providers in an injector. injectMembers pulls one value from each provider in
 * turn and passes it to its static setter, which assigns the matching fragment field directly. The
 * fragment's fields must therefore be reachable from this package, and each setter can also be
 * called on its own with a ready value.
 */
package com.vallelix.feature.tasks.home;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.dagger.MainDispatcher;
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo;
import com.vallelix.usecase.ListenForTaskUpdatesUseCase;
import com.vallelix.usecase.kvi.AnalyticsWrapper;

import dagger.MembersInjector;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class TasksFragment_MembersInjector implements MembersInjector<TasksFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelsFactoryProvider;

  private final Provider<AnalyticsWrapper> analyticsWrapperProvider;

  private final Provider<ListenForTaskUpdatesUseCase> listenForTaskUpdatesUseCaseProvider;

  private final Provider<FeatureToggleRepositoryCo> toggleRepositoryProvider;

  private final Provider<CoroutineDispatcher> mainDispatcherProvider;

  public TasksFragment_MembersInjector(Provider<ViewModelProvider.Factory> viewModelsFactoryProvider,
      Provider<AnalyticsWrapper> analyticsWrapperProvider,
      Provider<ListenForTaskUpdatesUseCase> listenForTaskUpdatesUseCaseProvider,
      Provider<FeatureToggleRepositoryCo> toggleRepositoryProvider,
      Provider<CoroutineDispatcher> mainDispatcherProvider) {
    this.viewModelsFactoryProvider = viewModelsFactoryProvider;
    this.analyticsWrapperProvider = analyticsWrapperProvider;
    this.listenForTaskUpdatesUseCaseProvider = listenForTaskUpdatesUseCaseProvider;
    this.toggleRepositoryProvider = toggleRepositoryProvider;
    this.mainDispatcherProvider = mainDispatcherProvider;
  }

  public static MembersInjector<TasksFragment> create(
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider,
      Provider<AnalyticsWrapper> analyticsWrapperProvider,
      Provider<ListenForTaskUpdatesUseCase> listenForTaskUpdatesUseCaseProvider,
      Provider<FeatureToggleRepositoryCo> toggleRepositoryProvider,
      Provider<CoroutineDispatcher> mainDispatcherProvider) {
    return new TasksFragment_MembersInjector(viewModelsFactoryProvider, analyticsWrapperProvider, listenForTaskUpdatesUseCaseProvider, toggleRepositoryProvider, mainDispatcherProvider);
  }

  /**
   * The five fields are set one after another in declaration order. If a provider throws, the
   * fields after it stay unset while the ones before it are already written, so a half-injected
   * fragment is possible.
   */
  @Override
  public void injectMembers(TasksFragment instance) {
    injectViewModelsFactory(instance, viewModelsFactoryProvider.get());
    injectAnalyticsWrapper(instance, analyticsWrapperProvider.get());
    injectListenForTaskUpdatesUseCase(instance, listenForTaskUpdatesUseCaseProvider.get());
    injectToggleRepository(instance, toggleRepositoryProvider.get());
    injectMainDispatcher(instance, mainDispatcherProvider.get());
  }

  public static void injectViewModelsFactory(TasksFragment instance,
      ViewModelProvider.Factory viewModelsFactory) {
    instance.viewModelsFactory = viewModelsFactory;
  }

  public static void injectAnalyticsWrapper(TasksFragment instance,
      AnalyticsWrapper analyticsWrapper) {
    instance.analyticsWrapper = analyticsWrapper;
  }

  public static void injectListenForTaskUpdatesUseCase(TasksFragment instance,
      ListenForTaskUpdatesUseCase listenForTaskUpdatesUseCase) {
    instance.listenForTaskUpdatesUseCase = listenForTaskUpdatesUseCase;
  }

  public static void injectToggleRepository(TasksFragment instance,
      FeatureToggleRepositoryCo toggleRepository) {
    instance.toggleRepository = toggleRepository;
  }

  /**
   * The qualifier marks which CoroutineDispatcher binding belongs in this field, setting it apart
   * from other bindings of the same type.
   */
  @MainDispatcher
  public static void injectMainDispatcher(TasksFragment instance,
      CoroutineDispatcher mainDispatcher) {
    instance.mainDispatcher = mainDispatcher;
  }
}
