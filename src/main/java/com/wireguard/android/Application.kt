/*
 * Creates the backend, the "user_knobs" preferences and the tunnel manager once in onCreate, and
 * hands them out through the companion getters. Those getters reach the running instance through a
 * weak reference that onCreate sets before building anything else.
 */
package com.wireguard.android

import android.content.SharedPreferences
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.model.TunnelManager
import java.lang.ref.WeakReference

/**
 * Owns the app-wide pieces: the VPN backend, the tunnel manager and the preferences that
 * UserKnobs reads and writes.
 */
class Application : android.app.Application() {
    private lateinit var backend: Backend
    private lateinit var preferences: SharedPreferences
    private lateinit var tunnelManager: TunnelManager

    override fun onCreate() {
        super.onCreate()
        weakSelf = WeakReference(this)
        backend = GoBackend(applicationContext)
        preferences = getSharedPreferences("user_knobs", MODE_PRIVATE)
        tunnelManager = TunnelManager()
    }

    companion object {
        private var weakSelf = WeakReference<Application>(null)

        /**
         * Throws NullPointerException if called before onCreate has run or once the instance is no
         * longer reachable.
         */
        fun get(): Application = weakSelf.get()!!

        suspend fun getBackend(): Backend = get().backend

        fun getPreferences(): SharedPreferences = get().preferences

        fun getTunnelManager(): TunnelManager = get().tunnelManager
    }
}
