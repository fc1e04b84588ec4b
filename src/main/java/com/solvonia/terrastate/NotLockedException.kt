package com.solvonia.terrastate

/**
 * Exception that is thrown when an action requires a lock, but the lock is missing.
 */
class NotLockedException: Exception()
