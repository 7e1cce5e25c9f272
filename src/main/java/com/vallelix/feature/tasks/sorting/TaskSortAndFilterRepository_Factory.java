/*
 * Builds TaskSortAndFilterRepository objects from three providers: a database handler, an update
 * trigger and a coroutine dispatcher. Each get call resolves all three and constructs a new
 * repository through newInstance.
 */
package com.vallelix.feature.tasks.sorting;

import com.vallelix.storage.IDBHandler;
import com.vallelix.storage.repository.DBUpdateTrigger;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class TaskSortAndFilterRepository_Factory implements Factory<TaskSortAndFilterRepository> {
  private final Provider<IDBHandler> dbHandlerProvider;

  private final Provider<DBUpdateTrigger> dbUpdateTriggerProvider;

  /**
   * The dispatcher handed to the repository. Which CoroutineDispatcher binding fills it is settled
   * where this factory is created, not here.
   */
  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public TaskSortAndFilterRepository_Factory(Provider<IDBHandler> dbHandlerProvider,
      Provider<DBUpdateTrigger> dbUpdateTriggerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.dbHandlerProvider = dbHandlerProvider;
    this.dbUpdateTriggerProvider = dbUpdateTriggerProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public TaskSortAndFilterRepository get() {
    // Providers are asked in argument order. No result is cached, so two get calls give two
    // separate repositories.
    return newInstance(dbHandlerProvider.get(), dbUpdateTriggerProvider.get(), ioDispatcherProvider.get());
  }

  public static TaskSortAndFilterRepository_Factory create(
      Provider<IDBHandler> dbHandlerProvider, Provider<DBUpdateTrigger> dbUpdateTriggerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new TaskSortAndFilterRepository_Factory(dbHandlerProvider, dbUpdateTriggerProvider, ioDispatcherProvider);
  }

  public static TaskSortAndFilterRepository newInstance(IDBHandler dbHandler,
      DBUpdateTrigger dbUpdateTrigger, CoroutineDispatcher ioDispatcher) {
    return new TaskSortAndFilterRepository(dbHandler, dbUpdateTrigger, ioDispatcher);
  }
}
