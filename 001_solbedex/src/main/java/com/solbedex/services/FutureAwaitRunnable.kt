package com.solbedex.services

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

// Helper runnable to bridge ListenableFuture with coroutines
internal class FutureAwaitRunnable(
    private val continuation: CancellableContinuation<Any?>,
    private val future: ListenableFuture<Any?>
) : Runnable {
    override fun run() {
        try {
            // Blocks until the future completes, so this must run on an executor that may block.
            val result = future.get()
            continuation.resume(result)
        } catch (t: Throwable) {
            // Unwraps the ExecutionException so the caller sees the real failure.
            val cause = t.cause ?: t
            // A cancelled future cancels the coroutine instead of failing it.
            if (t is CancellationException) {
                continuation.cancel(cause)
            } else {
                continuation.resumeWithException(cause)
            }
        }
    }
}
