/*
 * Exception that carries the LockInfo of whoever already holds a lock.
 */
package com.solvonia.terrastate

class AlreadyLockedException(val lockHolder: LockInfo) : Exception()
