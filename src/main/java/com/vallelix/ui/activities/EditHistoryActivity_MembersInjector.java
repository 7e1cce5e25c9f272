/*
 * Fills the three injected fields of an EditHistoryActivity for Dagger. The constructor, or
 * create(), keeps one provider per dependency, and injectMembers asks each provider for a value
 * and assigns it through the matching static helper. The helpers write the fields directly, so
 * those fields cannot be private in EditHistoryActivity. Injection has to run before the activity
 * first reads any of them.
 */
package com.vallelix.ui.activities;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.util.SharedStorageUtils;

import dagger.MembersInjector;

import io.noties.markwon.Markwon;

import javax.inject.Provider;

public final class EditHistoryActivity_MembersInjector implements MembersInjector<EditHistoryActivity> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  private final Provider<Markwon> markwonProvider;

  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  public EditHistoryActivity_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider, Provider<Markwon> markwonProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.markwonProvider = markwonProvider;
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
  }

  public static MembersInjector<EditHistoryActivity> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider, Provider<Markwon> markwonProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider) {
    return new EditHistoryActivity_MembersInjector(viewModelFactoryProvider, markwonProvider, sharedStorageUtilsProvider);
  }

  @Override
  public void injectMembers(EditHistoryActivity instance) {
    // Each provider is asked once per call, in the order factory, Markwon, storage utilities, so
    // the scope behind each provider decides whether instances are shared across activities.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
    injectMarkwon(instance, markwonProvider.get());
    injectSharedStorageUtils(instance, sharedStorageUtilsProvider.get());
  }

  /**
   * Static, so a single field can be set without building an injector instance.
   */
  public static void injectViewModelFactory(EditHistoryActivity instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }

  public static void injectMarkwon(EditHistoryActivity instance, Markwon markwon) {
    instance.markwon = markwon;
  }

  public static void injectSharedStorageUtils(EditHistoryActivity instance,
      SharedStorageUtils sharedStorageUtils) {
    instance.sharedStorageUtils = sharedStorageUtils;
  }
}
