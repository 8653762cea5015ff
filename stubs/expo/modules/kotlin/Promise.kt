/*
 * Stand-in for the Expo modules core host (no Maven artifact exists): the promise that an
 * AsyncFunction settles, the app context the host hands in, and the host's side of a promise.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?, cause: Throwable?)
}

class AppContext(val reactContext: Context?, val currentActivity: Activity?)

class HostPromise : Promise {
    var settled = false
    var value: Any? = null
    var error: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        settled = true
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
        error = "$code: $message"
        settled = true
    }
}
