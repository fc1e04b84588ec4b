/*
 * Stores one state text and a JSON lock record as files under a base directory, and can archive
 * each replaced state into a history folder. Callers take the lock with lock, then pass the same
 * id to setState or delete, which compare it with the id in the lock file before writing. unlock
 * clears the lock for that id. History files are named by UTC timestamps, so listHistory and
 * getHistory use one shared formatter to map between names and instants.
 */
package com.solvonia.terrastate

import com.google.gson.Gson
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import java.time.temporal.TemporalAccessor
import java.util.Collections
import java.util.Locale
import kotlin.streams.asSequence

class StateService(baseDir: Path, private val history: Boolean, private val gson: Gson) {

    companion object {
        private val fileCharset =  StandardCharsets.UTF_8

        /**
         * Produces fixed-width names of 17 digits in UTC: 14 for year through second plus 3 for
         * milliseconds. Because of the fixed width, sorting the names as text also sorts them by
         * time.
         */
        internal var pattern: DateTimeFormatter = DateTimeFormatterBuilder()
                .appendPattern("yyyyMMddHHmmss")
                .appendValue(ChronoField.MILLI_OF_SECOND, 3)
                .toFormatter()
                .withLocale(Locale.ENGLISH)
                .withZone(ZoneOffset.UTC)
    }

    private val statePath: Path
    private val historyPath: Path
    private val lockFile: Path
    private val stateFile: Path

    init {
        statePath = baseDir
                .normalize()
                .toAbsolutePath()

        historyPath = statePath.resolve("history")
        lockFile = statePath.resolve("state.lock")
        stateFile = statePath.resolve("state")

        Files.createDirectories(statePath)


        // The history folder is created only when history is on. Without it, listHistory gets an
        // IOException from listing the folder and returns an empty list.
        if (history) {
            Files.createDirectories(historyPath)
        }
    }

    /**
     * CREATE_NEW makes the write fail if the file already exists. So a caller that got past the
     * isLocked check still cannot overwrite another holder's lock.
     */
    private fun writeLockFile(lockInfo: LockInfo) {
        Files.write(lockFile,
                gson.toJson(lockInfo).toByteArray(fileCharset),
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.SYNC
        )
    }

    private fun loadLockFile(): LockInfo = gson.fromJson(
            String(Files.readAllBytes(lockFile), fileCharset),
            LockInfo::class.java
    )

    private fun deleteLockFile() {
        Files.delete(lockFile)
    }

    private fun writeStateFile(state: String) {

        // Copies the old state before it is truncated; doing these steps the other way round would
        // archive the new content instead.
        handleHistory()

        Files.write(stateFile,
                state.toByteArray(fileCharset),
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.SYNC
        )
    }

    private fun loadStateFile(): String {

        if (Files.exists(stateFile)) {
            return String(Files.readAllBytes(stateFile), fileCharset)
        }

        return ""
    }

    /**
     * Clearing writes an empty state rather than removing the file, so the previous content still
     * goes to history.
     */
    private fun deleteStateFile() {
        writeStateFile("")
    }

    private fun handleHistory() {

        if (history && Files.exists(stateFile)) {
            Files.copy(stateFile, historyPath.resolve(pattern.format(Instant.now())))
        }
    }

    private fun isLocked(): Boolean {
        return Files.exists(lockFile) && Files.isRegularFile(lockFile)
    }

    /**
     * Checks isLocked first, so loadLockFile is not reached when no lock file exists.
     */
    private fun canPerformAction(id: String): Boolean {
        return isLocked() && loadLockFile().id == id
    }

    fun lock(lockInfo: LockInfo) {

        if (isLocked()) {
            throw AlreadyLockedException(loadLockFile())
        }

        writeLockFile(lockInfo)
    }

    /**
     * Unlocking when no lock exists does nothing. A different id raises AlreadyLockedException
     * carrying the current holder.
     */
    fun unlock(lockInfo: LockInfo) {

        if (isLocked()) {
            if (canPerformAction(lockInfo.id)) {
                deleteLockFile()
            } else {
                throw AlreadyLockedException(loadLockFile())
            }
        }

    }

    fun getState(): String {
        return loadStateFile()
    }

    fun setState(id: String, state: String) {
        if (!isLocked()) {
            throw NotLockedException()
        }

        if (canPerformAction(id)) {
            writeStateFile(state)
        } else {
            throw AlreadyLockedException(loadLockFile())
        }
    }

    fun delete(id: String) {
        if (!isLocked()) {
            throw NotLockedException()
        }

        if (canPerformAction(id)) {

            if (stateFileExists()) {
                deleteStateFile()
            }

        } else {
            throw AlreadyLockedException(loadLockFile())
        }
    }

    private fun stateFileExists(): Boolean = Files.exists(stateFile)

    /**
     * Names are sorted as text before parsing, which gives chronological order.
     */
    fun listHistory(): List<TemporalAccessor> {
        return try {
            Files.list(historyPath).use { stream ->
                stream.asSequence()
                        .sorted()
                        .map { path -> path.fileName.toString() }
                        .map { str -> LocalDateTime.parse(str, pattern).toInstant(ZoneOffset.UTC) }
                        .toList()
            }
        } catch (ex: IOException) {
            Collections.emptyList()
        }
    }

    fun getHistory(timestamp: TemporalAccessor): String {

        // An Instant from listHistory formats back to the exact file name it came from. An unknown
        // timestamp yields an empty string.
        val file = historyPath.resolve(pattern.format(timestamp))

        return if (Files.exists(file)) {
            String(Files.readAllBytes(file), fileCharset)
        } else {
            ""
        }
    }
}
