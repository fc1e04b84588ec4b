/*
 * Checks AuthService's password hashes and user file, and the command-line user removal and option
 * parsing, without starting the server. JUnit makes a new instance per test, so each test gets its
 * own temporary folder.
 */
package com.solvonia.terrastate

import com.xenomachina.argparser.ArgParser
import com.xenomachina.argparser.SystemExitException
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringWriter
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UsersTest {

    private val dir = Files.createTempDirectory("users")

    /**
     * Runs action, requires an InvalidArgumentException, and compares its errorMessage with the
     * given entry's.
     */
    private fun assertMessage(message: InvalidArgumentException.Messages, action: () -> Unit) =
            assertEquals(message.errorMessage, assertThrows(InvalidArgumentException::class.java, action).errorMessage)

    @Test
    fun `generates a password hash that verifies only its password`() {
        val hash = AuthService(dir).encryptPassword("pw".toCharArray())
        assertTrue(hash.matches(Regex("1300000:[0-9a-f]{48}:[0-9a-f]{48}")), hash)
        Files.writeString(dir.resolve("users.properties"), "carol=$hash")
        // A new AuthService on the folder reads the hand-written line. authenticate returns
        // normally for the right password and throws for a wrong one.
        val authService = AuthService(dir)
        authService.authenticate("carol", "pw".toCharArray())
        assertThrows(InvalidCredentialsException::class.java) { authService.authenticate("carol", "px".toCharArray()) }
        assertMessage(InvalidArgumentException.Messages.EMPTY_PASSWORD) { authService.encryptPassword(CharArray(0)) }
    }

    @Test
    fun `adds a user once`() {
        // Separate instances show that the user is kept in the folder, not only in one object.
        AuthService(dir).addUser("bob", "pw".toCharArray())
        AuthService(dir).authenticate("bob", "pw".toCharArray())
        assertMessage(InvalidArgumentException.Messages.USER_ALREADY_EXISTS) {
            AuthService(dir).addUser("bob", "other".toCharArray())
        }
    }

    @Test
    fun `removes a user and reports an unknown one`() {
        AuthService(dir).addUser("bob", "pw".toCharArray())
        val out = ByteArrayOutputStream()
        val console = System.out
        // Output goes to an autoflushing buffer and is restored in finally, so a failure cannot
        // leave System.out captured.
        System.setOut(PrintStream(out, true))
        try {
            Main().run(arrayOf("-d", dir.toString(), "-r", "bob"))
            // The second removal reports USER_DOES_NOT_EXIST on standard output instead of
            // throwing out of run.
            Main().run(arrayOf("-d", dir.toString(), "-r", "bob"))
        } finally {
            System.setOut(console)
        }
        assertFalse(Files.readString(dir.resolve("users.properties")).contains("bob="))
        assertTrue(out.toString().contains(InvalidArgumentException.Messages.USER_DOES_NOT_EXIST.errorMessage))
    }

    @Test
    fun `prints the usage and rejects an unknown option`() {
        // --help makes ArgParser throw SystemExitException, and printUserMessage renders the usage
        // text at width 120.
        val help = assertThrows(SystemExitException::class.java) { ArgParser(arrayOf("--help")).parseInto(::TerraStateArgs) }
        val usage = StringWriter().also { help.printUserMessage(it, "terraState", 120) }.toString()
        assertTrue(usage.contains("-a USERNAME, --add-user USERNAME"), usage)
        val unknown = assertThrows(SystemExitException::class.java) { ArgParser(arrayOf("--bogus")).parseInto(::TerraStateArgs) }
        assertEquals("unrecognized option '--bogus'", unknown.message)
    }
}
