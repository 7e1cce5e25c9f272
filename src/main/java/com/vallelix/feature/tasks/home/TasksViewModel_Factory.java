/*
 * Builds TasksViewModel objects from five dependencies: the tasks interactor, shared storage
 * helpers, a message-actions delegate implementation, a task UI mapper and a logger. The providers
 * are stored when the factory is made. Each get() call asks all five of them once, in order, and
 * hands the results to newInstance, which calls the view-model constructor. The interactor
 * provider may be a TasksInteractor_Factory, so one get() here can build a fresh interactor, and
 * through it all twenty of that class's dependencies.
 */
package com.vallelix.feature.tasks.home;

import com.vallelix.feature.tasks.data.TaskUiMapper;
import com.vallelix.util.Logger;
import com.vallelix.util.SharedStorageUtils;
import com.vallelix.viewmodel.delegates.messageactions.MessageActionsViewModelDelegate;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TasksViewModel_Factory implements Factory<TasksViewModel> {
  private final Provider<TasksInteractor> interactorProvider;

  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  /**
   * Typed on the concrete Impl nested class rather than the MessageActionsViewModelDelegate type
   * itself, so the binding must supply that implementation.
   */
  private final Provider<MessageActionsViewModelDelegate.Impl> messageActionsViewModelDelegateProvider;

  private final Provider<TaskUiMapper> taskUiMapperProvider;

  private final Provider<Logger> loggerProvider;

  public TasksViewModel_Factory(Provider<TasksInteractor> interactorProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<MessageActionsViewModelDelegate.Impl> messageActionsViewModelDelegateProvider,
      Provider<TaskUiMapper> taskUiMapperProvider, Provider<Logger> loggerProvider) {
    this.interactorProvider = interactorProvider;
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
    this.messageActionsViewModelDelegateProvider = messageActionsViewModelDelegateProvider;
    this.taskUiMapperProvider = taskUiMapperProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public TasksViewModel get() {
    // Every call builds a new TasksViewModel; whether its dependencies are shared with earlier
    // view models depends on how each provider is bound.
    return newInstance(interactorProvider.get(), sharedStorageUtilsProvider.get(), messageActionsViewModelDelegateProvider.get(), taskUiMapperProvider.get(), loggerProvider.get());
  }

  public static TasksViewModel_Factory create(Provider<TasksInteractor> interactorProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<MessageActionsViewModelDelegate.Impl> messageActionsViewModelDelegateProvider,
      Provider<TaskUiMapper> taskUiMapperProvider, Provider<Logger> loggerProvider) {
    return new TasksViewModel_Factory(interactorProvider, sharedStorageUtilsProvider, messageActionsViewModelDelegateProvider, taskUiMapperProvider, loggerProvider);
  }

  public static TasksViewModel newInstance(TasksInteractor interactor,
      SharedStorageUtils sharedStorageUtils, MessageActionsViewModelDelegate.Impl messageActionsViewModelDelegate,
      TaskUiMapper taskUiMapper, Logger logger) {
    return new TasksViewModel(interactor, sharedStorageUtils, messageActionsViewModelDelegate, taskUiMapper, logger);
  }
}
