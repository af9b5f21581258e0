package com.obtevan.kalaamscar.screen

import com.google.common.base.MoreObjects
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess
import com.google.common.util.concurrent.internal.InternalFutures
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

/** Reports the finished [future]'s result or failure to [callback]. */
internal class FutureCallbackRunnable(
    private val future: Future<Any?>,
    private val callback: FutureCallback<Any?>,
) : Runnable {
    override fun run() {
        // For Guava's own futures, a failure can be read directly without going through getDone.
        val fastPathFailure: Throwable? =
            (future as? InternalFutureFailureAccess)?.let { InternalFutures.tryInternalFastPathGetFailure(it) }
        if (future is InternalFutureFailureAccess && fastPathFailure != null) {
            callback.onFailure(fastPathFailure)
            return
        }
        val result: Any?
        try {
            result = Futures.getDone(future)
        } catch (failure: ExecutionException) {
            // Reports the underlying cause, not the ExecutionException wrapper.
            callback.onFailure(failure.cause)
            return
        } catch (failure: Throwable) {
            callback.onFailure(failure)
            return
        }
        // Reached only when getDone returned; the result may be null.
        callback.onSuccess(result)
    }

    override fun toString(): String = MoreObjects.toStringHelper(this).addValue(callback).toString()
}
