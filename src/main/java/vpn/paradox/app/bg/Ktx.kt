/*
 * Resumes a continuation with an error, ignoring the IllegalStateException raised when it was
 * already resumed.
 */
package vpn.paradox.app.bg

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

fun <T> Continuation<T>.tryResumeWithException(exception: Throwable) = try {
    resumeWithException(exception)
} catch (_: IllegalStateException) {
    // already resumed
}
