package com.example.uwisviewer.net

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class UwisForegroundServiceApplyFixedBuoyPositionsErrorClosure2x1x1(
    private val reply: CompletableDeferred<Int>
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int =
        reply.await()
}
