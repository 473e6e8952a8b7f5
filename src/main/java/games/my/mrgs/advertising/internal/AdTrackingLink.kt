/*
 * A tracking link with a thread-safe count of its failed requests.
 */
package games.my.mrgs.advertising.internal

import java.util.concurrent.atomic.AtomicInteger

/** A link to request, with the number of failed attempts so far. */
internal class AdTrackingLink(val link: String, attempts: Int = 0) {
    /**
     * Atomic so the count can be raised from other threads; the constructor argument seeds it,
     * such as 2 when read back from storage.
     */
    val attempts = AtomicInteger(attempts)
}
