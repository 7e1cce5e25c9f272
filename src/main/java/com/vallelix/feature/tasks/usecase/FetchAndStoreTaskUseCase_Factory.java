/*
 * Builds FetchAndStoreTaskUseCase from a task web service, a save-task use case and the task
 * repository. It resolves all three providers on each get call and constructs a fresh use case
 * from them.
 */
package com.vallelix.feature.tasks.usecase;

import com.vallelix.api.webservice.TaskService;
import com.vallelix.feature.tasks.data.TaskRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FetchAndStoreTaskUseCase_Factory implements Factory<FetchAndStoreTaskUseCase> {
  private final Provider<TaskService> taskServiceProvider;

  private final Provider<SaveTaskUseCase> saveTaskUseCaseProvider;

  private final Provider<TaskRepository> taskRepositoryProvider;

  public FetchAndStoreTaskUseCase_Factory(Provider<TaskService> taskServiceProvider,
      Provider<SaveTaskUseCase> saveTaskUseCaseProvider,
      Provider<TaskRepository> taskRepositoryProvider) {
    this.taskServiceProvider = taskServiceProvider;
    this.saveTaskUseCaseProvider = saveTaskUseCaseProvider;
    this.taskRepositoryProvider = taskRepositoryProvider;
  }

  @Override
  public FetchAndStoreTaskUseCase get() {
    // Lookups follow the argument list: service, then save use case, then repository. Nothing is
    // reused between calls.
    return newInstance(taskServiceProvider.get(), saveTaskUseCaseProvider.get(), taskRepositoryProvider.get());
  }

  public static FetchAndStoreTaskUseCase_Factory create(Provider<TaskService> taskServiceProvider,
      Provider<SaveTaskUseCase> saveTaskUseCaseProvider,
      Provider<TaskRepository> taskRepositoryProvider) {
    return new FetchAndStoreTaskUseCase_Factory(taskServiceProvider, saveTaskUseCaseProvider, taskRepositoryProvider);
  }

  /**
   * Takes the three values directly and forwards them unchanged to the constructor.
   */
  public static FetchAndStoreTaskUseCase newInstance(TaskService taskService,
      SaveTaskUseCase saveTaskUseCase, TaskRepository taskRepository) {
    return new FetchAndStoreTaskUseCase(taskService, saveTaskUseCase, taskRepository);
  }
}
