/*
 * Wires the app's shared object graph into Koin. sharedModule receives the platform database
 * driver factory and secure storage, and merges in the preference bindings. It registers each
 * client, repository, sync, push and update component as a singleton, resolving constructor
 * arguments by type through get(). Koin creates these singles lazily on first request, so
 * declaration order does not matter, but every type requested by get() must be bound in the loaded
 * modules.
 */
package com.dortarel.edumanage.di

import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.license.LicenseManager
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EvaluatorClient
import com.dortarel.edumanage.data.network.SaisieNotesRepository
import com.dortarel.edumanage.data.network.SectionsApi
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.push.PushService
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.OfflineBook
import com.dortarel.edumanage.data.sync.AutoSyncCoordinator
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.data.sync.SyncScheduler
import com.dortarel.edumanage.data.update.AppUpdateService
import com.dortarel.edumanage.db.EduManageDatabase
import com.dortarel.edumanage.platform.AppUpdateInstaller
import com.dortarel.edumanage.platform.BiometricAuth
import com.dortarel.edumanage.platform.DatabaseDriverFactory
import com.dortarel.edumanage.platform.LocalNotifier
import com.dortarel.edumanage.platform.PreferenceStorage
import com.dortarel.edumanage.platform.SecureStorage
import com.dortarel.edumanage.platform.ShareHelper
import com.dortarel.edumanage.platform.SleepGuardController
import com.dortarel.edumanage.security.AppLockManager
import org.koin.dsl.module

fun sharedModule(
    databaseDriverFactory: DatabaseDriverFactory,
    secureStorage: SecureStorage,
) = module {
    // The secure storage is handed over as the PreferenceStorage, so AppPreferences and
    // ConfigStore read and write through that same instance.
    includes(preferencesModule(secureStorage))
    // The driver is created only when the database is first requested, and that single database
    // instance is shared by every component that injects it.
    single { EduManageDatabase(databaseDriverFactory.createDriver()) }
    // Binds the same instance a second time under the SecureStorage type, because the included
    // module registers it only as PreferenceStorage.
    single<SecureStorage> { secureStorage }
    single { EduApiClient(get(), get()) }
    single { EvaluatorClient(get(), get()) }
    single { SectionsApi(get(), get(), get()) }
    single { LicenseManager(get(), get()) }
    single {
        // PushService is resolved inside the callback each time a report arrives, not when the
        // engine is built, so building SyncEngine never triggers PushService creation.
        SyncEngine(get(), get(), get()).also { engine ->
            // À chaque rapport, on le transmet aussi au PushService (best-effort : les erreurs sont ignorées).
            engine.onReport = { report -> runCatching { get<PushService>().syncReport(report) } }
        }
    }
    single { AutoSyncCoordinator(get(), get()) }
    single { SyncScheduler(get(), get(), get(), get()) }
    single { DataRepository(get(), get(), get()) }
    single { OfflineBook(get(), get(), get()) }
    single { AppLockManager(get()) }
    single { SaisieNotesRepository(get(), get()) }
    // Services de plateforme exposés à l'app.
    single { BiometricAuth() }
    single { ShareHelper() }
    single { LocalNotifier() }
    single { SleepGuardController() }
    single { PushService(get(), get(), get()) }
    single { AppUpdateService(get(), get(), get()) }
    single { AppUpdateInstaller() }
}

/**
 * Accepts any PreferenceStorage, so this module can also be loaded on its own with a storage other
 * than the secure one.
 */
fun preferencesModule(storage: PreferenceStorage) = module {
    single { storage }
    single { AppPreferences(get()) }
    single { ConfigStore(get()) }
}
