/*
 * Maps HTTP calls on the root path to StateService. GET returns the state, while POST stores the
 * body and DELETE clears the state, both under the lock id from the ID query parameter. The custom
 * LOCK and UNLOCK methods parse the body as LockInfo. Lock conflicts answer 423 with the holder as
 * JSON, and writing without a lock answers 428.
 */
package com.solvonia.terrastate

import com.google.gson.Gson
import org.koin.spark.SparkController
import spark.kotlin.after
import spark.kotlin.delete
import spark.kotlin.get
import spark.kotlin.halt
import spark.kotlin.post

class TerraController(private val stateService: StateService, private val gson: Gson) : SparkController {

    companion object {
        private const val OK = 200
        private const val LOCKED = 423
        private const val PRECONDITION_REQUIRED = 428
    }

    init {

        // LOCK and UNLOCK are matched by method name inside an after filter, and halt ends the
        // response with the status chosen here.
        after("/") {
            if ("LOCK" == requestMethod()) {
                try {
                    stateService.lock(gson.fromJson(request.body(), LockInfo::class.java))
                    halt(OK)
                } catch (ex: AlreadyLockedException) {
                    halt(LOCKED, gson.toJson(ex.lockHolder))
                }
            } else if ("UNLOCK" == requestMethod()) {
                try {
                    stateService.unlock(gson.fromJson(request.body(), LockInfo::class.java))
                    halt(OK)
                } catch (ex: AlreadyLockedException) {
                    halt(LOCKED, gson.toJson(ex.lockHolder))
                }
            }
        }

        get("/") {
            stateService.getState()
        }

        post("/") {
            try {
                val state = request.body()
                stateService.setState(request.queryMap("ID").value(), state)
                halt(OK)
            } catch (ex: AlreadyLockedException) {
                halt(LOCKED, gson.toJson(ex.lockHolder))
            } catch (ex: NotLockedException) {
                halt(PRECONDITION_REQUIRED)
            }
        }

        delete("/") {
            try {
                stateService.delete(request.queryMap("ID").value())
            } catch (ex: AlreadyLockedException) {
                halt(LOCKED, gson.toJson(ex.lockHolder))
            } catch (ex: NotLockedException) {
                halt(PRECONDITION_REQUIRED)
            }
        }
    }

}
