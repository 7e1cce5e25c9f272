/*
 * Declares the single graph behind the app. Factory.create takes the Application and yields the
 * component, and inject then fills VallelixApplication's fields. The two provision methods hand
 * singletons to code that is not injected, such as the web app auth bridge, which reads
 * sharedStorageUtils for the access token. @Singleton bindings are one per component instance, so
 * the component must be built once and kept.
 */
package com.vallelix.dagger

import android.app.Application
import com.vallelix.VallelixApplication
import com.vallelix.dagger.modules.NetworkModule
import com.vallelix.storage.repository.network.NetworkRepositoryCo
import com.vallelix.util.SharedStorageUtils
import dagger.BindsInstance
import dagger.Component
import dagger.android.AndroidInjectionModule
import javax.inject.Singleton

/** The app's Dagger graph. */
@Singleton
@Component(
    modules = [
        AndroidInjectionModule::class,
        AppModule::class,
        NetworkModule::class,
        ActivityBindingModule::class,
        FragmentBindingModule::class,
        ViewModelModule::class,
        JourneysModule::class,
        SettingsModule::class,
        PeopleGroupsModule::class,
        ChatModule::class,
        TasksModule::class,
        NewsEventsModule::class,
        EventsModule::class,
        NewsModule::class,
        TimelineModule::class,
        SearchModule::class
    ]
)
interface AppComponent {
    fun inject(application: VallelixApplication)

    fun sharedStorageUtils(): SharedStorageUtils

    fun networkRepositoryCo(): NetworkRepositoryCo

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance application: Application): AppComponent
    }
}
