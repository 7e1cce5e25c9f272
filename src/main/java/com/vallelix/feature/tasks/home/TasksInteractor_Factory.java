/*
 * Builds TasksInteractor objects from twenty dependencies, mostly task use cases and repositories
 * plus a coroutine dispatcher. The constructor, or create, stores one Provider per dependency.
 * Each get() call then asks every provider once, in a fixed order, and passes the results to
 * newInstance, which calls the TasksInteractor constructor with the same twenty arguments in the
 * same order. Because Dagger's Factory extends Provider, this object can itself serve as the
 * Provider<TasksInteractor> that TasksViewModel_Factory takes. Likewise, the
 * TasksTabCountRepository it needs can come from TasksTabCountRepository_Factory.
 */
package com.vallelix.feature.tasks.home;

import com.vallelix.feature.tasks.compose.ComposeTaskRepository;
import com.vallelix.feature.tasks.data.TaskRepository;
import com.vallelix.feature.tasks.usecase.CalculateTasksDueDateFilterUseCase;
import com.vallelix.feature.tasks.usecase.DeleteTaskUseCase;
import com.vallelix.feature.tasks.usecase.FetchAndStoreTaskUseCase;
import com.vallelix.feature.tasks.usecase.FetchAndStoreTasksUseCase;
import com.vallelix.feature.tasks.usecase.LoadTasksTabCountUseCase;
import com.vallelix.feature.tasks.usecase.ObserveTaskSortAndFilterUseCase;
import com.vallelix.feature.tasks.usecase.UndoDeleteTaskUseCase;
import com.vallelix.feature.tasks.usecase.UpdateTaskStatusUseCase;
import com.vallelix.storage.repository.UserRepository;
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo;
import com.vallelix.storage.repository.message.MessageTranslationRepository;
import com.vallelix.storage.repository.network.NetworkRepositoryCo;
import com.vallelix.usecase.GetFeedbackFormUrlUseCase;
import com.vallelix.usecase.ListenForTaskUpdatesUseCase;
import com.vallelix.util.SharedStorageUtils;
import com.vallelix.viewmodel.delegates.messageactions.MessageActionsInteractorDelegate;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Holds no state besides the providers, so one factory may be shared and called many times; every
 * get() returns a new interactor.
 */
public final class TasksInteractor_Factory implements Factory<TasksInteractor> {
  /**
   * Each field keeps a Provider rather than a value, so nothing is resolved until get() runs.
   */
  private final Provider<FetchAndStoreTasksUseCase> fetchAndStoreTasksUseCaseProvider;

  private final Provider<FetchAndStoreTaskUseCase> fetchAndStoreTaskUseCaseProvider;

  private final Provider<TaskRepository> tasksRepositoryProvider;

  private final Provider<ListenForTaskUpdatesUseCase> listenForTaskUpdatesUseCaseProvider;

  private final Provider<SharedStorageUtils> storageUtilsProvider;

  private final Provider<UpdateTaskStatusUseCase> updateTaskStatusUseCaseProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<GetFeedbackFormUrlUseCase> getFeedbackFormUrlUseCaseProvider;

  private final Provider<FeatureToggleRepositoryCo> featureToggleRepositoryProvider;

  private final Provider<DeleteTaskUseCase> deleteTaskUseCaseProvider;

  private final Provider<ObserveTaskSortAndFilterUseCase> observeTaskSortAndFilterUseCaseProvider;

  private final Provider<UndoDeleteTaskUseCase> undoDeleteTaskUseCaseProvider;

  private final Provider<MessageTranslationRepository> messageTranslationRepositoryProvider;

  private final Provider<MessageActionsInteractorDelegate> messageActionsInteractorDelegateProvider;

  private final Provider<NetworkRepositoryCo> networkRepositoryProvider;

  private final Provider<CalculateTasksDueDateFilterUseCase> calculateTasksDueDateFilterUseCaseProvider;

  /**
   * TasksTabCountRepository is declared in this package; TasksTabCountRepository_Factory is one
   * Provider that can fill this slot.
   */
  private final Provider<TasksTabCountRepository> tasksTabCountRepositoryProvider;

  private final Provider<LoadTasksTabCountUseCase> loadTasksTabCountUseCaseProvider;

  private final Provider<ComposeTaskRepository> composeTaskRepositoryProvider;

