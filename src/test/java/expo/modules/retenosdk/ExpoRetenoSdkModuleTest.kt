/*
 * Drives ExpoRetenoSdkModule under Robolectric the way the Expo host would, calling its JavaScript
 * functions by name through the module definition and checking what reaches the Reteno SDK and the
 * event listener. Before every test, setUp clears the static sdkInitialized flag, builds a fresh
 * activity and module, runs onCreate and initializes with key-1, so Reteno.getInstance() is ready
 * in each test. Events are collected in order in events, and names() returns their names and
 * empties the list, so each assertion sees only what happened since the previous read. Server and
 * device actions are simulated by calling Reteno's own methods, such as showInAppMessage,
 * receiveInboxMessage or dismissPush.
 */
package expo.modules.retenosdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.reteno.core.AppInboxMessage
import com.reteno.core.Reteno
import com.reteno.core.domain.model.event.LifecycleTrackingOptions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpoRetenoSdkModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every event the module sends, as a name and body pair, in arrival order; tests read it by
     * index or through names().
     */
    private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    private lateinit var activity: Activity
    private lateinit var module: ExpoRetenoSdkModule
    private lateinit var js: ModuleDefinitionData
    /**
     * A getter, so each read fetches the current instance; a later successful initialize replaces
     * it, and before any initialize it throws IllegalStateException.
     */
    private val sdk get() = Reteno.getInstance()

    /**
     * Builds a new activity from intent and a new module bound to it, so getInitialNotification
     * sees that intent; onCreate runs here, before any function call. The SDK instance and the
     * static flag carry over.
     */
    private fun start(intent: Intent = Intent()) {
        activity = Robolectric.buildActivity(Activity::class.java, intent).setup().get()
        module = ExpoRetenoSdkModule()
        module.appContext = AppContext(app, activity)
        module.eventListener = { name, body -> events += name to body }
        js = module.definition().also { it.onCreate() }
    }

    /**
     * Every call must settle its promise at once; callAsync turns a thrown exception into a
     * rejection, so a failure shows in error rather than as a throw.
     */
    private fun call(name: String, vararg args: Any?) = js.callAsync(name, *args).also { assertTrue(it.settled) }

    /**
     * Clearing after reading lets the next assertion see only newer events.
     */
    private fun names() = events.map { it.first }.also { events.clear() }

    @Before
    fun setUp() {
        // The flag lives on the module's companion, so it outlives a test; without clearing it,
        // the initialize below would be skipped as already done.
        ExpoRetenoSdkModule.sdkInitialized = false
        start()
        call("initialize", mapOf("accessKey" to "key-1"))
    }

    @Test
    fun initializeTakesTheKeyFromOptionsOrManifestOnceAndRejectsWithoutOne() {
        assertEquals("key-1", sdk.accessKey)
        ExpoRetenoSdkModule.sdkInitialized = false
        // With the flag cleared and neither an accessKey option nor manifest metadata, initialize
        // rejects with this message.
        assertEquals("ERR_RETENO: No SDK access key in the options or the manifest", call("initialize", mapOf<String, Any>()).error)
        // Puts the key into the application's meta-data under com.reteno.SDK_ACCESS_KEY, which
        // initialize falls back to when the options carry no accessKey.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("com.reteno.SDK_ACCESS_KEY", "manifest-key") }
        call("initialize", mapOf("lifecycleTrackingOptions" to "none"))
        // Skipped: the successful initialize just before set sdkInitialized, so the key stays
        // manifest-key and the 'none' options from that call remain.
        call("initialize", mapOf("accessKey" to "other"))
        assertEquals("manifest-key", sdk.accessKey)
        // 'none' turns all five lifecycle flags off.
        assertEquals(LifecycleTrackingOptions(false, false, false, false, false), sdk.lifecycleTrackingOptions)
    }

    @Test
    fun permissionIsRequestedWhenMissingAndActivityResultUpdatesTheSdk() {
        // Without module.permission granted the call resolves false and asks the activity for it
        // with PERMISSION_REQUEST_CODE.
        assertEquals(false, call("registerForRemoteNotifications").value)
        assertEquals(module.PERMISSION_REQUEST_CODE, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(module.permission)
        // Only when the host reports a result for that request code does the SDK re-read the
        // permission, so pushPermissionGranted turns true.
        js.onActivityResult(activity, OnActivityResultPayload(module.PERMISSION_REQUEST_CODE, Activity.RESULT_OK, null))
        assertTrue(sdk.pushPermissionGranted)
        assertEquals(true, call("getNotificationPermissionStatus").value)
    }

    @Test
    fun initialNotificationIsTheOpeningIntentOrNull() {
        // The default activity intent has no es_interaction_id, so there is no initial
        // notification.
        assertNull(call("getInitialNotification").value)
        start(Intent().putExtra("es_interaction_id", "i-1"))
        // The opening intent's extras come back as a map.
        assertEquals(mapOf("es_interaction_id" to "i-1"), (call("getInitialNotification").value as ReadableMap).toHashMap())
    }

    @Test
    fun pushEventsReachJavaScriptUntilDestroyed() {
        // Both companion entry points reach this module's listener, as the names list below shows.
        ExpoRetenoSdkModule.onReceiveNotification(mapOf("title" to "a"))
        ExpoRetenoSdkModule.onClickNotification(mapOf("title" to "a"))
        Reteno.dismissPush(Bundle().apply { putString("id", "p") })
        Reteno.receiveCustomPush(null)
        // Index 2 is the dismissal, whose Bundle extras arrive as a plain map;
        // receiveCustomPush(null) still yields an event.
        assertEquals(mapOf("id" to "p"), events[2].second)
        assertEquals(listOf("reteno-push-received", "reteno-push-clicked", "reteno-push-dismissed", "reteno-custom-push-received"), names())
        // After onDestroy the module's push listeners no longer fire, so the dismissal below sends
        // nothing.
        js.onDestroy()
        Reteno.dismissPush(null)
        assertEquals(listOf<String>(), names())
    }

    @Test
    fun groupingRuleIsSetAndCleared() {
        call("setNotificationGroupingRule", mapOf("groupKey" to "orders"))
        assertEquals(mapOf("groupKey" to "orders"), sdk.notificationGroupingRule)
        // Passing null clears the rule instead of rejecting.
        call("setNotificationGroupingRule", null)
        assertNull(sdk.notificationGroupingRule)
    }

    @Test
    fun userAttributesAreKeptAndAPayloadWithoutUserIdRejects() {
        // updateUserAttributes also sets the external user id; the multi-account call only stores
        // attributes under its userId, and anonymous attributes go under the null key, giving the
        // three keys checked below.
        call("updateUserAttributes", mapOf("userId" to "u1", "userAttributes" to mapOf("email" to "a@b.c")))
        call("updateMultiAccountUserAttributes", mapOf("userId" to "u2"))
        call("updateAnonymousUserAttributes", mapOf("firstName" to "Ann"))
        assertEquals("u1", sdk.externalUserId)
        assertEquals(setOf("u1", "u2", null), sdk.userAttributes.keys)
        assertEquals("Ann", sdk.userAttributes[null]!!["firstName"])
        // A payload with no userId rejects through the promise.
        assertEquals("ERR_RETENO: userId is required", call("updateMultiAccountUserAttributes", mapOf<String, Any>()).error)
    }

    @Test
    fun eventsQueueUntilForcePushDataSendsThem() {
        // Events only queue until forcePushData; the parameters map passes through unchanged.
        call("logEvent", mapOf("eventTypeKey" to "signup", "date" to "2026-01-02T03:04:05Z", "parameters" to mapOf("plan" to "pro")))
        call("logScreenView", "Home")
        assertEquals(mapOf("plan" to "pro"), sdk.queuedEvents[0].parameters)
        call("forcePushData")
        // Sent events keep their logging order, and the screen view gets the typeKey screenView.
        assertEquals(listOf("signup", "screenView"), sdk.sentEvents.map { it.typeKey })
        assertTrue(sdk.queuedEvents.isEmpty())
    }

    @Test
    fun ecomEventsAreLoggedAndOneLackingItsPartRejects() {
        // Each of the nine ecom functions gets one map holding every part any of them needs, each
        // set to x; the typeKey is the function's suffix with its first letter lowercased, e.g.
        // ProductViewed gives productViewed.
        val events = listOf("ProductViewed", "ProductCategoryViewed", "ProductAddedToWishlist", "CartUpdated", "OrderCreated",
            "OrderUpdated", "OrderDelivered", "OrderCancelled", "SearchRequest")
        val parts = listOf("product", "category", "products", "order", "externalOrderId", "search").associateWith { "x" }
        events.forEach { call("logEcomEvent$it", parts) }
        assertEquals(events.map { it.replaceFirstChar(Char::lowercase) }, sdk.queuedEvents.map { it.typeKey })
        // An order key present but null counts as missing, so orderCreated rejects and names the
        // missing part.
        assertEquals("ERR_RETENO: orderCreated needs order", call("logEcomEventOrderCreated", mapOf("order" to null)).error)
    }

    @Test
    fun recommendationsAreFilteredAndTheirEventsLogged() {
        // Three products: a, b in category c, and d with no category.
        sdk.putRecommendations("v", listOf(mapOf("productId" to "a"), mapOf("productId" to "b", "categoryId" to "c"), mapOf("productId" to "d")))
        // a is excluded by productIds and d fails the category filter, so only b remains.
        val found = call("getRecommendations", mapOf("recomVariantId" to "v", "productIds" to listOf("a"), "categoryId" to "c")).value as List<*>
        assertEquals(listOf(mapOf("productId" to "b", "categoryId" to "c")), found.map { (it as ReadableMap).toHashMap() })
        // A string is taken as an id and a map gives its productId, while a map keyed id, a
        // number, null and a nested list are dropped, leaving a and b.
        val impressions = listOf("a", mapOf("productId" to "b"), mapOf("id" to "c"), 3, null, listOf("d"))
        call("logRecommendationEvent", mapOf("recomVariantId" to "v", "impressions" to impressions, "clicks" to listOf("b")))
        assertEquals(mapOf("variantId" to "v", "impressions" to listOf("a", "b"), "clicks" to listOf("b")), sdk.queuedEvents[0].parameters)
    }

    @Test
    fun pausedInAppMessagesArePostponedOrSkippedAndAnUnknownBehaviourIsRefused() {
        call("setInAppLifecycleCallback")
        call("pauseInAppMessages", true)
        // Paused under the default POSTPONE behaviour, the message is held and sends no events.
        sdk.showInAppMessage(mapOf("content" to "1"))
        assertEquals(listOf<String>(), names())
        call("pauseInAppMessages", false)
        // Resuming shows the held message, giving its four events: before and on display, before
        // and after close.
        assertEquals(4, names().size)
        call("pausePushInAppMessages", true)
        // With skip, a push in-app offered while paused is dropped, so resuming sends nothing.
        call("setPushInAppMessagesPauseBehaviour", "skip")
        sdk.showInAppMessage(mapOf("content" to "2"), fromPush = true)
        call("pausePushInAppMessages", false)
        assertEquals(listOf<String>(), names())
        // The name is matched after upper-casing, so Skip passes, while an unknown name throws
        // IllegalArgumentException from the synchronous function.
        js.callSync("setInAppMessagesPauseBehaviour", "Skip")
        assertThrows(IllegalArgumentException::class.java) { js.callSync("setInAppMessagesPauseBehaviour", "later") }
        // The async variant reports the same failure as a rejection whose message holds the
        // upper-cased name.
        assertTrue(call("setPushInAppMessagesPauseBehaviour", "later").error!!.contains("LATER"))
    }

    @Test
    fun inAppLifecycleEventsStopAfterRemoval() {
        call("setInAppLifecycleCallback")
        // A message with content runs the four display steps; the next one, lacking content, gives
        // only the error event.
        sdk.showInAppMessage(mapOf("id" to "m", "content" to "c"))
        sdk.showInAppMessage(mapOf("id" to "e"))
        assertEquals(
            listOf("reteno-before-in-app-display", "reteno-on-in-app-display", "reteno-before-in-app-close", "reteno-after-in-app-close", "reteno-on-in-app-error"),
            names(),
        )
        // After removal no lifecycle events are sent.
        call("removeInAppLifecycleCallback")
        sdk.showInAppMessage(mapOf("id" to "e"))
        assertEquals(listOf<String>(), names())
    }

    @Test
    fun inboxPagesCountsAndMarksMessagesOpened() {
        // Each new message is inserted at the front, so the inbox order is 3, 2, 1.
        listOf("1", "2", "3").forEach { sdk.receiveInboxMessage(AppInboxMessage(it, mapOf("title" to "t$it"))) }
        // Two per page: page 1 holds 3 and 2 and page 2 holds 1, so totalPages is 2.
        val page = call("getAppInboxMessages", mapOf("page" to 2, "pageSize" to 2)).value as ReadableMap
        assertEquals(2, page.getInt("totalPages"))
        // Each message is flattened into its fields plus id and isNewMessage.
        assertEquals(mapOf("title" to "t1", "id" to "1", "isNewMessage" to true), page.getArray("messages")!!.getMap(0)!!.toHashMap())
        call("markAsOpened", "2")
        // Marking 2 opened leaves 3 and 1 new, so the count is 2.
        assertEquals(2, call("getAppInboxMessagesCount").value)
        call("markAllAsOpened")
        assertEquals(0, call("getAppInboxMessagesCount").value)
    }

    @Test
    fun unreadCountEventsStopAfterUnsubscribing() {
        call("startListeningForUnreadMessages")
        sdk.receiveInboxMessage(AppInboxMessage("1", mapOf()))
        sdk.failInbox("down")
        // Subscribing reports the current count 0 at once, the new message raises it to 1, and
        // failInbox sends an error body.
        assertEquals(listOf(mapOf("count" to 0), mapOf("count" to 1), mapOf("error" to "down")), events.map { it.second })
        assertEquals("reteno-unread-messages-error", names()[2])
        call("unsubscribeMessagesCountChanged")
        // After unsubscribing, message 2 sends nothing; subscribing again reports 2 at once, and
        // after unsubscribeAll message 3 sends nothing, so count 2 is the only event left.
        sdk.receiveInboxMessage(AppInboxMessage("2", mapOf()))
        call("startListeningForUnreadMessages")
        call("unsubscribeAllMessagesCountChanged")
        sdk.receiveInboxMessage(AppInboxMessage("3", mapOf()))
        assertEquals(listOf(mapOf("count" to 2)), events.map { it.second })
    }

    @Test
    fun autoOpenLinksIsStoredInPreferences() {
        // Reads false while nothing has been stored yet.
        assertEquals(false, call("getAutoOpenLinks").value)
        call("setAutoOpenLinks", true)
        assertEquals(true, call("getAutoOpenLinks").value)
    }

    @Test
    fun lifecycleTrackingOptionsAndBooleansFromOptions() {
        // Wraps the value in a map so parseLifecycleTrackingOptions gets a Dynamic, as it would
        // from JavaScript.
        fun parse(value: Any?) = module.parseLifecycleTrackingOptions(Arguments.makeNativeMap(mapOf("o" to value)).getDynamic("o"))
        // Surrounding spaces are ignored for 'all'; an unknown string such as 'some' gives null.
        assertEquals(LifecycleTrackingOptions(true, true, true, true, true), parse(" all "))
        assertNull(parse("some"))
        // An empty map gives the defaults true, false, true, true, false; setting
        // sessionEventsEnabled false also turns the fourth flag off, leaving both session flags
        // false.
        assertEquals(LifecycleTrackingOptions(true, false, true, true, false), parse(mapOf<String, Any>()))
        assertEquals(LifecycleTrackingOptions(true, false, true, false, false), parse(mapOf("sessionEventsEnabled" to false)))
        val map = Arguments.makeNativeMap(mapOf("text" to "true", "none" to null))
        // The string 'true' is not a boolean, so the default false comes back; a null value also
        // yields the default.
        assertFalse(module.getOptionalBoolean(map, "text", false))
        assertTrue(module.getOptionalBoolean(map, "none", true))
    }

    @Test
    fun parseRetenoIntentNeedsTheInteractionId() {
        // Without es_interaction_id the intent is not taken as a push.
        assertNull(module.parseRetenoIntent(Intent().putExtra("title", "x")))
        val parsed = module.parseRetenoIntent(Intent().putExtra("es_interaction_id", "i").putExtra("n", 5))!!
        // Every extra comes back as a string: the int 5 becomes "5".
        assertEquals(mapOf("es_interaction_id" to "i", "n" to "5"), parsed.toHashMap())
    }

    @Test
    fun normalizeBundleFlattensNestedValues() {
        val bundle = Bundle().apply {
            putBundle("inner", Bundle().apply { putInt("n", 1) })
            putStringArray("names", arrayOf("x"))
        }
        // A nested Bundle becomes a map and a string array becomes a list.
        assertEquals(mapOf("inner" to mapOf("n" to 1), "names" to listOf("x")), module.normalizeBundle(bundle))
    }
}
