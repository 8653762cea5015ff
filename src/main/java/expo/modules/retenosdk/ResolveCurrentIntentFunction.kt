/*
 * Resolves the promise with the current activity's intent as parsed by the module, or with null
 * when no activity is available; args is ignored.
 */
package expo.modules.retenosdk

import expo.modules.kotlin.Promise

class ResolveCurrentIntentFunction(private val module: ExpoRetenoSdkModule) :
  Function2<Array<Any?>, Promise, Unit> {

  override fun invoke(args: Array<Any?>, promise: Promise) {
    val activity = module.appContext.currentActivity
    if (activity == null) {
      promise.resolve(null)
    } else {
      promise.resolve(module.parseRetenoIntent(activity.intent))
    }
  }
}
