/*
 * Constructs ComposeTaskUseCase with seven dependencies: a task web service, the database handler,
 * shared storage utilities, a save-task use case, the tab count repository, the compose-task
 * repository and an attachment cloning use case. Each get call resolves every provider once, in
 * that order. It passes the results to newInstance, which calls the use case constructor. Nothing
 * is cached between calls.
 */
package com.vallelix.feature.tasks.usecase;

import com.vallelix.api.webservice.TaskService;
import com.vallelix.feature.tasks.compose.ComposeTaskRepository;
import com.vallelix.feature.tasks.home.TasksTabCountRepository;
import com.vallelix.storage.IDBHandler;
import com.vallelix.usecase.uploader.CloneAttachmentUseCase;
import com.vallelix.util.SharedStorageUtils;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ComposeTaskUseCase_Factory implements Factory<ComposeTaskUseCase> {
  private final Provider<TaskService> taskServiceProvider;

  private final Provider<IDBHandler> dbHandlerProvider;

  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  /**
   * SaveTaskUseCase is also a dependency of FetchAndStoreTaskUseCase_Factory. Whether both receive
   * one shared instance is decided by the provider bindings, not by either factory.
   */
  private final Provider<SaveTaskUseCase> saveTaskUseCaseProvider;

  private final Provider<TasksTabCountRepository> tasksTabCountRepositoryProvider;

  private final Provider<ComposeTaskRepository> composeTaskRepositoryProvider;

  private final Provider<CloneAttachmentUseCase> cloneAttachmentUseCaseProvider;

  public ComposeTaskUseCase_Factory(Provider<TaskService> taskServiceProvider,
      Provider<IDBHandler> dbHandlerProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<SaveTaskUseCase> saveTaskUseCaseProvider,
      Provider<TasksTabCountRepository> tasksTabCountRepositoryProvider,
      Provider<ComposeTaskRepository> composeTaskRepositoryProvider,
      Provider<CloneAttachmentUseCase> cloneAttachmentUseCaseProvider) {
    this.taskServiceProvider = taskServiceProvider;
    this.dbHandlerProvider = dbHandlerProvider;
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
    this.saveTaskUseCaseProvider = saveTaskUseCaseProvider;
    this.tasksTabCountRepositoryProvider = tasksTabCountRepositoryProvider;
    this.composeTaskRepositoryProvider = composeTaskRepositoryProvider;
    this.cloneAttachmentUseCaseProvider = cloneAttachmentUseCaseProvider;
  }

  @Override
  public ComposeTaskUseCase get() {
    // A provider that throws stops the call before the use case exists, and the providers after it
    // in the argument list are not asked. None of the returned values is checked for null.
    return newInstance(taskServiceProvider.get(), dbHandlerProvider.get(), sharedStorageUtilsProvider.get(), saveTaskUseCaseProvider.get(), tasksTabCountRepositoryProvider.get(), composeTaskRepositoryProvider.get(), cloneAttachmentUseCaseProvider.get());
  }

  /**
   * Takes the same seven providers as the constructor, in the same order.
   */
  public static ComposeTaskUseCase_Factory create(Provider<TaskService> taskServiceProvider,
      Provider<IDBHandler> dbHandlerProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<SaveTaskUseCase> saveTaskUseCaseProvider,
      Provider<TasksTabCountRepository> tasksTabCountRepositoryProvider,
      Provider<ComposeTaskRepository> composeTaskRepositoryProvider,
      Provider<CloneAttachmentUseCase> cloneAttachmentUseCaseProvider) {
    return new ComposeTaskUseCase_Factory(taskServiceProvider, dbHandlerProvider, sharedStorageUtilsProvider, saveTaskUseCaseProvider, tasksTabCountRepositoryProvider, composeTaskRepositoryProvider, cloneAttachmentUseCaseProvider);
  }

  /**
   * Arguments pass to the constructor in the order received, so this parameter list mirrors the
   * constructor's.
   */
  public static ComposeTaskUseCase newInstance(TaskService taskService, IDBHandler dbHandler,
      SharedStorageUtils sharedStorageUtils, SaveTaskUseCase saveTaskUseCase,
      TasksTabCountRepository tasksTabCountRepository,
      ComposeTaskRepository composeTaskRepository, CloneAttachmentUseCase cloneAttachmentUseCase) {
    return new ComposeTaskUseCase(taskService, dbHandler, sharedStorageUtils, saveTaskUseCase, tasksTabCountRepository, composeTaskRepository, cloneAttachmentUseCase);
  }
}
