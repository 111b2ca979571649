package com.selronix.player.sync.api

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Circuit breaker per API endpoint prevents hammering a failing server.
 *
 * States:
 *  CLOSED  — requests go through normally
 *  OPEN    — after [failureThreshold] failures, blocks all requests for [openDurationMs]
 *  HALF_OPEN — after the open window elapses, allows probe requests through;
 *              a success transitions back to CLOSED, a failure opens again
 */
class CircuitBreaker(
    private val failureThreshold: Int = 5,
    private val openDurationMs: Long = 5 * 60 * 1000L  // 5 min
) : Interceptor {

    /**
     * Mutated in place and shared by every request to the same path.
     */
    data class State(var failures: Int = 0, var openUntil: Long = 0)

    private val states = ConcurrentHashMap<String, State>()

    override fun intercept(chain: Interceptor.Chain): Response {
        /**
         * Keyed by path alone, so requests differing only in query string share one failure count.
         */
        val key = chain.request().url.encodedPath
        val state = states.getOrPut(key) { State() }
        val now = System.currentTimeMillis()

        if (state.failures >= failureThreshold && now < state.openUntil) {
            // Circuit is open — reject without hitting the network
            val remaining = (state.openUntil - now) / 1000
            android.util.Log.w("CircuitBreaker", "OPEN for $key — skipping request until ${remaining}s")
            throw IOException("Circuit breaker open for $key")
        }

        /**
         * After the window ends the count is kept, so a single further failure reopens the circuit
         * for another full openDurationMs.
         */
        if (state.failures >= failureThreshold) {
            android.util.Log.i("CircuitBreaker", "HALF-OPEN for $key — allowing probe request")
        }

        return try {
            val response = chain.proceed(chain.request())
            if (response.isSuccessful) {
                if (state.failures > 0) {
                    android.util.Log.i("CircuitBreaker", "CLOSED for $key (success after ${state.failures} failures)")
                }
                synchronized(this) {
                    state.failures = 0
                    state.openUntil = 0
                }
            } else if (response.code in 500..599) {
                recordFailure(state, key)
            }
            response
        } catch (e: IOException) {
            // Timeouts and connection errors also count as failures, then propagate to the caller.
            recordFailure(state, key)
            throw e
        }
    }

    @Synchronized
    private fun recordFailure(state: State, key: String) {
        state.failures++
        if (state.failures >= failureThreshold) {
            state.openUntil = System.currentTimeMillis() + openDurationMs
            android.util.Log.w("CircuitBreaker", "OPENED for $key after ${state.failures} failures " +
                "(cooldown ${openDurationMs / 1000}s)")
        }
    }
}
