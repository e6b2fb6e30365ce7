/*
 * Waits 25 seconds. If the service still marks a setup request as in progress, it clears that flag
 * and the start time and reports a timeout status.
 */
package com.example.uwisviewer.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 一定時間後も要求中であればタイムアウトとしてstatusを返しflagをリセット。
 */
internal class SetupRequestTimeout(
    private val service: UwisForegroundService
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(25_000)
        if (service.requestSetupInProgress) {
            service.requestSetupInProgress = false
            service.requestSetupStartedAtMs = 0L
            // A pending verification is cleared together with its target IP and reported as a send
            // failure instead of a request failure.
            if (service.verifyAfterSend) {
                service.verifyAfterSend = false
                service.verifyTargetIp = null
                service.sendStatus("SETUP_SEND_FAIL: verification request timeout")
            } else {
                service.sendStatus("SETUP_REQUEST_FAIL: timeout")
            }
        }
    }
}
