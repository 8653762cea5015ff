/* Part of the in-memory SDK replacement in stubs/: a listener that takes one value. */
package com.reteno.core.util

fun interface Procedure<T> {
    fun execute(value: T)
}
