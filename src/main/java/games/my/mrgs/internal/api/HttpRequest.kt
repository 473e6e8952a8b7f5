/*
 * Immutable request description made by Builder, which defaults to GET and an empty URL that build
 * does not check.
 */
package games.my.mrgs.internal.api

class HttpRequest private constructor(val url: String, val method: String) {
    class Builder {
        private var url = ""
        private var method = "GET"

        fun url(url: String) = apply { this.url = url }

        fun get() = apply { method = "GET" }

        fun build() = HttpRequest(url, method)
    }
}
