/*
 * Suspends until the given deferred completes and returns its Int; cancelling the caller cancels
 * the wait.
 */
package com.example.uwisviewer.net

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class AwaitReply(
    private val reply: CompletableDeferred<Int>
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int =
        reply.await()
}
