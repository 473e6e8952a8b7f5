/*
 * Queues ad tracking URLs and delivers them with GET requests on a background executor, retrying
 * failures and persisting pending links. readyLinks is the shared pending list: addLinks appends,
 * prepare restores saved entries once, and the worker removes a link only after success or after
 * its retry limit. onStart and onStop toggle isShutDown, which blocks new passes and halts a
 * running pass between requests; onStop also writes the list to storage. isRunning keeps at most
 * one pass submitted, and hasUpdates makes a finished pass start another when links arrived
 * meanwhile.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.api.HttpLoggingInterceptor
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.tracker.MRGSTracker
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class AdTrackingLinkManager(
    private val client: RestClient,
    private val executor: ExecutorService,
    private val storage: AdTrackingLinkStorage,
    private val readyLinks: MutableList<AdTrackingLink>
) {
    fun addLinks(context: Context, links: List<String>) {
        MRGSLog.d("MRGSAdvertising(LinkManager) add links: ${links.size}")
        links.forEach { readyLinks.add(AdTrackingLink(it)) }
        // Set even while a pass is running, so that pass schedules another once its snapshot is
        // done.
        hasUpdates.set(true)
        runExecutor(context.applicationContext)
    }

    fun prepare(context: Context) {
        // runs only once
        if (isPrepared.compareAndSet(false, true)) {
            // With the single-thread executor the private constructor supplies, this restore runs
            // before any send pass submitted later reads the list.
            executor.submit {
                synchronized(readyLinks) {
                    val restored = storage.read(context)
                    MRGSLog.d("MRGSAdvertising(LinkManager) restored links: ${restored.size}")
                    readyLinks.addAll(restored)
                }
            }
        }

    }

    fun onStart(context: Context) {
        isShutDown.set(false)
        runExecutor(context.applicationContext)
    }


    /**
     * Saving happens synchronously on the caller's thread, while a running pass stops at its next
     * loop check.
     */
    fun onStop(context: Context) {
        isShutDown.set(true)
        saveLinks(context.applicationContext)
    }

    private fun saveLinks(context: Context) {
        val startSavingAt = System.currentTimeMillis()
        synchronized(readyLinks) {
            MRGSLog.d("MRGSAdvertising(LinkManager) save links: ${readyLinks.size}")
            storage.write(context, readyLinks)
        }
        MRGSLog.d("MRGSAdvertising(LinkManager) save ended: ${System.currentTimeMillis() - startSavingAt}ms")
    }

    private val isRunning = AtomicBoolean(false)

    /**
     * Starts true, so nothing is sent until onStart has been called.
     */
    private val isShutDown = AtomicBoolean(true)

    private val isPrepared = AtomicBoolean(false)

    private val hasUpdates = AtomicBoolean(false)

    fun runExecutor(context: Context) {
        // nothing to send
        if (readyLinks.isEmpty()) {
            return
        }

        // stopped
        if (isShutDown.get()) {
            return
        }

        // singleton behaviour if running already
        if (isRunning.getAndSet(true)) {
            return
        }

        executor.submit {
            // work on a snapshot of the ready links
            val tasks = LinkedBlockingQueue<AdTrackingLink>()
            synchronized(readyLinks) {
                MRGSLog.d("MRGSAdvertising(LinkManager) ready links: ${readyLinks.size}")
                tasks.addAll(readyLinks)
            }

            // Links added after the snapshot are not sent in this pass; they wait for the
            // hasUpdates rerun.
            while (!isShutDown.get() && !tasks.isEmpty()) {
                MRGSLog.d("MRGSAdvertising(LinkManager) running links: ${tasks.size}")
                val next = tasks.poll()
                try {
                    MRGSLog.d("MRGSAdvertising(LinkManager) next links: ${next!!.link}")
                    val response = client.newCall(
                        with(HttpRequest.Builder()) {
                            url(next.link)
                            get()
                            build()
                        }
                    ).execute()

                    // An unsuccessful response with code 0 is neither removed nor counted as an
                    // attempt, so the link stays for a later pass.
                    if (response.isSuccessful()) {
                        //  remove from list only right after success
                        readyLinks.remove(next)
                    } else if (response.code() != 0) {
                        throw IOException("code: ${response.code()}, message: ${response.message()}")
                    }

                } catch (e: Exception) {
                    // Each failure increments the link's attempts; the eleventh drops it and
                    // reports it through trackFailedSending. Until then it stays in readyLinks but
                    // is not retried in this pass, since it was already polled from the snapshot.
                    MRGSLog.d("MRGSAdvertising(LinkManager) sending link error: $e")
                    // Max 10 retry attempts
                    if (next != null && next.attempts.incrementAndGet() > 10) {
                        // if something went wrong and retry is over then just remove it
                        readyLinks.remove(next)
                        trackFailedSending(next, e.message ?: "Unknown io exception.")
                    }
                }
            }
            // Persists the list after each pass, so removals made here reach storage without
            // waiting for onStop.
            saveLinks(context)

            // Cleared before the hasUpdates check so the recursive runExecutor call can pass its
            // own isRunning guard.
            isRunning.set(false)
            // run again if links were added meanwhile
            if (hasUpdates.compareAndSet(true, false)) {
                runExecutor(context)
            }
        }
    }

    /**
     * Sends an MRGSTracker event naming the dropped link and the last error message.
     */
    private fun trackFailedSending(next: AdTrackingLink, errorMessage: String = "") {
        MRGSTracker.trackEvent(
            "advertising_tracking_error",
            mutableMapOf(
                "customString1" to "advertising_tracking_error",
                "customParams" to mutableMapOf(
                    "link" to next.link,
                    "errorMessage" to errorMessage
                )
            )
        )
    }

    companion object {
        /**
         * Built once, on the first getInstance call, through the private constructor below.
         */
        private val INSTANCE: AdTrackingLinkManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AdTrackingLinkManager()
        }

        @JvmStatic
        fun getInstance(): AdTrackingLinkManager {
            return INSTANCE
        }
    }

    /**
     * Collections.synchronizedList locks on the list itself, the same monitor that the
     * synchronized(readyLinks) blocks use, so single add and remove calls and the explicit blocks
     * exclude each other.
     */
    private constructor() : this(
        RestClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(HttpLoggingInterceptor())
            .build(),
        Executors.newSingleThreadExecutor(),
        AdTrackingLinkStorage(),
        Collections.synchronizedList(mutableListOf())
    )
}
