package com.example.uwisviewer

import android.os.Handler
import android.os.Looper

// Lazily creates the main-thread handler for the alarm banner.
internal object MainHandlerFactory : () -> Handler {
    override fun invoke(): Handler = Handler(Looper.getMainLooper())
}
