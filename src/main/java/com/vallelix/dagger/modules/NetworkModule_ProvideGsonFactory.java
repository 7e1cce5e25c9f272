/*
 * Supplies a Gson to the object graph by taking each of the seven type adapters from its provider
 * and passing them to NetworkModule.provideGson. The constructor and create only store the module
 * and providers, so no adapter is obtained until get runs. Each get call asks every provider again
 * and builds a new Gson. The static provideGson builds the same Gson from adapters the caller
 * already holds.
 */
package com.vallelix.dagger.modules;

import com.google.gson.Gson;
import com.vallelix.api.typeadapter.ErrorCodeTypeAdapter;
import com.vallelix.api.typeadapter.InstantTypeAdapter;
import com.vallelix.api.typeadapter.JavaNetURITypeAdapter;
import com.vallelix.api.typeadapter.LocalTimeTypeAdapter;
import com.vallelix.api.typeadapter.TimeWindowTypeAdapter;
import com.vallelix.api.typeadapter.UriTypeAdapter;
import com.vallelix.api.typeadapter.ZonedDateTimeTypeAdapter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetworkModule_ProvideGsonFactory implements Factory<Gson> {
  /**
   * Module whose instance method provideGson does the actual building.
   */
  private final NetworkModule module;

  private final Provider<ErrorCodeTypeAdapter> errorCodeTypeAdapterProvider;

  private final Provider<ZonedDateTimeTypeAdapter> zonedDateTimeTypeAdapterProvider;

  private final Provider<TimeWindowTypeAdapter> timeWindowTypeAdapterProvider;

  private final Provider<LocalTimeTypeAdapter> localTimeTypeAdapterProvider;

  private final Provider<UriTypeAdapter> uriTypeAdapterProvider;

  private final Provider<JavaNetURITypeAdapter> javaNetURITypeAdapterProvider;

  private final Provider<InstantTypeAdapter> instantTypeAdapterProvider;

  public NetworkModule_ProvideGsonFactory(NetworkModule module,
      Provider<ErrorCodeTypeAdapter> errorCodeTypeAdapterProvider,
      Provider<ZonedDateTimeTypeAdapter> zonedDateTimeTypeAdapterProvider,
      Provider<TimeWindowTypeAdapter> timeWindowTypeAdapterProvider,
      Provider<LocalTimeTypeAdapter> localTimeTypeAdapterProvider,
      Provider<UriTypeAdapter> uriTypeAdapterProvider,
      Provider<JavaNetURITypeAdapter> javaNetURITypeAdapterProvider,
      Provider<InstantTypeAdapter> instantTypeAdapterProvider) {
    this.module = module;
    this.errorCodeTypeAdapterProvider = errorCodeTypeAdapterProvider;
    this.zonedDateTimeTypeAdapterProvider = zonedDateTimeTypeAdapterProvider;
    this.timeWindowTypeAdapterProvider = timeWindowTypeAdapterProvider;
    this.localTimeTypeAdapterProvider = localTimeTypeAdapterProvider;
    this.uriTypeAdapterProvider = uriTypeAdapterProvider;
    this.javaNetURITypeAdapterProvider = javaNetURITypeAdapterProvider;
    this.instantTypeAdapterProvider = instantTypeAdapterProvider;
  }

  @Override
  public Gson get() {
    // Providers are asked in parameter order, so if one throws, the ones after it are never asked.
    return provideGson(module, errorCodeTypeAdapterProvider.get(), zonedDateTimeTypeAdapterProvider.get(), timeWindowTypeAdapterProvider.get(), localTimeTypeAdapterProvider.get(), uriTypeAdapterProvider.get(), javaNetURITypeAdapterProvider.get(), instantTypeAdapterProvider.get());
  }

  /**
   * Equivalent to the constructor, and nothing is resolved until get.
   */
  public static NetworkModule_ProvideGsonFactory create(NetworkModule module,
      Provider<ErrorCodeTypeAdapter> errorCodeTypeAdapterProvider,
      Provider<ZonedDateTimeTypeAdapter> zonedDateTimeTypeAdapterProvider,
      Provider<TimeWindowTypeAdapter> timeWindowTypeAdapterProvider,
      Provider<LocalTimeTypeAdapter> localTimeTypeAdapterProvider,
      Provider<UriTypeAdapter> uriTypeAdapterProvider,
      Provider<JavaNetURITypeAdapter> javaNetURITypeAdapterProvider,
      Provider<InstantTypeAdapter> instantTypeAdapterProvider) {
    return new NetworkModule_ProvideGsonFactory(module, errorCodeTypeAdapterProvider, zonedDateTimeTypeAdapterProvider, timeWindowTypeAdapterProvider, localTimeTypeAdapterProvider, uriTypeAdapterProvider, javaNetURITypeAdapterProvider, instantTypeAdapterProvider);
  }

  public static Gson provideGson(NetworkModule instance,
      ErrorCodeTypeAdapter errorCodeTypeAdapter,
      ZonedDateTimeTypeAdapter zonedDateTimeTypeAdapter,
      TimeWindowTypeAdapter timeWindowTypeAdapter, LocalTimeTypeAdapter localTimeTypeAdapter,
      UriTypeAdapter uriTypeAdapter, JavaNetURITypeAdapter javaNetURITypeAdapter,
      InstantTypeAdapter instantTypeAdapter) {
    // checkNotNullFromProvides throws NullPointerException if the module method returns null,
    // because a @Provides method without @Nullable may not yield null.
    return Preconditions.checkNotNullFromProvides(instance.provideGson(errorCodeTypeAdapter, zonedDateTimeTypeAdapter, timeWindowTypeAdapter, localTimeTypeAdapter, uriTypeAdapter, javaNetURITypeAdapter, instantTypeAdapter));
  }
}