  /**
   * Supplies the CoroutineDispatcher passed unchanged as the interactor's last constructor
   * argument.
   */
  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  /**
   * Parameter order here must match create, newInstance and the TasksInteractor constructor.
   * Inserting a dependency means adding it in the same position in all four places, plus a field
   * and an assignment. Otherwise a provider ends up wired to the wrong constructor slot, or the
   * code stops compiling.
   */
  public TasksInteractor_Factory(
      Provider<FetchAndStoreTasksUseCase> fetchAndStoreTasksUseCaseProvider,
      Provider<FetchAndStoreTaskUseCase> fetchAndStoreTaskUseCaseProvider,
      Provider<TaskRepository> tasksRepositoryProvider,
      Provider<ListenForTaskUpdatesUseCase> listenForTaskUpdatesUseCaseProvider,
      Provider<SharedStorageUtils> storageUtilsProvider,
      Provider<UpdateTaskStatusUseCase> updateTaskStatusUseCaseProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<GetFeedbackFormUrlUseCase> getFeedbackFormUrlUseCaseProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryProvider,
      Provider<DeleteTaskUseCase> deleteTaskUseCaseProvider,
      Provider<ObserveTaskSortAndFilterUseCase> observeTaskSortAndFilterUseCaseProvider,
      Provider<UndoDeleteTaskUseCase> undoDeleteTaskUseCaseProvider,
      Provider<MessageTranslationRepository> messageTranslationRepositoryProvider,
      Provider<MessageActionsInteractorDelegate> messageActionsInteractorDelegateProvider,
      Provider<NetworkRepositoryCo> networkRepositoryProvider,
      Provider<CalculateTasksDueDateFilterUseCase> calculateTasksDueDateFilterUseCaseProvider,
      Provider<TasksTabCountRepository> tasksTabCountRepositoryProvider,
      Provider<LoadTasksTabCountUseCase> loadTasksTabCountUseCaseProvider,
      Provider<ComposeTaskRepository> composeTaskRepositoryProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.fetchAndStoreTasksUseCaseProvider = fetchAndStoreTasksUseCaseProvider;
    this.fetchAndStoreTaskUseCaseProvider = fetchAndStoreTaskUseCaseProvider;
    this.tasksRepositoryProvider = tasksRepositoryProvider;
    this.listenForTaskUpdatesUseCaseProvider = listenForTaskUpdatesUseCaseProvider;
    this.storageUtilsProvider = storageUtilsProvider;
    this.updateTaskStatusUseCaseProvider = updateTaskStatusUseCaseProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.getFeedbackFormUrlUseCaseProvider = getFeedbackFormUrlUseCaseProvider;
    this.featureToggleRepositoryProvider = featureToggleRepositoryProvider;
    this.deleteTaskUseCaseProvider = deleteTaskUseCaseProvider;
    this.observeTaskSortAndFilterUseCaseProvider = observeTaskSortAndFilterUseCaseProvider;
    this.undoDeleteTaskUseCaseProvider = undoDeleteTaskUseCaseProvider;
    this.messageTranslationRepositoryProvider = messageTranslationRepositoryProvider;
    this.messageActionsInteractorDelegateProvider = messageActionsInteractorDelegateProvider;
    this.networkRepositoryProvider = networkRepositoryProvider;
    this.calculateTasksDueDateFilterUseCaseProvider = calculateTasksDueDateFilterUseCaseProvider;
    this.tasksTabCountRepositoryProvider = tasksTabCountRepositoryProvider;
    this.loadTasksTabCountUseCaseProvider = loadTasksTabCountUseCaseProvider;
    this.composeTaskRepositoryProvider = composeTaskRepositoryProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  /**
   * Whether two get() calls share a dependency object depends on how each provider is bound, not
   * on this class. For example, two calls make two separate interactors and forty provider lookups
   * in total, and an unscoped TaskRepository binding would give each interactor its own
   * repository.
   */
  @Override
  public TasksInteractor get() {
    // The arguments are evaluated left to right, so the fetch-and-store providers are asked first
    // and the io dispatcher last. A provider that throws stops the call before any later provider
    // is asked and before an interactor is built.
    return newInstance(fetchAndStoreTasksUseCaseProvider.get(), fetchAndStoreTaskUseCaseProvider.get(), tasksRepositoryProvider.get(), listenForTaskUpdatesUseCaseProvider.get(), storageUtilsProvider.get(), updateTaskStatusUseCaseProvider.get(), userRepositoryProvider.get(), getFeedbackFormUrlUseCaseProvider.get(), featureToggleRepositoryProvider.get(), deleteTaskUseCaseProvider.get(), observeTaskSortAndFilterUseCaseProvider.get(), undoDeleteTaskUseCaseProvider.get(), messageTranslationRepositoryProvider.get(), messageActionsInteractorDelegateProvider.get(), networkRepositoryProvider.get(), calculateTasksDueDateFilterUseCaseProvider.get(), tasksTabCountRepositoryProvider.get(), loadTasksTabCountUseCaseProvider.get(), composeTaskRepositoryProvider.get(), ioDispatcherProvider.get());
  }

  /**
   * Static counterpart of the constructor; it does nothing beyond forwarding the twenty providers
   * in the same order.
   */
  public static TasksInteractor_Factory create(
      Provider<FetchAndStoreTasksUseCase> fetchAndStoreTasksUseCaseProvider,
      Provider<FetchAndStoreTaskUseCase> fetchAndStoreTaskUseCaseProvider,
      Provider<TaskRepository> tasksRepositoryProvider,
      Provider<ListenForTaskUpdatesUseCase> listenForTaskUpdatesUseCaseProvider,
      Provider<SharedStorageUtils> storageUtilsProvider,
      Provider<UpdateTaskStatusUseCase> updateTaskStatusUseCaseProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<GetFeedbackFormUrlUseCase> getFeedbackFormUrlUseCaseProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryProvider,
      Provider<DeleteTaskUseCase> deleteTaskUseCaseProvider,
      Provider<ObserveTaskSortAndFilterUseCase> observeTaskSortAndFilterUseCaseProvider,
      Provider<UndoDeleteTaskUseCase> undoDeleteTaskUseCaseProvider,
      Provider<MessageTranslationRepository> messageTranslationRepositoryProvider,
      Provider<MessageActionsInteractorDelegate> messageActionsInteractorDelegateProvider,
      Provider<NetworkRepositoryCo> networkRepositoryProvider,
      Provider<CalculateTasksDueDateFilterUseCase> calculateTasksDueDateFilterUseCaseProvider,
      Provider<TasksTabCountRepository> tasksTabCountRepositoryProvider,
      Provider<LoadTasksTabCountUseCase> loadTasksTabCountUseCaseProvider,
      Provider<ComposeTaskRepository> composeTaskRepositoryProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new TasksInteractor_Factory(fetchAndStoreTasksUseCaseProvider, fetchAndStoreTaskUseCaseProvider, tasksRepositoryProvider, listenForTaskUpdatesUseCaseProvider, storageUtilsProvider, updateTaskStatusUseCaseProvider, userRepositoryProvider, getFeedbackFormUrlUseCaseProvider, featureToggleRepositoryProvider, deleteTaskUseCaseProvider, observeTaskSortAndFilterUseCaseProvider, undoDeleteTaskUseCaseProvider, messageTranslationRepositoryProvider, messageActionsInteractorDelegateProvider, networkRepositoryProvider, calculateTasksDueDateFilterUseCaseProvider, tasksTabCountRepositoryProvider, loadTasksTabCountUseCaseProvider, composeTaskRepositoryProvider, ioDispatcherProvider);
  }

  /**
   * Lets a caller that already holds all twenty objects build an interactor without any providers.
   * The arguments are forwarded as given, with no checks here, so a null passes straight into the
   * constructor.
   */
  public static TasksInteractor newInstance(FetchAndStoreTasksUseCase fetchAndStoreTasksUseCase,
      FetchAndStoreTaskUseCase fetchAndStoreTaskUseCase, TaskRepository tasksRepository,
      ListenForTaskUpdatesUseCase listenForTaskUpdatesUseCase, SharedStorageUtils storageUtils,
      UpdateTaskStatusUseCase updateTaskStatusUseCase, UserRepository userRepository,
      GetFeedbackFormUrlUseCase getFeedbackFormUrlUseCase,
      FeatureToggleRepositoryCo featureToggleRepository, DeleteTaskUseCase deleteTaskUseCase,
      ObserveTaskSortAndFilterUseCase observeTaskSortAndFilterUseCase,
      UndoDeleteTaskUseCase undoDeleteTaskUseCase,
      MessageTranslationRepository messageTranslationRepository,
      MessageActionsInteractorDelegate messageActionsInteractorDelegate,
      NetworkRepositoryCo networkRepository,
      CalculateTasksDueDateFilterUseCase calculateTasksDueDateFilterUseCase,
      TasksTabCountRepository tasksTabCountRepository,
      LoadTasksTabCountUseCase loadTasksTabCountUseCase, ComposeTaskRepository composeTaskRepository,
      CoroutineDispatcher ioDispatcher) {
    // The argument order must follow the TasksInteractor constructor exactly, because the values
    // are matched by position.
    return new TasksInteractor(fetchAndStoreTasksUseCase, fetchAndStoreTaskUseCase, tasksRepository, listenForTaskUpdatesUseCase, storageUtils, updateTaskStatusUseCase, userRepository, getFeedbackFormUrlUseCase, featureToggleRepository, deleteTaskUseCase, observeTaskSortAndFilterUseCase, undoDeleteTaskUseCase, messageTranslationRepository, messageActionsInteractorDelegate, networkRepository, calculateTasksDueDateFilterUseCase, tasksTabCountRepository, loadTasksTabCountUseCase, composeTaskRepository, ioDispatcher);
  }
}
