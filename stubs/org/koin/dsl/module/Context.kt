// Stand-in for Koin 0.9's module DSL (org.koin is served by no registry): applicationContext
// collects singleton bean definitions, each found by its own type and by every type bound to it.
package org.koin.dsl.module

import kotlin.reflect.KClass
import org.koin.standalone.StandAloneContext

fun applicationContext(init: Context.() -> Unit) = Context().apply(init)

class Context {
    val definitions = mutableListOf<BeanDefinition<*>>()

    inline fun <reified T : Any> bean(noinline definition: Context.() -> T) =
            BeanDefinition(T::class, this, definition).also { definitions += it }

    /** Resolves another bean by its type. */
    inline fun <reified T : Any> get(): T = StandAloneContext.get(T::class)
}

class BeanDefinition<T : Any>(type: KClass<T>, context: Context, definition: Context.() -> T) {
    val types = mutableListOf<KClass<*>>(type)
    val instance: T by lazy { context.definition() }

    infix fun bind(type: KClass<*>) = apply { types += type }
}
