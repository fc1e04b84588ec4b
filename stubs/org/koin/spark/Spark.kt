// Stand-in for koin-spark 0.9 (org.koin is served by no registry): starts Spark with the modules
// loaded and creates the controllers, whose init blocks register the routes.
package org.koin.spark

import org.koin.Koin
import org.koin.dsl.module.Context
import org.koin.standalone.StandAloneContext
import spark.Spark

interface SparkController

fun start(port: Int, modules: List<Context>, init: () -> Unit) {
    Spark.port(port)
    StandAloneContext.startKoin(modules)
    init()
    Spark.awaitInitialization()
    Koin.logger.log("[Koin] Spark started on port $port")
}

/** Creates every bean bound to SparkController. */
fun runControllers() {
    StandAloneContext.getAll(SparkController::class)
}
