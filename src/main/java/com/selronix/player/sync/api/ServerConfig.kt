package com.selronix.player.sync.api

import java.net.URI

/**
 * The one server setting: the system property `selronix.server` (for example
 * `http://127.0.0.1:8080`) points every address the app calls at that server, keeping each
 * address's path and query. Unset, the addresses written in the code stay.
 */
object ServerConfig {
    const val PROPERTY = "selronix.server"

    private val server: URI? get() = System.getProperty(PROPERTY)?.let { URI(it) }

    /** http(s) and ws(s) URLs: scheme, host and port come from the setting. */
    fun url(codeUrl: String): String {
        val base = server ?: return codeUrl
        val u = URI(codeUrl)
        val scheme = if (u.scheme == "ws" || u.scheme == "wss") base.scheme.replace("http", "ws") else base.scheme
        return "$scheme://${base.rawAuthority}${u.rawPath ?: ""}${u.rawQuery?.let { "?$it" } ?: ""}"
    }

    /** Host and port of a direct socket probe. */
    fun host(codeHost: String): String = server?.host ?: codeHost
    fun port(codePort: Int): Int = server?.port ?: codePort
}
