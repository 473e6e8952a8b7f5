/*
 * Helpers for the billing tests: await runs work queued on the main looper until a condition
 * holds, and RecordingServer is a loopback HTTP server that logs each request URI and answers 200,
 * or 500 for paths its predicate picks.
 */
package testsupport

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** Runs the main looper's posted work until the condition holds; fails after ten seconds. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Idling between checks lets callbacks posted to the main looper run.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Condition not met in time" }
        Thread.sleep(10)
    }
}

/** An HTTP server on this machine that records each request and answers 500 for the paths given. */
class RecordingServer(private val failing: (String) -> Boolean = { false }) {
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString())
            // A length of -1 sends headers only, with no body.
            exchange.sendResponseHeaders(if (failing(exchange.requestURI.path)) 500 else 200, -1)
            exchange.close()
        }
        start()
    }
    val url get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}
