/*
 * Supplies MediaSettingsActivity with its SharedStorageUtils field through Dagger member
 * injection. injectMembers takes one value from the provider and hands it to the static
 * injectSharedStorageUtils, which assigns the field directly. For that reason the field cannot be
 * private, and it stays unset until injection runs.
 */
package com.vallelix.feature.settings.media;

import com.vallelix.util.SharedStorageUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MediaSettingsActivity_MembersInjector implements MembersInjector<MediaSettingsActivity> {
  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  public MediaSettingsActivity_MembersInjector(
      Provider<SharedStorageUtils> sharedStorageUtilsProvider) {
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
  }

  public static MembersInjector<MediaSettingsActivity> create(
      Provider<SharedStorageUtils> sharedStorageUtilsProvider) {
    return new MediaSettingsActivity_MembersInjector(sharedStorageUtilsProvider);
  }

  @Override
  public void injectMembers(MediaSettingsActivity instance) {
    injectSharedStorageUtils(instance, sharedStorageUtilsProvider.get());
  }

  public static void injectSharedStorageUtils(MediaSettingsActivity instance,
      SharedStorageUtils sharedStorageUtils) {
    instance.sharedStorageUtils = sharedStorageUtils;
  }
}
