/*
 * Guards every path with HTTP Basic authentication through a Spark before-filter that is
 * registered when the controller is built. Missing, malformed or rejected credentials get a 401
 * with a challenge header; otherwise the request goes on.
 */
package com.solvonia.terrastate

import java.util.Base64
import org.koin.spark.SparkController
import spark.Response
import spark.kotlin.before
import spark.kotlin.halt

class AuthController(authService: AuthService) : SparkController {

    init {
        before("/*") {
            val authString = request.headers("Authorization")
            if (authString == null) {
                requestAuthentication(response)
            } else {
                try {
                    // The split happens only at the first colon, so "user:p:w" gives password
                    // "p:w"; with no colon, taking the second component throws
                    // IndexOutOfBoundsException.
                    val (username, password) = Base64.getDecoder()
                        .decode(authString.replace("Basic", "").trim()).toString(Charsets.UTF_8).split(":", limit = 2)

                    authService.authenticate(username, password.toCharArray())
                } catch (ex: InvalidCredentialsException) {
                    requestAuthentication(response)
                } catch (ex: IllegalArgumentException) {
                    // Not base64.
                    requestAuthentication(response)
                } catch (ex: IndexOutOfBoundsException) {
                    // No colon, so no password.
                    requestAuthentication(response)
                }
            }
        }
    }

    private fun requestAuthentication(response: Response) {
        response.header("WWW-Authenticate", "Basic realm=\"TerraState\"")
        // halt throws, ending the request here.
        halt(401)
    }
}
