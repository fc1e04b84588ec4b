// Stand-in for Koin 0.9's loggers (org.koin is served by no registry).
package org.koin.log

fun interface Logger {
    fun log(msg: String)
}

class EmptyLogger : Logger {
    override fun log(msg: String) {}
}
