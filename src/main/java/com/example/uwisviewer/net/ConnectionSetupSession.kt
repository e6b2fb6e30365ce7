/*
 * Tracks one setup prompt per session. Only the first observe call after creation or reset returns
 * true, and it sets pending only when no setup is already running. dismiss clears pending.
 */
package com.example.uwisviewer.net

class ConnectionSetupSession {
    @Volatile
    var pending = false
        private set

    private var seen = false

    fun observe(setupAlreadyInProgress: Boolean): Boolean {
        synchronized(this) {
            if (seen) return false
            seen = true
            pending = !setupAlreadyInProgress
            return true
        }
    }

    @Synchronized
    fun dismiss() {
        pending = false
    }

    @Synchronized
    fun reset() {
        seen = false
        pending = false
    }
}
