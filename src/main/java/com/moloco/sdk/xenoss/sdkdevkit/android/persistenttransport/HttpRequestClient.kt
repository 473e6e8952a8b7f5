/*
 * Fires GET requests and only logs their failures; nothing is returned to the caller.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport

import com.moloco.sdk.internal.MolocoLogger
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Sends GET requests one after another, off the caller's thread. */
class HttpRequestClient {
    /**
     * One thread runs the queued requests one at a time in submit order, and send returns at once.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun send(url: String) {
        executor.execute {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    val code = connection.responseCode
                    // Reading responseCode sends the request; a status outside 200 to 299 is only
                    // logged, never retried.
                    if (code !in 200..299) MolocoLogger.error("HttpRequestClient", "GET $url answered $code")
                } finally {
                    // Runs on every path, including when reading the code throws.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Bad URLs and IO failures end here, so one failing request never stops the
                // executor's thread.
                MolocoLogger.error("HttpRequestClient", "GET $url failed", e)
            }
        }
    }
}
