/*
 * Sets up the process: it keeps itself for getApplication, loads NetworkColors and GiphyManager,
 * then builds the Dagger component and injects its own DispatchingAndroidInjector, which
 * androidInjector hands to activities and fragments. initComponent may run again later to replace
 * the whole graph.
 */
package com.vallelix

import com.vallelix.feature.giphy.GiphyManager
import android.app.Application
import android.content.Context
import com.vallelix.dagger.AppComponent
import com.vallelix.dagger.DaggerAppComponent
import com.vallelix.util.NetworkColors
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import javax.inject.Inject

/** The application: builds the Dagger graph that activities and fragments are injected from. */
class VallelixApplication : Application(), HasAndroidInjector {

    @Inject
    lateinit var dispatchingAndroidInjector: DispatchingAndroidInjector<Any>

    lateinit var appComponent: AppComponent
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        NetworkColors.getInstance().load(this)
        GiphyManager.initialize(this)
        initComponent()
    }

    /** (Re)builds the graph, e.g. after another backend environment was chosen. */
    fun initComponent() {
        // Objects injected earlier keep what the old graph gave them; only later injections use
        // the new one.
        appComponent = DaggerAppComponent.factory().create(this)
        appComponent.inject(this)
    }

    override fun androidInjector(): AndroidInjector<Any> = dispatchingAndroidInjector

    companion object {
        /**
         * Set in onCreate; getApplication throws before that because the lateinit is unset.
         */
        private lateinit var instance: VallelixApplication

        @JvmStatic
        fun getApplication(): Context = instance
    }
}
