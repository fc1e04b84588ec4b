// Stand-in for Koin 0.9's Koin object (org.koin is served by no registry): holds the logger that
// this replacement writes its start-up lines to.
package org.koin

import org.koin.log.Logger

object Koin {
    var logger: Logger = Logger { println(it) }
}
