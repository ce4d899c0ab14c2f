package com.wireguard.android

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.model.TunnelManager
import java.lang.ref.WeakReference

/**
 * Owns the app-wide pieces: the VPN backend, the tunnel manager and the settings store that
 * UserKnobs reads and writes.
 */
class Application : android.app.Application() {
    private lateinit var backend: Backend
    private lateinit var preferencesDataStore: DataStore<Preferences>
    private lateinit var tunnelManager: TunnelManager

    override fun onCreate() {
        super.onCreate()
        weakSelf = WeakReference(this)
        backend = GoBackend(applicationContext)
        preferencesDataStore = PreferenceDataStoreFactory.create {
            filesDir.resolve("settings.preferences_pb")
        }
        tunnelManager = TunnelManager()
    }

    companion object {
        private var weakSelf = WeakReference<Application>(null)

        fun get(): Application = weakSelf.get()!!

        suspend fun getBackend(): Backend = get().backend

        fun getPreferencesDataStore(): DataStore<Preferences> = get().preferencesDataStore

        fun getTunnelManager(): TunnelManager = get().tunnelManager
    }
}
