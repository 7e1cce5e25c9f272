/*
 * Builds TaskSortAndFilterInteractor objects for Dagger. The factory holds eight providers, and
 * each get call asks every provider for a value and passes the results to newInstance, which calls
 * the interactor constructor. No instance is kept, so every get call builds a new interactor.
 * Whether its dependencies are shared between calls rests on what the providers return. The static
 * create and newInstance let callers build the factory, or the interactor itself, directly.
 */
package com.vallelix.feature.tasks.sorting;

import com.vallelix.feature.tasks.usecase.ObserveTaskSortAndFilterUseCase;
import com.vallelix.storage.IDBHandler;
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo;
import com.vallelix.storage.repository.tags.TagsRepository;
import com.vallelix.usecase.GetActiveUserUseCaseCo;
import com.vallelix.usecase.GetUserUseCaseCo;
import com.vallelix.usecase.StringProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TaskSortAndFilterInteractor_Factory implements Factory<TaskSortAndFilterInteractor> {
  /**
   * One provider per interactor constructor parameter. These fields are read only inside get, so a
   * null provider goes unnoticed until then.
   */
  private final Provider<TaskSortAndFilterRepository> taskSortAndFilterRepositoryProvider;

  private final Provider<ObserveTaskSortAndFilterUseCase> observeTaskSortAndFilterUseCaseProvider;

  private final Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider;

  private final Provider<TagsRepository> tagsRepositoryProvider;

  private final Provider<GetUserUseCaseCo> getUserUseCaseCoProvider;

  private final Provider<GetActiveUserUseCaseCo> getActiveUserUseCaseCoProvider;

  /**
   * Despite the name, this field is a Provider whose get yields a StringProvider. get unwraps it
   * like the other providers before passing it on.
   */
  private final Provider<StringProvider> stringProvider;

  private final Provider<IDBHandler> dbHandlerProvider;

  public TaskSortAndFilterInteractor_Factory(
      Provider<TaskSortAndFilterRepository> taskSortAndFilterRepositoryProvider,
      Provider<ObserveTaskSortAndFilterUseCase> observeTaskSortAndFilterUseCaseProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider,
      Provider<TagsRepository> tagsRepositoryProvider,
      Provider<GetUserUseCaseCo> getUserUseCaseCoProvider,
      Provider<GetActiveUserUseCaseCo> getActiveUserUseCaseCoProvider,
      Provider<StringProvider> stringProvider, Provider<IDBHandler> dbHandlerProvider) {
    this.taskSortAndFilterRepositoryProvider = taskSortAndFilterRepositoryProvider;
    this.observeTaskSortAndFilterUseCaseProvider = observeTaskSortAndFilterUseCaseProvider;
    this.featureToggleRepositoryCoProvider = featureToggleRepositoryCoProvider;
    this.tagsRepositoryProvider = tagsRepositoryProvider;
    this.getUserUseCaseCoProvider = getUserUseCaseCoProvider;
    this.getActiveUserUseCaseCoProvider = getActiveUserUseCaseCoProvider;
    this.stringProvider = stringProvider;
    this.dbHandlerProvider = dbHandlerProvider;
  }

  @Override
  public TaskSortAndFilterInteractor get() {
    return newInstance(taskSortAndFilterRepositoryProvider.get(), observeTaskSortAndFilterUseCaseProvider.get(), featureToggleRepositoryCoProvider.get(), tagsRepositoryProvider.get(), getUserUseCaseCoProvider.get(), getActiveUserUseCaseCoProvider.get(), stringProvider.get(), dbHandlerProvider.get());
  }

  /**
   * Takes the same parameters as the constructor and returns a new factory on each call, with
   * nothing shared between factories.
   */
  public static TaskSortAndFilterInteractor_Factory create(
      Provider<TaskSortAndFilterRepository> taskSortAndFilterRepositoryProvider,
      Provider<ObserveTaskSortAndFilterUseCase> observeTaskSortAndFilterUseCaseProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider,
      Provider<TagsRepository> tagsRepositoryProvider,
      Provider<GetUserUseCaseCo> getUserUseCaseCoProvider,
      Provider<GetActiveUserUseCaseCo> getActiveUserUseCaseCoProvider,
      Provider<StringProvider> stringProvider, Provider<IDBHandler> dbHandlerProvider) {
    return new TaskSortAndFilterInteractor_Factory(taskSortAndFilterRepositoryProvider, observeTaskSortAndFilterUseCaseProvider, featureToggleRepositoryCoProvider, tagsRepositoryProvider, getUserUseCaseCoProvider, getActiveUserUseCaseCoProvider, stringProvider, dbHandlerProvider);
  }

  /**
   * Takes ready values instead of providers and hands them to the constructor unchanged and in the
   * same order. This lets code that already holds all eight dependencies build an interactor
   * without any providers.
   */
  public static TaskSortAndFilterInteractor newInstance(
      TaskSortAndFilterRepository taskSortAndFilterRepository,
      ObserveTaskSortAndFilterUseCase observeTaskSortAndFilterUseCase,
      FeatureToggleRepositoryCo featureToggleRepositoryCo, TagsRepository tagsRepository,
      GetUserUseCaseCo getUserUseCaseCo, GetActiveUserUseCaseCo getActiveUserUseCaseCo,
      StringProvider stringProvider, IDBHandler dbHandler) {
    return new TaskSortAndFilterInteractor(taskSortAndFilterRepository, observeTaskSortAndFilterUseCase, featureToggleRepositoryCo, tagsRepository, getUserUseCaseCo, getActiveUserUseCaseCo, stringProvider, dbHandler);
  }
}
