/*
 * Fills the five injected fields of an EventDetailActivity: a ViewModelProvider.Factory, a
 * StringProvider, an AnalyticsWrapper, a Markwon instance and a FeatureToggleRepositoryCo. The
 * Providers passed to create or the constructor are kept in final fields. injectMembers resolves
 * each one and hands the value to a static setter that writes the activity field. The setters can
 * also be called directly with values already in hand.
 */
package com.vallelix.feature.event.detail;

import androidx.lifecycle.ViewModelProvider;

import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo;
import com.vallelix.usecase.StringProvider;
import com.vallelix.usecase.kvi.AnalyticsWrapper;

import dagger.MembersInjector;

import io.noties.markwon.Markwon;

import javax.inject.Provider;

public final class EventDetailActivity_MembersInjector implements MembersInjector<EventDetailActivity> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  /**
   * Named stringProvider but typed Provider<StringProvider>. injectMembers calls get() on it to
   * obtain the StringProvider value.
   */
  private final Provider<StringProvider> stringProvider;

  private final Provider<AnalyticsWrapper> analyticsProvider;

  private final Provider<Markwon> markwonProvider;

  private final Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider;

  public EventDetailActivity_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<StringProvider> stringProvider, Provider<AnalyticsWrapper> analyticsProvider,
      Provider<Markwon> markwonProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.stringProvider = stringProvider;
    this.analyticsProvider = analyticsProvider;
    this.markwonProvider = markwonProvider;
    this.featureToggleRepositoryCoProvider = featureToggleRepositoryCoProvider;
  }

  /**
   * Static counterpart of the constructor that forwards the five Providers in the same order.
   */
  public static MembersInjector<EventDetailActivity> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<StringProvider> stringProvider, Provider<AnalyticsWrapper> analyticsProvider,
      Provider<Markwon> markwonProvider,
      Provider<FeatureToggleRepositoryCo> featureToggleRepositoryCoProvider) {
    return new EventDetailActivity_MembersInjector(viewModelFactoryProvider, stringProvider, analyticsProvider, markwonProvider, featureToggleRepositoryCoProvider);
  }

  @Override
  public void injectMembers(EventDetailActivity instance) {
    // Resolves and assigns in the order factory, strings, analytics, Markwon, toggles. A throwing
    // Provider stops the sequence and leaves the earlier fields assigned. Calling injectMembers
    // again replaces every field with freshly resolved values.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
    injectStringProvider(instance, stringProvider.get());
    injectAnalytics(instance, analyticsProvider.get());
    injectMarkwon(instance, markwonProvider.get());
    injectFeatureToggleRepositoryCo(instance, featureToggleRepositoryCoProvider.get());
  }

  public static void injectViewModelFactory(EventDetailActivity instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }

  public static void injectStringProvider(EventDetailActivity instance,
      StringProvider stringProvider) {
    instance.stringProvider = stringProvider;
  }

  /**
   * Writes the activity's analytics field by direct assignment, so that field cannot be private
   * and must be visible from this package.
   */
  public static void injectAnalytics(EventDetailActivity instance, AnalyticsWrapper analytics) {
    instance.analytics = analytics;
  }

  public static void injectMarkwon(EventDetailActivity instance, Markwon markwon) {
    instance.markwon = markwon;
  }

  public static void injectFeatureToggleRepositoryCo(EventDetailActivity instance,
      FeatureToggleRepositoryCo featureToggleRepositoryCo) {
    instance.featureToggleRepositoryCo = featureToggleRepositoryCo;
  }
}
