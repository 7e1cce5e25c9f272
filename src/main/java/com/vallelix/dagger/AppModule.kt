/*
 * Supplies the app-wide bindings the feature modules build on. Context resolves to the Application
 * passed to AppComponent's factory, and every provider here that takes a Context gets that one.
 * The Scheduler and the two CoroutineDispatcher bindings are told apart only by qualifier, so an
 * injection point must carry @IoScheduler, @IoDispatcher or @MainDispatcher to receive one.
 */
package com.vallelix.dagger

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.vallelix.Environment
import com.vallelix.storage.DBHandler
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleRepository
import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleRepositoryCo
import com.vallelix.util.BuildConfigWrapper
import com.vallelix.util.KeyStoreUtil
import com.vallelix.util.Logger
import dagger.Module
import io.noties.markwon.Markwon
import dagger.Provides
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.time.Clock
import javax.inject.Singleton

/** App-wide objects: the context, preferences, key store, schedulers and dispatchers. */
@Module
class AppModule {

    /**
     * Unscoped, but it returns the one Application instance every time, so a scope would change
     * nothing.
     */
    @Provides
    fun provideContext(application: Application): Context = application

    /** The same file NetworkModule.getEnvironment reads outside the graph. */
    @Provides
    @Singleton
    fun provideSharedPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("VallelixSharedPreferences", Context.MODE_PRIVATE)

    @Provides
    @Singleton
    fun provideKeyStoreUtil(context: Context, preferences: SharedPreferences) = KeyStoreUtil(context, preferences)

    @Provides
    @Singleton
    fun provideDBHandler(handler: DBHandler): IDBHandler = handler

    @Provides
    @Singleton
    fun provideLocalFeatureToggleRepository(
        context: Context,
        gson: Gson,
        environment: Environment,
        @IoScheduler scheduler: Scheduler
    ) = LocalFeatureToggleRepository(context, gson, environment, scheduler)

    @Provides
    @Singleton
    fun provideFeatureToggleRepositoryCo(
        context: Context,
        gson: Gson,
        localFeatureToggleRepository: LocalFeatureToggleRepositoryCo,
        logger: Logger
    ) = FeatureToggleRepositoryCo(context, gson, localFeatureToggleRepository, logger)


    /** Markdown rendering for the markdown editor. */
    @Provides
    @Singleton
    fun provideMarkwon(context: Context): Markwon = Markwon.create(context)

    @Provides
    @IoScheduler
    fun provideIoScheduler(): Scheduler = Schedulers.io()

    @Provides
    @IoDispatcher
    fun provideIoDispatcher(): CoroutineDispatcher = Dispatchers.IO

    /**
     * Unscoped, so each injection gets a new clock, which takes the device's default time zone at
     * the moment it is created.
     */
    @Provides
    fun provideClock(): Clock = Clock.systemDefaultZone()

    /**
     * Dispatchers.Main throws on first use where no main dispatcher is available, as in plain JVM
     * unit tests.
     */
    @Provides
    @MainDispatcher
    fun provideMainDispatcher(): CoroutineDispatcher = Dispatchers.Main
}
