/*
 * Entry point that parses command-line options and, through Koin, either runs one user-management
 * command or starts the HTTP server. The first matching option wins: generating a password hash,
 * then adding a user, then removing one; with none set, the Spark server starts on port 9999 with
 * the controllers. Input errors print their message, and argument-parser exits are reported under
 * the name terraState.
 */
package com.solvonia.terrastate

import com.xenomachina.argparser.ArgParser
import com.xenomachina.argparser.SystemExitException
import org.koin.Koin
import org.koin.dsl.module.applicationContext
import org.koin.log.EmptyLogger
import org.koin.spark.SparkController
import org.koin.spark.runControllers
import org.koin.spark.start
import org.koin.standalone.KoinComponent
import org.koin.standalone.StandAloneContext.startKoin
import org.koin.standalone.inject

fun main(args: Array<String>) {
    // Silences Koin's own logging before anything starts.
    Koin.logger = EmptyLogger()
    Main().run(args)
}

class Main : KoinComponent {

    fun run(args: Array<String>) {
        try {
            val parsedArgs = ArgParser(args).parseInto(::TerraStateArgs)

            val appModule = applicationContext {
                bean { TerraGson.build() }
                bean { StateService(parsedArgs.workDir, parsedArgs.history, get()) }
                bean { AuthService(parsedArgs.workDir) }
                // Both controllers are bound as SparkController so they can be looked up by that
                // type when the server runs.
                bean { AuthController(get()) } bind SparkController::class
                bean { TerraController(get(), get()) } bind SparkController::class
            }

            when {
                parsedArgs.generatePassword -> {
                    startKoin(listOf(appModule))
                    val authService: AuthService by inject()

                    println(authService.encryptPassword(askPassword()))
                }
                parsedArgs.addUser.isNotEmpty() -> {
                    startKoin(listOf(appModule))
                    val authService: AuthService by inject()

                    authService.addUser(parsedArgs.addUser, askPassword())
                }
                parsedArgs.removeUser.isNotEmpty() -> {
                    startKoin(listOf(appModule))
                    val authService: AuthService by inject()

                    authService.removeUser(parsedArgs.removeUser)
                }
                else -> {
                    start(9999, listOf(appModule)) {
                        runControllers()
                    }
                }
            }
        } catch (ex: InvalidArgumentException) {
            println(ex.errorMessage)
        } catch (ex: SystemExitException) {
            ex.printAndExit("terraState")
        }
    }

    private fun askPassword(): CharArray {
        // Reads the password from the console without echoing it.
        return System.console().readPassword("Password:")
    }
}
