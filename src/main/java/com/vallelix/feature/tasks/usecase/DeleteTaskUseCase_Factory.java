/*
 * Creates DeleteTaskUseCase from four providers: the task web service, the task repository, a use
 * case that reads locally associated tasks, and the tab count repository. Every get call resolves
 * all four and builds a new use case through newInstance.
 */
package com.vallelix.feature.tasks.usecase;

import com.vallelix.api.webservice.TaskService;
import com.vallelix.feature.tasks.data.TaskRepository;
import com.vallelix.feature.tasks.home.TasksTabCountRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeleteTaskUseCase_Factory implements Factory<DeleteTaskUseCase> {
  private final Provider<TaskService> taskServiceProvider;

  private final Provider<TaskRepository> taskRepositoryProvider;

  /**
   * Supplies another use case rather than a repository, so building this use case also depends on
   * that second use case's wiring.
   */
  private final Provider<GetLocalAssociatedTasksUseCase> getLocalAssociatedTasksUseCaseProvider;

  private final Provider<TasksTabCountRepository> tasksTabCountRepositoryProvider;

  public DeleteTaskUseCase_Factory(Provider<TaskService> taskServiceProvider,
      Provider<TaskRepository> taskRepositoryProvider,
      Provider<GetLocalAssociatedTasksUseCase> getLocalAssociatedTasksUseCaseProvider,
      Provider<TasksTabCountRepository> tasksTabCountRepositoryProvider) {
    this.taskServiceProvider = taskServiceProvider;
    this.taskRepositoryProvider = taskRepositoryProvider;
    this.getLocalAssociatedTasksUseCaseProvider = getLocalAssociatedTasksUseCaseProvider;
    this.tasksTabCountRepositoryProvider = tasksTabCountRepositoryProvider;
  }

  @Override
  public DeleteTaskUseCase get() {
    // Four provider lookups per call, taken left to right. None of the returned values is checked
    // for null.
    return newInstance(taskServiceProvider.get(), taskRepositoryProvider.get(), getLocalAssociatedTasksUseCaseProvider.get(), tasksTabCountRepositoryProvider.get());
  }

  public static DeleteTaskUseCase_Factory create(Provider<TaskService> taskServiceProvider,
      Provider<TaskRepository> taskRepositoryProvider,
      Provider<GetLocalAssociatedTasksUseCase> getLocalAssociatedTasksUseCaseProvider,
      Provider<TasksTabCountRepository> tasksTabCountRepositoryProvider) {
    return new DeleteTaskUseCase_Factory(taskServiceProvider, taskRepositoryProvider, getLocalAssociatedTasksUseCaseProvider, tasksTabCountRepositoryProvider);
  }

  /**
   * Builds the use case straight from ready values, skipping the providers.
   */
  public static DeleteTaskUseCase newInstance(TaskService taskService, TaskRepository taskRepository,
      GetLocalAssociatedTasksUseCase getLocalAssociatedTasksUseCase,
      TasksTabCountRepository tasksTabCountRepository) {
    return new DeleteTaskUseCase(taskService, taskRepository, getLocalAssociatedTasksUseCase, tasksTabCountRepository);
  }
}
