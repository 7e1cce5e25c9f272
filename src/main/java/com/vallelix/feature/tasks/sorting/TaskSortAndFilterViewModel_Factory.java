/*
 * Supplies TaskSortAndFilterViewModel objects. On each get call it resolves an interactor, shared
 * storage utilities and a string provider from their providers and passes them to the view-model
 * constructor.
 */
package com.vallelix.feature.tasks.sorting;

import com.vallelix.usecase.StringProvider;
import com.vallelix.util.SharedStorageUtils;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TaskSortAndFilterViewModel_Factory implements Factory<TaskSortAndFilterViewModel> {
  /**
   * If this provider is backed by TaskSortAndFilterInteractor_Factory, each view-model get also
   * builds a fresh interactor along with its eight dependencies.
   */
  private final Provider<TaskSortAndFilterInteractor> interactorProvider;

  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  private final Provider<StringProvider> stringProvider;

  public TaskSortAndFilterViewModel_Factory(Provider<TaskSortAndFilterInteractor> interactorProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<StringProvider> stringProvider) {
    this.interactorProvider = interactorProvider;
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
    this.stringProvider = stringProvider;
  }

  @Override
  public TaskSortAndFilterViewModel get() {
    // Lookups run left to right, interactor first. A throwing provider stops the call before the
    // view model exists.
    return newInstance(interactorProvider.get(), sharedStorageUtilsProvider.get(), stringProvider.get());
  }

  public static TaskSortAndFilterViewModel_Factory create(
      Provider<TaskSortAndFilterInteractor> interactorProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<StringProvider> stringProvider) {
    return new TaskSortAndFilterViewModel_Factory(interactorProvider, sharedStorageUtilsProvider, stringProvider);
  }

  /**
   * Lets code that already holds the three values build a view model without any providers.
   */
  public static TaskSortAndFilterViewModel newInstance(TaskSortAndFilterInteractor interactor,
      SharedStorageUtils sharedStorageUtils, StringProvider stringProvider) {
    return new TaskSortAndFilterViewModel(interactor, sharedStorageUtils, stringProvider);
  }
}
