/*
 * Runs the server end to end over HTTP against one data folder shared by all tests, sending GET,
 * POST and DELETE on the state and the custom LOCK and UNLOCK methods. Every request goes through
 * send, and lock replies are checked as exact strings against lockInfo. The server and folder
 * outlive each test, and test order is not fixed, so each test that takes a lock releases it at
 * its end.
 */
package com.solvonia.terrastate

import com.sun.management.UnixOperatingSystemMXBean
import java.lang.management.ManagementFactory
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Starts the server once, as main does, on a temporary folder with history on; it listens on 9999. */
class ServerTest {

    companion object {
        private val dir: Path = Files.createTempDirectory("terrastate")
        private val client = HttpClient.newHttpClient()

        /**
         * The user is added before the server starts so that every request below can authenticate
         * as alice.
         */
        @BeforeAll
        @JvmStatic
        fun startServer() {
            AuthService(dir).addUser("alice", "secret".toCharArray())
            Main().run(arrayOf("-d", dir.toString(), "--history"))
        }
    }

    /**
     * A null auth sends no Authorization header; otherwise the user:password pair is
     * Base64-encoded into a Basic header. The query, such as ?ID=a, is appended to the root path,
     * and method accepts the LOCK and UNLOCK verbs.
     */
    private fun send(method: String, query: String = "", body: String = "", auth: String? = "alice:secret"): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI("http://localhost:9999/$query"))
                .method(method, HttpRequest.BodyPublishers.ofString(body))
        auth?.let { request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(it.toByteArray())) }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * The keys are the upper camel case names TerraGson uses, with ID as LockInfo maps it. The id
     * also feeds Who, so replies from different holders differ.
     */
    private fun lockInfo(id: String) = """{"ID":"$id","Operation":"OperationTypeApply","Info":"",""" +
            """"Who":"$id@host","Version":"1.5.0","Created":"2026-12-17T20:00:00Z","Path":""}"""

    /**
     * Expects 423 Locked with the holder's lock info as the body. The comparison is an exact
     * string match, so the server must return these keys in this order.
     */
    private fun assertHeldBy(id: String, response: HttpResponse<String>) {
        assertEquals(423, response.statusCode())
        assertEquals(lockInfo(id), response.body())
    }

    @Test
    fun `serves the state kept in the data directory`() {
        Files.writeString(dir.resolve("state"), "kept")
        assertEquals("kept", send("GET").body())
    }

    @Test
    fun `reads an empty state when none is stored`() {
        Files.deleteIfExists(dir.resolve("state"))
        val response = send("GET")
        assertEquals(200, response.statusCode())
        assertEquals("", response.body())
    }

    @Test
    fun `asks for Basic credentials when they are missing or wrong`() {
        for (auth in listOf(null, "alice:wrong")) {
            val response = send("GET", auth = auth)
            assertEquals(401, response.statusCode())
            assertEquals("Basic realm=\"TerraState\"", response.headers().firstValue("WWW-Authenticate").get())
        }
    }

    @Test
    fun `locks and answers the holder to another lock`() {
        assertEquals(200, send("LOCK", body = lockInfo("a")).statusCode())
        assertEquals(lockInfo("a"), Files.readString(dir.resolve("state.lock")))
        // A second LOCK while a holds the lock fails, and the reply names a, not b.
        assertHeldBy("a", send("LOCK", body = lockInfo("b")))
        send("UNLOCK", body = lockInfo("a"))
    }

    @Test
    fun `writes the state only under the held lock`() {
        send("LOCK", body = lockInfo("a"))
        assertEquals(200, send("POST", "?ID=a", "written").statusCode())
        // A POST with a foreign ID is refused and leaves the earlier write in place, as the next
        // GET shows.
        assertHeldBy("a", send("POST", "?ID=b", "other"))
        assertEquals("written", send("GET").body())
        send("UNLOCK", body = lockInfo("a"))
    }

    @Test
    fun `unlocks only for the holder`() {
        send("LOCK", body = lockInfo("a"))
        assertHeldBy("a", send("UNLOCK", body = lockInfo("b")))
        assertEquals(200, send("UNLOCK", body = lockInfo("a")).statusCode())
        assertFalse(Files.exists(dir.resolve("state.lock")))
        // Unlocking when no lock is held still answers 200.
        assertEquals(200, send("UNLOCK", body = lockInfo("a")).statusCode())
    }

    @Test
    fun `deletes the state only under the held lock`() {
        send("LOCK", body = lockInfo("a"))
        send("POST", "?ID=a", "to delete")
        assertHeldBy("a", send("DELETE", "?ID=b"))
        assertEquals(200, send("DELETE", "?ID=a").statusCode())
        assertEquals("", send("GET").body())
        send("UNLOCK", body = lockInfo("a"))
    }

    @Test
    fun `requires a lock to write or delete`() {
        // With no lock held, writes and deletes get 428.
        assertEquals(428, send("POST", "?ID=a", "state").statusCode())
        assertEquals(428, send("DELETE", "?ID=a").statusCode())
    }

    @Test
    fun `keeps each previous state in history`() {
        send("LOCK", body = lockInfo("a"))
        for (state in listOf("first", "second", "third")) {
            Thread.sleep(5)
            assertEquals(200, send("POST", "?ID=a", state).statusCode())
        }
        send("UNLOCK", body = lockInfo("a"))
        val stateService = StateService(dir, true, TerraGson.build())
        // Each POST archives the state it replaces. After first, second and third, the last two
        // entries are first and second, and third is the live state. Earlier tests may leave older
        // entries, hence takeLast.
        val history = stateService.listHistory().takeLast(2)
        assertEquals(listOf("first", "second"), history.map { stateService.getHistory(it) })
        // The descriptor count needs the Unix-only MXBean. One hundred listings must add fewer
        // than 50 open descriptors.
        val system = ManagementFactory.getOperatingSystemMXBean() as UnixOperatingSystemMXBean
        val openFiles = system.openFileDescriptorCount
        repeat(100) { stateService.listHistory() }
        assertTrue(system.openFileDescriptorCount < openFiles + 50, "listHistory leaves directories open")
        assertTrue(StateService(Files.createTempDirectory("nohistory"), false, TerraGson.build()).listHistory().isEmpty())
    }
}
