/* Part of the in-memory SDK replacement in stubs/: how the SDK hands back a result or a failure. */
package com.reteno.core.domain.callback.appinbox

interface RetenoResultCallback<T> {
    fun onSuccess(result: T)
    fun onFailure(message: String?)
}
