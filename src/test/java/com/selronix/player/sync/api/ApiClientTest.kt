/*
 * Calls ApiClient.api against StubServer, whose station takes code ABC123 and token tok-1. One
 * test checks login success and refusal. The other checks that the circuit breaker opens per path
 * and lets a call through again once its open window has passed, which the test reaches by editing
 * the breaker's state by reflection.
 */
package com.selronix.player.sync.api

import com.selronix.player.stubs.StubServer
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {

    private val server = StubServer.shared

    @Before
    fun setUp() {
        server.reset()
        server.addStation("ABC123", "tok-1", "st-1")
    }

    @Test
    fun `a good activation code gets a token, a wrong one the server's refusal`() = runBlocking {
        val ok = ApiClient.api.login(LoginRequest("ABC123", "2026-01-01 10:00:00")).body()!!
        assertEquals("tok-1", ok.token)
        assertEquals("st-1", ok.stationId)

        val refused = ApiClient.api.login(LoginRequest("WRONG", "2026-01-01 10:00:00"))
        // A wrong code is not an HTTP error: the refusal is a 200 with a null token and the
        // server's message.
        assertTrue(refused.isSuccessful)
        assertNull(refused.body()!!.token)
        assertEquals("Código de ativação inválido", refused.body()!!.message)
    }

    @Test
    fun `the circuit opens on a path after five 5xx and lets a call through after its window`() = runBlocking {
        val call = suspend { ApiClient.api.validate(ValidateRequest("tok-1")) }
        server.failPaths["validate.php"] = 500
        // The five 500s still come back as responses. After them the breaker answers validate.php
        // itself with an IOException, even though the server would now succeed.
        repeat(5) { assertEquals(500, call().code()) }
        server.failPaths.clear()
        try {
            call()
            fail("circuit should be open")
        } catch (e: IOException) {
            assertTrue(e.message!!.contains("Circuit breaker open"))
        }
        // Only validate.php is open
        assertEquals("tok-1", ApiClient.api.login(LoginRequest("ABC123", "2026-01-01 10:00:00")).body()!!.token)

        passBreakerWindow()
        // "H" is the station's default format, so this reply came from the server.
        assertEquals("H", call().body()!!.data!!.formato)
    }

    /** The breaker reads the wall clock and ApiClient keeps it private: move its open windows 5 min back. */
    private fun passBreakerWindow() {
        val breaker = ApiClient::class.java.getDeclaredField("circuitBreaker").apply { isAccessible = true }.get(ApiClient)
        @Suppress("UNCHECKED_CAST")
        val states = CircuitBreaker::class.java.getDeclaredField("states").apply { isAccessible = true }
            .get(breaker) as Map<String, CircuitBreaker.State>
        // Takes 300,000 ms off the openUntil of every path in the map.
        states.values.forEach { it.openUntil -= 5 * 60 * 1000L }
    }
}
