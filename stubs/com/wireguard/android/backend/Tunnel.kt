// Stand-in for the tunnel library's Tunnel type (the library is not available here).
package com.wireguard.android.backend

/** A tunnel as a backend sees it: a name and its states. */
interface Tunnel {
    enum class State { DOWN, UP }

    fun getName(): String
}
