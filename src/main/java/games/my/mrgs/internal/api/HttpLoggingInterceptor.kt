/*
 * Wraps one call: logs the method and URL before calling proceed, then logs the response's code,
 * message and URL and returns the response unchanged.
 */
package games.my.mrgs.internal.api

import games.my.mrgs.MRGSLog

/** Logs each request and its answer. */
class HttpLoggingInterceptor {
    fun intercept(request: HttpRequest, proceed: (HttpRequest) -> RestClient.Response): RestClient.Response {
        MRGSLog.d("--> ${request.method} ${request.url}")
        val response = proceed(request)
        MRGSLog.d("<-- ${response.code()} ${response.message()} ${request.url}")
        return response
    }
}
