/*
 * Sets the one injected field of a TaskStatusFilterListFragment. injectMembers takes a single
 * value from the ViewModelProvider.Factory provider and hands it to injectViewModelsFactory, which
 * assigns it straight to the fragment field.
 */
package com.vallelix.feature.tasks.filterselector;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TaskStatusFilterListFragment_MembersInjector implements MembersInjector<TaskStatusFilterListFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelsFactoryProvider;

  public TaskStatusFilterListFragment_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider) {
    this.viewModelsFactoryProvider = viewModelsFactoryProvider;
  }

  public static MembersInjector<TaskStatusFilterListFragment> create(
      Provider<ViewModelProvider.Factory> viewModelsFactoryProvider) {
    return new TaskStatusFilterListFragment_MembersInjector(viewModelsFactoryProvider);
  }

  @Override
  public void injectMembers(TaskStatusFilterListFragment instance) {
    injectViewModelsFactory(instance, viewModelsFactoryProvider.get());
  }

  /**
   * Public and static, so a caller that already holds a factory can set the field without a
   * Provider; the value is stored as given, with no check here.
   */
  public static void injectViewModelsFactory(TaskStatusFilterListFragment instance,
      ViewModelProvider.Factory viewModelsFactory) {
    instance.viewModelsFactory = viewModelsFactory;
  }
}
