/*
 * Builds a client whose Call passes the request through the registered interceptors and then opens
 * an HttpURLConnection with the set timeouts. Only the status line is fetched: send reads
 * responseCode and responseMessage and disconnects, leaving any body unread. Builder defaults are
 * ten seconds each for connect and read. build copies the interceptor list, so later builder calls
 * do not change a client already built.
 */
package games.my.mrgs.internal.api

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/** A small HTTP client over java.net: the request goes out when a call is executed. */
class RestClient private constructor(
    private val connectTimeoutMs: Int,
    private val readTimeoutMs: Int,
    private val interceptors: List<HttpLoggingInterceptor>,
) {
    class Builder {
        private var connectTimeoutMs = 10_000
        private var readTimeoutMs = 10_000
        private val interceptors = mutableListOf<HttpLoggingInterceptor>()

        fun connectTimeout(timeout: Long, unit: TimeUnit) = apply { connectTimeoutMs = unit.toMillis(timeout).toInt() }

        fun readTimeout(timeout: Long, unit: TimeUnit) = apply { readTimeoutMs = unit.toMillis(timeout).toInt() }

        fun addInterceptor(interceptor: HttpLoggingInterceptor) = apply { interceptors.add(interceptor) }

        fun build() = RestClient(connectTimeoutMs, readTimeoutMs, interceptors.toList())
    }

    class Response(private val code: Int, private val message: String) {
        /**
         * Any 2xx code counts: 204 is successful, 301 is not.
         */
        fun isSuccessful() = code in 200..299

        fun code() = code

        fun message() = message
    }

    inner class Call(private val request: HttpRequest) {
        /**
         * The fold wraps send in each interceptor in list order, so the last one added runs
         * outermost. With [A, B], B.intercept runs first, its proceed calls A, and A's proceed
         * calls send.
         */
        fun execute(): Response =
            interceptors.fold({ it: HttpRequest -> send(it) }) { next, interceptor ->
                { it: HttpRequest -> interceptor.intercept(it, next) }
            }(request)
    }

    fun newCall(request: HttpRequest) = Call(request)

    private fun send(request: HttpRequest): Response {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.requestMethod = request.method
            // Reading responseCode is what makes the connection send the request; a null
            // responseMessage becomes an empty string.
            return Response(connection.responseCode, connection.responseMessage ?: "")
        } finally {
            connection.disconnect()
        }
    }
}
