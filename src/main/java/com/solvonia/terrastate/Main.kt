package com.solvonia.terrastate

import org.koin.Koin
import org.koin.log.EmptyLogger

fun main(args: Array<String>) {
    // Set before run so Koin logs nothing during startup.
    Koin.logger = EmptyLogger()
    Main().run(args)
}
