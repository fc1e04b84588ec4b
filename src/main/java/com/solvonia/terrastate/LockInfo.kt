package com.solvonia.terrastate

import com.google.gson.annotations.SerializedName

/**
 * Terraform's lock info. TerraGson names the other fields in upper camel case (Operation, Info, Who,
 * Version, Created, Path), so every key sent with LOCK is stored and handed back to a blocked caller.
 */
class LockInfo(
        @SerializedName("ID") val id: String = "",
        val operation: String = "",
        val info: String = "",
        val who: String = "",
        val version: String = "",
        val created: String = "",
        val path: String = ""
)
