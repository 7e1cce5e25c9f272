/*
 * Fills the two injected fields of a TaskDueDateFilterFragment. create wraps the providers in an
 * injector, and injectMembers takes one value from each provider and passes it to the matching
 * static setter, which assigns the fragment field directly. The fields must therefore be visible
 * from this package.
 */
package com.vallelix.feature.tasks.filterselector;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.usecase.StringProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TaskDueDateFilterFragment_MembersInjector implements MembersInjector<TaskDueDateFilterFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelsFactoryProvider;

  private final Provider<StringProvider> stringProvider;

  public TaskDueDateFilterFragment_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider,
      Provider<StringProvider> stringProvider) {
    this.viewModelsFactoryProvider = viewModelsFactoryProvider;
    this.stringProvider = stringProvider;
  }

  public static MembersInjector<TaskDueDateFilterFragment> create(
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider,
      Provider<StringProvider> stringProvider) {
    return new TaskDueDateFilterFragment_MembersInjector(viewModelsFactoryProvider, stringProvider);
  }

  @Override
  public void injectMembers(TaskDueDateFilterFragment instance) {
    // Each call asks both providers again, so injecting the same fragment twice overwrites both
    // fields with whatever the providers return at that moment.
    injectViewModelsFactory(instance, viewModelsFactoryProvider.get());
    injectStringProvider(instance, stringProvider.get());
  }

  public static void injectViewModelsFactory(TaskDueDateFilterFragment instance,
      ViewModelProvider.Factory viewModelsFactory) {
    instance.viewModelsFactory = viewModelsFactory;
  }

  public static void injectStringProvider(TaskDueDateFilterFragment instance,
      StringProvider stringProvider) {
    instance.stringProvider = stringProvider;
  }
}
