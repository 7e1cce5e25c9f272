/*
 * Writes seven dependencies into the fields of an UpdateDetailActivity that already exists, rather
 * than constructing it. The injector stores one provider per field when it is built. injectMembers
 * asks each provider for a value and hands it to a matching static inject method, which assigns
 * that field. The static inject methods can also be called one at a time to set a single field
 * without a provider. The activity must not read these fields before injectMembers has run,
 * because until then they keep whatever value they had before.
 */
package com.vallelix.ui.activities;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo;
import com.vallelix.usecase.StringProvider;
import com.vallelix.usecase.kvi.AnalyticsWrapper;
import com.vallelix.util.DateUtil;
import com.vallelix.util.SharedStorageUtils;

import dagger.MembersInjector;

import io.noties.markwon.Markwon;

import javax.inject.Provider;

public final class UpdateDetailActivity_MembersInjector implements
    MembersInjector<UpdateDetailActivity> {
  /**
   * Each provider is asked for a value on every injectMembers call, not when the injector is
   * built.
   */
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  /**
   * The field's type is Provider of StringProvider. Its get() result is the StringProvider written
   * into the activity.
   */
  private final Provider<StringProvider> stringProvider;

  private final Provider<DateUtil> dateUtilProvider;

  private final Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider;

  private final Provider<AnalyticsWrapper> analyticsProvider;

  private final Provider<Markwon> markwonProvider;

  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  public UpdateDetailActivity_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<StringProvider> stringProvider, Provider<DateUtil> dateUtilProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider,
      Provider<AnalyticsWrapper> analyticsProvider, Provider<Markwon> markwonProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.stringProvider = stringProvider;
    this.dateUtilProvider = dateUtilProvider;
    this.featureToggleRepositoryCoProvider = featureToggleRepositoryCoProvider;
    this.analyticsProvider = analyticsProvider;
    this.markwonProvider = markwonProvider;
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
  }

  /**
   * The return type is the MembersInjector interface, so callers depend only on injectMembers and
   * not on this class.
   */
  public static MembersInjector<UpdateDetailActivity> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<StringProvider> stringProvider, Provider<DateUtil> dateUtilProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider,
      Provider<AnalyticsWrapper> analyticsProvider, Provider<Markwon> markwonProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider) {
    return new UpdateDetailActivity_MembersInjector(viewModelFactoryProvider, stringProvider, dateUtilProvider, featureToggleRepositoryCoProvider, analyticsProvider, markwonProvider, sharedStorageUtilsProvider);
  }

  @Override
  public void injectMembers(UpdateDetailActivity instance) {
    // The fields are set in this fixed order, each from a fresh provider call. Calling
    // injectMembers twice replaces all seven fields. If instance is null,
    // viewModelFactoryProvider.get() still runs first, and then the first field write throws a
    // NullPointerException.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
    injectStringProvider(instance, stringProvider.get());
    injectDateUtil(instance, dateUtilProvider.get());
    injectFeatureToggleRepositoryCo(instance, featureToggleRepositoryCoProvider.get());
    injectAnalytics(instance, analyticsProvider.get());
    injectMarkwon(instance, markwonProvider.get());
    injectSharedStorageUtils(instance, sharedStorageUtilsProvider.get());
  }

  /**
   * Each inject method assigns one field directly, so that field must be visible from this
   * package. Passing null simply stores null.
   */
  public static void injectViewModelFactory(UpdateDetailActivity instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }

  public static void injectStringProvider(UpdateDetailActivity instance,
      StringProvider stringProvider) {
    instance.stringProvider = stringProvider;
  }

  /**
   * This overwrites any value dateUtil already had. No earlier value is checked or kept.
   */
  public static void injectDateUtil(UpdateDetailActivity instance, DateUtil dateUtil) {
    instance.dateUtil = dateUtil;
  }

  public static void injectFeatureToggleRepositoryCo(UpdateDetailActivity instance,
      FeatureToggleRepositoryCo featureToggleRepositoryCo) {
    instance.featureToggleRepositoryCo = featureToggleRepositoryCo;
  }

  public static void injectAnalytics(UpdateDetailActivity instance, AnalyticsWrapper analytics) {
    instance.analytics = analytics;
  }

  /**
   * markwon is set near the end of injectMembers, after analytics. The order matters only if a
   * provider's get() itself reads the activity.
   */
  public static void injectMarkwon(UpdateDetailActivity instance, Markwon markwon) {
    instance.markwon = markwon;
  }

  public static void injectSharedStorageUtils(UpdateDetailActivity instance,
      SharedStorageUtils sharedStorageUtils) {
    // sharedStorageUtils is the last field written. Once this returns, all seven fields are set.
    instance.sharedStorageUtils = sharedStorageUtils;
  }
}
