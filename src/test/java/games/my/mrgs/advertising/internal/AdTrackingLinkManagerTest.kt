/*
 * Drives AdTrackingLinkManager against a RecordingServer that fails every path starting with
 * /fail, using a single-thread executor and a link list the test inspects directly. sendingPass
 * waits on an empty task queued after the pass's work on that one thread. Because the thread runs
 * tasks in order, the pass's queued work has finished before the wait returns.
 */
package games.my.mrgs.advertising.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.api.HttpLoggingInterceptor
import games.my.mrgs.internal.api.RestClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import testsupport.RecordingServer
import testsupport.await
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class AdTrackingLinkManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = RecordingServer { it.startsWith("/fail") }
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Synchronized because the test thread reads this list while the manager works on the
     * executor.
     */
    private val links: MutableList<AdTrackingLink> = Collections.synchronizedList(mutableListOf())
    private val manager = AdTrackingLinkManager(
        RestClient.Builder().addInterceptor(HttpLoggingInterceptor()).build(),
        executor,
        AdTrackingLinkStorage(),
        links,
    )

    @After
    fun stopServer() = server.stop()

    /** Starts a sending pass and waits until it is over. */
    private fun sendingPass() {
        manager.onStart(context)
        executor.submit {}.get()
    }

    @Test
    fun sendsEachLinkOnceAndRemovesItOnSuccess() {
        manager.onStart(context)
        manager.addLinks(context, listOf("${server.url}/click/1", "${server.url}/click/2"))
        // Polls because sending happens on the executor; the set check shows that each link's path
        // was hit exactly once.
        await { links.isEmpty() && server.requests.size == 2 }
        assertEquals(setOf("/click/1", "/click/2"), server.requests.toSet())
    }

    @Test
    fun dropsLinkAfterItsRetriesFailAndTracksTheError() {
        MRGSLog.setDebuggable(true)
        manager.addLinks(context, listOf("${server.url}/fail"))
        var passes = 0
        // The cap of 20 passes keeps the test finite if the link never leaves the list.
        while (links.isNotEmpty() && passes < 20) {
            sendingPass()
            passes++
        }
        // One first attempt and ten retries.
        assertEquals(11, server.requests.size)
        assertTrue(links.isEmpty())
        // The dropped link must show up in a log entry under the MRGS tag that names both
        // advertising_tracking_error and the failing path.
        assertTrue(ShadowLog.getLogsForTag("MRGS").any { "advertising_tracking_error" in it.msg && "/fail" in it.msg })
    }

    @Test
    fun savesLinksLeftAtStopAndRestoresThemOnPrepare() {
        manager.addLinks(context, listOf("${server.url}/fail"))
        sendingPass()
        // onStop must persist the link that is still pending.
        manager.onStop(context)

        val restored: MutableList<AdTrackingLink> = Collections.synchronizedList(mutableListOf())
        val restoring = Executors.newSingleThreadExecutor()
        // This manager shares no list or executor with the first one, so the link can only come
        // back from what onStop saved.
        AdTrackingLinkManager(RestClient.Builder().build(), restoring, AdTrackingLinkStorage(), restored).prepare(context)
        restoring.submit {}.get()
        assertTrue(server.requests.isNotEmpty())
        // The restored link must keep its attempt count, which has to equal the number of requests
        // the server received.
        assertEquals(listOf("${server.url}/fail" to server.requests.size), restored.map { it.link to it.attempts.get() })
    }
}
