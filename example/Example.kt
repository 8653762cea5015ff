/*
 * Starts the module as the Expo host would, under Robolectric, calls each JavaScript function by
 * name and prints each result and event. Run: mvn -q test -Dtest=Example
 */
package example

import android.app.Activity
import android.content.Intent
import com.reteno.core.AppInboxMessage
import com.reteno.core.Reteno
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.retenosdk.ExpoRetenoSdkModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // getInitialNotification returns the opening intent's extras only when es_interaction_id
        // is present, so this extra makes that call resolve with a map instead of null.
        val opened = Intent().putExtra("es_interaction_id", "interaction-1")
        val activity = Robolectric.buildActivity(Activity::class.java, opened).setup().get()
        val module = ExpoRetenoSdkModule()
        module.appContext = AppContext(RuntimeEnvironment.getApplication(), activity)
        module.eventListener = { name, body -> println("event $name $body") }
        val js = module.definition()
        js.onCreate()
        // Prints the error when the promise was rejected and the value otherwise; callAsync
        // catches thrown exceptions and rejects with ERR_FUNCTION_CALL, so a failing call prints
        // instead of ending the run.
        fun call(name: String, vararg args: Any?) = println("$name -> " + js.callAsync(name, *args).let { it.error ?: it.value })

        // 'all' turns on all five lifecycle tracking flags.
        call("initialize", mapOf("accessKey" to "example-key", "lifecycleTrackingOptions" to "all"))
        call("requestNotificationPermission")
        call("getInitialNotification")
        ExpoRetenoSdkModule.onClickNotification(mapOf("title" to "Sale"))
        Reteno.dismissPush(null)
        call("setNotificationGroupingRule", mapOf("groupKey" to "orders"))
        call("updateUserAttributes", mapOf("userId" to "user-1", "userAttributes" to mapOf("email" to "ann@example.com")))
        call("logEvent", mapOf("eventTypeKey" to "signup", "parameters" to mapOf("plan" to "pro")))
        call("logEcomEventSearchRequest", mapOf("search" to "shoes"))
        call("forcePushData")
        // getInstance works only after initialize has run; before that it throws.
        val sdk = Reteno.getInstance()
        println("sent ${sdk.sentEvents.map { it.typeKey }}")
        sdk.putRecommendations("variant-1", listOf(mapOf("productId" to "p2"), mapOf("productId" to "p3")))
        // variant-1 holds p2 and p3; p3 is listed in productIds and excluded, so only p2 is
        // returned.
        call("getRecommendations", mapOf("recomVariantId" to "variant-1", "productIds" to listOf("p3")))
        call("setInAppLifecycleCallback")
        // While paused, the message shown next is held rather than displayed; resuming displays
        // it, and the lifecycle callback set just before prints its events then.
        call("pauseInAppMessages", true)
        sdk.showInAppMessage(mapOf("id" to "in-app-1", "content" to "<p>Sale</p>"))
        call("pauseInAppMessages", false)
        call("startListeningForUnreadMessages")
        sdk.receiveInboxMessage(AppInboxMessage("inbox-1", mapOf("title" to "Welcome")))
        call("getAppInboxMessages", mapOf("page" to 1, "pageSize" to 10))
        call("markAllAsOpened")
        call("setAutoOpenLinks", true)
        call("getAutoOpenLinks")
        // Reports a result for the module's own request code, which makes the SDK re-read the
        // notification permission.
        js.onActivityResult(activity, OnActivityResultPayload(module.PERMISSION_REQUEST_CODE, Activity.RESULT_OK, null))
        js.onDestroy()
    }
}
