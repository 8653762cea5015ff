/* Part of the in-memory SDK replacement in stubs/: told of each step of an in-app message, with its data. */
package com.reteno.core.view.iam.callback

interface InAppLifecycleCallback {
    fun beforeDisplay(data: Map<String, Any?>)
    fun onDisplay(data: Map<String, Any?>)
    fun beforeClose(data: Map<String, Any?>)
    fun afterClose(data: Map<String, Any?>)
    fun onError(data: Map<String, Any?>)
}
