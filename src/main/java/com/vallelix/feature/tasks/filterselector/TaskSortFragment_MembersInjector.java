/*
 * Sets the one injected field of a TaskSortFragment. injectMembers takes a value from the factory
 * provider and passes it to injectViewModelsFactory, which writes the fragment field directly.
 */
package com.vallelix.feature.tasks.filterselector;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TaskSortFragment_MembersInjector implements MembersInjector<TaskSortFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelsFactoryProvider;

  public TaskSortFragment_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider) {
    this.viewModelsFactoryProvider = viewModelsFactoryProvider;
  }

  public static MembersInjector<TaskSortFragment> create(
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider) {
    return new TaskSortFragment_MembersInjector(viewModelsFactoryProvider);
  }

  @Override
  public void injectMembers(TaskSortFragment instance) {
    // The provider is asked on every injection, not once when the injector is built.
    injectViewModelsFactory(instance, viewModelsFactoryProvider.get());
  }

  public static void injectViewModelsFactory(TaskSortFragment instance,
      ViewModelProvider.Factory viewModelsFactory) {
    instance.viewModelsFactory = viewModelsFactory;
  }
}
