package com.solvonia.terrastate

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Builds the Gson that StateService and TerraController share, reading and writing LockInfo under
 * Terraform's keys.
 */
object TerraGson {
    fun build(): Gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .create()
}
