/*
 * Stores user names with salted PBKDF2 password hashes in a users.properties file under the given
 * base directory, creating both if they are absent. The in-memory Properties is reloaded from disk
 * before each authentication, and addUser and removeUser rewrite the whole file after changing it.
 * encryptPassword produces the "iterations:salt:hash" string that validatePassword later parses,
 * so the two must agree on layout and hex encoding. Public methods that touch the map are
 * synchronized on the instance.
 */
package com.solvonia.terrastate

import com.solvonia.terrastate.InvalidArgumentException.Messages
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import java.util.Arrays
import java.util.Properties
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class AuthService(baseDir: Path) {

    private val usersFile: Path = baseDir.resolve("users.properties").normalize().toAbsolutePath()
    private val users: Properties = Properties()
    /**
     * Millisecond timestamp of the last load; the initial 0 forces the first load.
     */
    private var lastUserLoadTime: Long = 0

    @Synchronized
    private fun loadUsers() {
        // Reloads unless a load already happened in this same millisecond, so edits to the file
        // are picked up on nearly every call.
        if (lastUserLoadTime < System.currentTimeMillis()) {
            ensureUsersFileExists()
            // Cleared first so users deleted from the file don't linger in memory.
            users.clear()
            FileInputStream(usersFile.toFile()).use { users.load(it) }
            lastUserLoadTime = System.currentTimeMillis()
        }
    }

    private fun ensureUsersFileExists() {
        if (!Files.exists(usersFile)) {
            Files.createFile(usersFile)
        }
    }

    init {
        // The directory must exist before loadUsers creates the file inside it.
        Files.createDirectories(baseDir)
        loadUsers()
    }

    @Synchronized
    fun authenticate(username: String, password: CharArray) {
        loadUsers()
        // Unknown users and wrong passwords both end in the same exception.
        if (users.containsKey(username)) {
            val goodHash = users.getProperty(username)
            if (validatePassword(password, goodHash)) {
                return
            }
        }
        throw InvalidCredentialsException()
    }

    fun encryptPassword(password: CharArray): String {
        if (password.isEmpty()) {
            throw InvalidArgumentException(Messages.EMPTY_PASSWORD)
        }
        val random = SecureRandom()
        val salt = ByteArray(PBKDF2_SALT_BYTES)
        random.nextBytes(salt)
        val hash = pbkdf2(password, salt, PBKDF2_ITERATIONS, HASH_BYTES)
        // Stored as "iterations:saltHex:hashHex", e.g. "1300000:" plus 48 hex chars, ":", plus 48 hex
        // chars for 24-byte salt and hash. validatePassword parses this layout.
        return "$PBKDF2_ITERATIONS" + ":" + toHex(salt) + ":" + toHex(hash)
    }

    private fun validatePassword(password: CharArray, goodHash: String): Boolean {
        // Splits the stored string into iterations, salt hex and hash hex; the hash is recomputed
        // with the stored iteration count and length, so entries made with other parameters still
        // verify.
        val params = goodHash.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
        val iterations = Integer.parseInt(params[0])
        val salt = fromHex(params[1])
        val hash = fromHex(params[2])
        val testHash = pbkdf2(password, salt, iterations, hash.size)
        return Arrays.equals(hash, testHash)
    }

    private fun pbkdf2(password: CharArray, salt: ByteArray, iterations: Int, bytes: Int): ByteArray {
        // PBEKeySpec takes the key length in bits, hence bytes * 8: 24 bytes gives 192.
        val spec = PBEKeySpec(password, salt, iterations, bytes * 8)
        try {
            val skf = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM)
            return skf.generateSecret(spec).encoded
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Could not hash password.", e)
        } catch (e: InvalidKeySpecException) {
            throw RuntimeException("Could not hash password.", e)
        }

    }

    private fun toHex(array: ByteArray): String {
        val bi = BigInteger(1, array)
        val hex = bi.toString(16)
        // BigInteger drops leading zeros, so the string is left-padded back to two hex digits per
        // byte; e.g. bytes 00 0f give "f", padding 3 yields "000f".
        val paddingLength = array.size * 2 - hex.length
        return if (paddingLength > 0) {
            String.format("%0" + paddingLength + "d", 0) + hex
        } else {
            hex
        }
    }

    private fun fromHex(hex: String): ByteArray {
        val binary = ByteArray(hex.length / 2)
        for (i in binary.indices) {
            // Each pair of hex characters becomes one byte; values above 127 wrap to negative
            // bytes via toByte.
            binary[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16).toByte()
        }
        return binary
    }

    @Synchronized
    fun addUser(username: String, password: CharArray) {
        if (username.isEmpty()) {
            throw InvalidArgumentException(Messages.EMPTY_USERNAME)
        } else if (users.containsKey(username)) {
            throw InvalidArgumentException(Messages.USER_ALREADY_EXISTS)
        }

        users[username] = encryptPassword(password)

        ensureUsersFileExists()
        // Writes the whole map over the file, with an empty header comment.
        FileOutputStream(usersFile.toFile()).use { users.store(it, "") }
    }

    @Synchronized
    fun removeUser(username: String) {
        if (!users.containsKey(username)) {
            throw InvalidArgumentException(Messages.USER_DOES_NOT_EXIST)
        }

        users.remove(username)

        ensureUsersFileExists()
        FileOutputStream(usersFile.toFile()).use { users.store(it, "") }
    }

    companion object {
        private const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1"
        private const val PBKDF2_SALT_BYTES = 24
        private const val PBKDF2_ITERATIONS = 1300000
        private const val HASH_BYTES = 24
    }
}
