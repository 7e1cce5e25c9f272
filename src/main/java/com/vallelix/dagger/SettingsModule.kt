/*
 * Registers injectors for the media, privacy and notification settings, do-not-disturb, profile
 * contact info, feedback, external web app and role selection screens. It adds five view models to
 * the shared map keyed by their classes. Four are built through their @Inject constructors via
 * @Binds; DndViewModel and the DeviceRepository are constructed by hand in the companion.
 * DeviceRepository is an ordinary binding, not a map entry, so the whole graph can inject it.
 */
package com.vallelix.dagger

import androidx.lifecycle.ViewModel
import com.vallelix.feature.feedback.FeedbackBottomSheet
import com.vallelix.feature.integrations.role.RolesViewModel
import com.vallelix.feature.settings.media.MediaSettingsActivity
import com.vallelix.feature.settings.privacy.PrivacySettingsActivity
import com.vallelix.feature.settings.profile.ProfileContactInfoFragment
import com.vallelix.feature.settings.profile.ProfileSettingsViewModel
import com.vallelix.feature.settings.privacy.PrivacySettingsViewModel
import com.vallelix.ui.activities.ExternalWebAppActivity
import com.vallelix.ui.activities.SelectRoleActivity
import com.vallelix.feature.settings.dnd.DndSettingsFragment
import com.vallelix.feature.settings.dnd.DndViewModel
import com.vallelix.feature.settings.notification.NotificationSettingsActivity
import com.vallelix.feature.settings.notification.NotificationSettingsFragment
import com.vallelix.feature.settings.notification.NotificationSettingsViewModel
import com.vallelix.feature.settings.notification.diagnostics.NotificationsDiagnosticsFragment
import com.vallelix.api.webservice.VallelixService
import com.vallelix.service.DndService
import com.vallelix.storage.repository.device.DeviceRepository
import com.vallelix.storage.repository.device.DeviceRepositoryCo
import com.vallelix.storage.repository.device.DeviceRepositoryImpl
import com.vallelix.storage.repository.user.UserRepository
import com.vallelix.usecase.DndStatusUseCase
import com.vallelix.usecase.GetUserUseCase
import com.vallelix.usecase.TimezoneUseCase
import com.vallelix.util.Logger
import com.vallelix.util.SharedStorageUtils
import dagger.Binds
import dagger.Provides
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** The settings screens, feedback, web apps and roles: their injectors and view models. */
@Module
abstract class SettingsModule {
    @ContributesAndroidInjector
    abstract fun mediaSettingsActivity(): MediaSettingsActivity

    @ContributesAndroidInjector
    abstract fun privacySettingsActivity(): PrivacySettingsActivity

    @ContributesAndroidInjector
    abstract fun notificationSettingsActivity(): NotificationSettingsActivity

    @ContributesAndroidInjector
    abstract fun notificationSettingsFragment(): NotificationSettingsFragment

    @ContributesAndroidInjector
    abstract fun notificationsDiagnosticsFragment(): NotificationsDiagnosticsFragment

    @ContributesAndroidInjector
    abstract fun dndSettingsFragment(): DndSettingsFragment

    /**
     * A map entry may sit between injector methods; the order of methods within the module has no
     * effect.
     */
    @Binds
    @IntoMap
    @ViewModelKey(NotificationSettingsViewModel::class)
    abstract fun notificationSettingsViewModel(viewModel: NotificationSettingsViewModel): ViewModel

    /**
     * A fragment's injector can share a module with activity injectors; it still becomes its own
     * child subcomponent of AppComponent.
     */
    @ContributesAndroidInjector
    abstract fun profileContactInfoFragment(): ProfileContactInfoFragment

    @Binds
    @IntoMap
    @ViewModelKey(ProfileSettingsViewModel::class)
    abstract fun profileSettingsViewModel(viewModel: ProfileSettingsViewModel): ViewModel

    @ContributesAndroidInjector
    abstract fun feedbackBottomSheet(): FeedbackBottomSheet

    @ContributesAndroidInjector
    abstract fun externalWebAppActivity(): ExternalWebAppActivity

    @ContributesAndroidInjector
    abstract fun selectRoleActivity(): SelectRoleActivity

    /**
     * RolesViewModel comes from the integrations package but is keyed and bound here like the
     * settings view models.
     */
    @Binds
    @IntoMap
    @ViewModelKey(RolesViewModel::class)
    abstract fun rolesViewModel(viewModel: RolesViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PrivacySettingsViewModel::class)
    abstract fun privacySettingsViewModel(viewModel: PrivacySettingsViewModel): ViewModel

    /** Classes without an @Inject constructor. */
    companion object {
        /**
         * Arguments are passed in the constructor's order. Dagger does not see DndViewModel's
         * constructor, so a new constructor parameter needs a matching parameter and argument
         * here.
         */
        @Provides
        @IntoMap
        @ViewModelKey(DndViewModel::class)
        fun dndViewModel(
            userRepository: UserRepository,
            dndStatusUseCase: DndStatusUseCase,
            timezoneUseCase: TimezoneUseCase,
            getUserUseCase: GetUserUseCase,
            dndService: DndService
        ): ViewModel = DndViewModel(userRepository, dndStatusUseCase, timezoneUseCase, getUserUseCase, dndService)

        /**
         * Unscoped and built by hand, so each injection point gets its own DeviceRepositoryImpl,
         * and whatever that instance keeps in its fields is not shared between them. Its
         * SharedStorageUtils and DeviceRepositoryCo are whatever their own bindings provide.
         */
        @Provides
        fun deviceRepository(
            service: VallelixService,
            sharedStorageUtils: SharedStorageUtils,
            deviceRepositoryCo: DeviceRepositoryCo,
            logger: Logger
        ): DeviceRepository = DeviceRepositoryImpl(service, sharedStorageUtils, deviceRepositoryCo, logger)
    }
}
