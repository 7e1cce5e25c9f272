/*
 * Builds TasksTabCountRepository objects from a single DBUpdateTrigger. get() asks the stored
 * provider for a trigger and passes it to newInstance, which calls the repository constructor, so
 * each call yields a new repository.
 */
package com.vallelix.feature.tasks.home;

import com.vallelix.storage.repository.DBUpdateTrigger;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TasksTabCountRepository_Factory implements Factory<TasksTabCountRepository> {
  private final Provider<DBUpdateTrigger> dbUpdateTriggerProvider;

  public TasksTabCountRepository_Factory(Provider<DBUpdateTrigger> dbUpdateTriggerProvider) {
    this.dbUpdateTriggerProvider = dbUpdateTriggerProvider;
  }

  @Override
  public TasksTabCountRepository get() {
    return newInstance(dbUpdateTriggerProvider.get());
  }

  public static TasksTabCountRepository_Factory create(
      Provider<DBUpdateTrigger> dbUpdateTriggerProvider) {
    return new TasksTabCountRepository_Factory(dbUpdateTriggerProvider);
  }

  /**
   * Usable directly with a trigger already in hand; the trigger is passed through unchanged.
   */
  public static TasksTabCountRepository newInstance(DBUpdateTrigger dbUpdateTrigger) {
    return new TasksTabCountRepository(dbUpdateTrigger);
  }
}
