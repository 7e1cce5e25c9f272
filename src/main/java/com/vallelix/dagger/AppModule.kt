package com.vallelix.dagger

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.vallelix.util.BuildConfigWrapper
import com.vallelix.util.KeyStoreUtil
import dagger.Module
import dagger.Provides
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import javax.inject.Singleton

/** App-wide objects: the context, preferences, key store, schedulers and dispatchers. */
@Module
class AppModule {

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
    fun provideBuildConfigWrapper() = BuildConfigWrapper()

    @Provides
    @IoScheduler
    fun provideIoScheduler(): Scheduler = Schedulers.io()

    @Provides
    @IoDispatcher
    fun provideIoDispatcher(): CoroutineDispatcher = Dispatchers.IO

    @Provides
    @MainDispatcher
    fun provideMainDispatcher(): CoroutineDispatcher = Dispatchers.Main
}
