/*
 * Thrown when authentication fails, for an unknown user or a wrong password.
 */
package com.solvonia.terrastate

class InvalidCredentialsException : java.lang.Exception()
