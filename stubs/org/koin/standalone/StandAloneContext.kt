// Stand-in for Koin 0.9's standalone context (org.koin is served by no registry): startKoin loads
// the modules' definitions, and beans are looked up by type.
package org.koin.standalone

import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.dsl.module.BeanDefinition
import org.koin.dsl.module.Context

interface KoinComponent

inline fun <reified T : Any> KoinComponent.inject(): Lazy<T> = lazy { StandAloneContext.get(T::class) }

object StandAloneContext {
    private var definitions = listOf<BeanDefinition<*>>()

    fun startKoin(modules: List<Context>) {
        definitions = modules.flatMap { it.definitions }
        Koin.logger.log("[Koin] ${definitions.size} definitions loaded")
    }

    fun <T : Any> get(type: KClass<T>): T =
            getAll(type).singleOrNull() ?: throw IllegalStateException("No single bean of ${type.java.name}")

    fun <T : Any> getAll(type: KClass<T>): List<T> =
            definitions.filter { type in it.types }.map { type.java.cast(it.instance) }
}
