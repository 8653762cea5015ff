/*
 * Works like the two-argument variant, but reads the promise out of the argument array itself.
 */
package expo.modules.retenosdk

import expo.modules.kotlin.Promise

class ResolveCurrentIntentSingleFunction(private val module: ExpoRetenoSdkModule) :
  Function1<Array<Any?>, Unit> {

  override fun invoke(args: Array<Any?>) {
    // The promise is passed as the only argument
    val promise = args[0] as Promise
    val activity = module.appContext.currentActivity

    if (activity == null) {
      promise.resolve(null)
    } else {
      promise.resolve(module.parseRetenoIntent(activity.intent))
    }
  }
}
