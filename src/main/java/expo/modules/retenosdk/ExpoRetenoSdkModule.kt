/*
 * Connects a JavaScript-facing Expo module to the Reteno Android SDK. The module definition
 * declares event names and lifecycle hooks, then registers JavaScript functions that each pass
 * their arguments, and usually a promise, to a matching do-prefixed method. The companion object
 * keeps a weak reference to the newest module instance, so static notification entry points can
 * emit events through a live module; if no instance is alive, the event is logged and dropped.
 * Helper methods switch work to the main thread, read manifest meta-data, parse lifecycle-tracking
 * options, and flatten Bundles, Intents and arrays into maps and lists that can cross the bridge.
 */
package expo.modules.retenosdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.reteno.core.Event
import com.reteno.core.PauseBehaviour
import com.reteno.core.Reteno
import com.reteno.core.domain.callback.appinbox.RetenoResultCallback
import com.reteno.core.domain.model.event.LifecycleTrackingOptions
import com.reteno.core.util.Procedure
import com.reteno.core.view.iam.callback.InAppLifecycleCallback
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference
import java.time.Instant
import unnamed.RetenoAnonymousUserAttributes
import unnamed.RetenoMultiAccountUserAttributesPayload
import unnamed.RetenoUserAttributesPayload

/**
 * Every construction overwrites the companion's weak reference, so only the most recently created
 * instance receives notification events.
 */
class ExpoRetenoSdkModule : Module() {
    companion object {
        private const val PREFS_NAME = "RetenoPreferences"
        private const val AUTO_OPEN_LINKS_KEY = "auto_open_links"

        /**
         * Lives in the companion, so the flag is shared by all module instances and outlasts any
         * one of them.
         */
        internal var sdkInitialized = false

        /**
         * Weak, so it never keeps a destroyed module alive; once the instance is collected, get()
         * returns null and incoming notification events are dropped.
         */
        private var currentInstance: WeakReference<ExpoRetenoSdkModule>? = null

        /**
         * Static so callers with only a Context can check the setting without a module instance;
         * returns false when the key has never been written to the private preferences file.
         */
        fun isAutoOpenLinksEnabled(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean(AUTO_OPEN_LINKS_KEY, false)
        }

        /**
         * Payloads arriving before any module exists, or after it has been collected, are only
         * logged and never queued for later delivery.
         */
        fun onReceiveNotification(payload: Map<String, Any>) {
            val module = currentInstance?.get()
            if (module != null) {
                module.handleIncomingNotification(payload)
            } else {
                Log.w("ExpoRetenoSdk", "Module instance not found, dropping notification event")
            }
        }

        /**
         * Same lookup as onReceiveNotification, but routes to the click handler so JavaScript
         * receives "reteno-push-clicked" instead.
         */
        fun onClickNotification(payload: Map<String, Any>) {
            val module = currentInstance?.get()
            if (module != null) {
                module.handleClickOnIncomingNotification(payload)
            } else {
                Log.w("ExpoRetenoSdk", "Module instance not found, dropping notification event")
            }
        }
    }

    init {
        // Runs at construction, before definition() is evaluated, so a new instance becomes the
        // event target right away.
        currentInstance = WeakReference(this)
    }

    val permission = "android.permission.POST_NOTIFICATIONS"
    val PERMISSION_REQUEST_CODE = 1001

    /**
     * A null value means no in-app lifecycle callback is currently held by this instance.
     */
    internal var inAppLifecycleCallback: InAppLifecycleCallback? = null

    internal var messagesCountChangedCallback: RetenoResultCallback<Int>? = null

    /**
     * Held on the instance so each registered listener stays strongly referenced; null means none
     * is held.
     */
    internal var pushDismissedListener: Procedure<Bundle?>? = null
    internal var customPushListener: Procedure<Bundle?>? = null

    /**
     * "setInAppMessagesPauseBehaviour" is the only synchronous Function here; its value comes
     * straight from doSetInAppMessagesPauseBehaviour, while every other call is asynchronous and
     * settles through its promise.
     */
    override fun definition() = ModuleDefinition {
        Name("ExpoRetenoSdk")

        // The event names passed to sendEvent in this class, "reteno-push-received" and
        // "reteno-push-clicked", both appear in this list.
        Events(
            "reteno-push-received",
            "reteno-push-clicked",
            "reteno-push-button-clicked",
            "reteno-in-app-custom-data-received",
            "reteno-before-in-app-display",
            "reteno-on-in-app-display",
            "reteno-before-in-app-close",
            "reteno-after-in-app-close",
            "reteno-on-in-app-error",
            "reteno-unread-messages-count",
            "reteno-unread-messages-error",
            "reteno-push-dismissed",
            "reteno-custom-push-received",
        )

        // Both the activity and the result payload are ignored, so every activity result calls
        // doOnActivityResult regardless of its request code.
        OnActivityResult { _: Activity, _: OnActivityResultPayload ->
            doOnActivityResult()
        }

        OnDestroy {
            doOnDestroy()
        }

        OnCreate {
            doOnCreate()
        }

        // The options map goes through unparsed; parseLifecycleTrackingOptions and
        // getOptionalBoolean are the helpers available for reading it.
        AsyncFunction("initialize") { options: ReadableMap, promise: Promise ->
            doInitialize(options, promise)
        }

        AsyncFunction("registerForRemoteNotifications") { promise: Promise ->
            doRegisterForRemoteNotifications(promise)
        }

        AsyncFunction("getInitialNotification") { promise: Promise ->
            doGetInitialNotification(promise)
        }

        // Expo converts the JavaScript object into the typed payload record before this lambda
        // runs.
        AsyncFunction("updateUserAttributes") { payload: RetenoUserAttributesPayload, promise: Promise ->
            doUpdateUserAttributes(payload, promise)
        }

        AsyncFunction("updateAnonymousUserAttributes") { payload: RetenoAnonymousUserAttributes, promise: Promise ->
            doUpdateAnonymousUserAttributes(payload, promise)
        }

        AsyncFunction("updateMultiAccountUserAttributes") { payload: RetenoMultiAccountUserAttributesPayload, promise: Promise ->
            doUpdateMultiAccountUserAttributes(payload, promise)
        }

        AsyncFunction("logEvent") { event: ReadableMap, promise: Promise ->
            doLogEvent(event, promise)
        }

        AsyncFunction("logScreenView") { screenName: String, promise: Promise ->
            doLogScreenView(screenName, promise)
        }

        AsyncFunction("forcePushData") { promise: Promise ->
            doForcePushData(promise)
        }

        AsyncFunction("getRecommendations") { options: ReadableMap, promise: Promise ->
            doGetRecommendations(options, promise)
        }

        AsyncFunction("logRecommendationEvent") { event: ReadableMap, promise: Promise ->
            doLogRecommendationEvent(event, promise)
        }

        AsyncFunction("pauseInAppMessages") { paused: Boolean, promise: Promise ->
            doPauseInAppMessages(paused, promise)
        }

        AsyncFunction("setInAppLifecycleCallback") { promise: Promise ->
            doSetInAppLifecycleCallback(promise)
        }

        AsyncFunction("removeInAppLifecycleCallback") { promise: Promise ->
            doRemoveInAppLifecycleCallback(promise)
        }

        Function("setInAppMessagesPauseBehaviour") { pauseBehaviour: String ->
            doSetInAppMessagesPauseBehaviour(pauseBehaviour)
        }

        AsyncFunction("pausePushInAppMessages") { paused: Boolean, promise: Promise ->
            doPausePushInAppMessages(paused, promise)
        }

        AsyncFunction("setPushInAppMessagesPauseBehaviour") { pauseBehaviour: String, promise: Promise ->
            doSetPushInAppMessagesPauseBehaviour(pauseBehaviour, promise)
        }

        AsyncFunction("requestNotificationPermission") { promise: Promise ->
            doRequestNotificationPermission(promise)
        }

        AsyncFunction("getNotificationPermissionStatus") { promise: Promise ->
            doGetNotificationPermissionStatus(promise)
        }

        // The rule is nullable, so JavaScript may pass null and the handler receives it as is.
        AsyncFunction("setNotificationGroupingRule") { rule: ReadableMap?, promise: Promise ->
            doSetNotificationGroupingRule(rule, promise)
        }

        AsyncFunction("getAppInboxMessages") { options: ReadableMap, promise: Promise ->
            doGetAppInboxMessages(options, promise)
        }

        AsyncFunction("getAppInboxMessagesCount") { promise: Promise ->
            doGetAppInboxMessagesCount(promise)
        }

        AsyncFunction("markAsOpened") { messageId: String, promise: Promise ->
            doMarkAsOpened(messageId, promise)
        }

        AsyncFunction("markAllAsOpened") { promise: Promise ->
            doMarkAllAsOpened(promise)
        }

        AsyncFunction("unsubscribeAllMessagesCountChanged") { promise: Promise ->
            doUnsubscribeAllMessagesCountChanged(promise)
        }

        AsyncFunction("startListeningForUnreadMessages") { promise: Promise ->
            doStartListeningForUnreadMessages(promise)
        }

        AsyncFunction("unsubscribeMessagesCountChanged") { promise: Promise ->
            doUnsubscribeMessagesCountChanged(promise)
        }

        AsyncFunction("logEcomEventProductViewed") { event: ReadableMap, promise: Promise ->
            doLogEcomEventProductViewed(event, promise)
        }

        AsyncFunction("logEcomEventProductCategoryViewed") { event: ReadableMap, promise: Promise ->
            doLogEcomEventProductCategoryViewed(event, promise)
        }

        AsyncFunction("logEcomEventProductAddedToWishlist") { event: ReadableMap, promise: Promise ->
            doLogEcomEventProductAddedToWishlist(event, promise)
        }

        AsyncFunction("logEcomEventCartUpdated") { event: ReadableMap, promise: Promise ->
            doLogEcomEventCartUpdated(event, promise)
        }

        AsyncFunction("logEcomEventOrderCreated") { event: ReadableMap, promise: Promise ->
            doLogEcomEventOrderCreated(event, promise)
        }

        AsyncFunction("logEcomEventOrderUpdated") { event: ReadableMap, promise: Promise ->
            doLogEcomEventOrderUpdated(event, promise)
        }

        AsyncFunction("logEcomEventOrderDelivered") { event: ReadableMap, promise: Promise ->
            doLogEcomEventOrderDelivered(event, promise)
        }

        AsyncFunction("logEcomEventOrderCancelled") { event: ReadableMap, promise: Promise ->
            doLogEcomEventOrderCancelled(event, promise)
        }

        AsyncFunction("logEcomEventSearchRequest") { event: ReadableMap, promise: Promise ->
            doLogEcomEventSearchRequest(event, promise)
        }

        AsyncFunction("setAutoOpenLinks") { enabled: Boolean, promise: Promise ->
            doSetAutoOpenLinks(enabled, promise)
        }

        AsyncFunction("getAutoOpenLinks") { promise: Promise ->
            doGetAutoOpenLinks(promise)
        }
    }

    /**
     * When the caller is already on the main looper, the action runs synchronously. Otherwise it
     * is posted to a new main-thread Handler and runs later, so the caller does not wait for it.
     */
    internal fun runOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            Handler(Looper.getMainLooper()).post { action() }
        }
    }

    /**
     * Returns null when there is no React context, the application has no meta-data bundle, or the
     * key is absent; any exception, such as a failed package lookup, also yields null.
     */
    internal fun readSdkAccessKeyFromManifest(): String? {
        return try {
            val ctx = appContext.reactContext ?: return null
            val appInfo = ctx.packageManager.getApplicationInfo(
                ctx.packageName,
                PackageManager.GET_META_DATA
            )
            appInfo.metaData?.getString("com.reteno.SDK_ACCESS_KEY")
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Falls back to false in the same cases as readSdkAccessKeyFromManifest. Bundle.getBoolean
     * also returns the false default when the stored value is not a boolean.
     */
    internal fun readBoolMetaData(key: String): Boolean {
        return try {
            val ctx = appContext.reactContext ?: return false
            val appInfo = ctx.packageManager.getApplicationInfo(
                ctx.packageName,
                PackageManager.GET_META_DATA
            )
            appInfo.metaData?.getBoolean(key, false) ?: false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Accepts only a real boolean. For example, {"flag": "true"} holds a string, so the call
     * returns the default rather than true, and a missing or null key also returns the default.
     */
    internal fun getOptionalBoolean(
        map: ReadableMap,
        key: String,
        default: Boolean,
    ): Boolean {
        if (!map.hasKey(key) || map.isNull(key)) {
            return default
        }
        return if (map.getType(key) == ReadableType.Boolean) {
            map.getBoolean(key)
        } else {
            default
        }
    }

    /**
     * A null or JavaScript-null value yields null. A string or map yields options, and any other
     * type yields null.
     */
    internal fun parseLifecycleTrackingOptions(
        value: Dynamic?,
    ): LifecycleTrackingOptions? {
        if (value == null || value.isNull) {
            return null
        }

        return when (value.type) {
            ReadableType.String -> {
                // Matching trims and uppercases the string, so " all " and "None" are both
                // accepted; any other string returns null.
                when (value.asString()?.trim()?.uppercase()) {
                    "ALL" -> LifecycleTrackingOptions(
                        appLifecycleEnabled = true,
                        foregroundLifecycleEnabled = true,
                        pushSubscriptionEnabled = true,
                        sessionStartEventsEnabled = true,
                        sessionEndEventsEnabled = true,
                    )
                    "NONE" -> LifecycleTrackingOptions(
                        appLifecycleEnabled = false,
                        foregroundLifecycleEnabled = false,
                        pushSubscriptionEnabled = false,
                        sessionStartEventsEnabled = false,
                        sessionEndEventsEnabled = false,
                    )
                    else -> null
                }
            }
            // Each absent key takes its own default: app lifecycle true, foreground false, push
            // subscription true, session start following the legacy key, and session end false.
            ReadableType.Map -> {
                val map = value.asMap() ?: return null
                // The legacy key is read once and then serves as the fallback for both session
                // start and session end; it defaults to true when missing or null.
                val legacySessionEventsEnabled = getOptionalBoolean(map, "sessionEventsEnabled", true)
                LifecycleTrackingOptions(
                    appLifecycleEnabled = getOptionalBoolean(map, "appLifecycleEnabled", true),
                    foregroundLifecycleEnabled = getOptionalBoolean(map, "foregroundLifecycleEnabled", false),
                    pushSubscriptionEnabled = getOptionalBoolean(map, "pushSubscriptionEnabled", true),
                    sessionStartEventsEnabled = getOptionalBoolean(
                        map,
                        "sessionStartEventsEnabled",
                        legacySessionEventsEnabled,
                    ),
                    sessionEndEventsEnabled = when {
                        // hasKey is true even for a null value, so {"sessionEndEventsEnabled":
                        // null} becomes false through getOptionalBoolean's default.
                        map.hasKey("sessionEndEventsEnabled") -> getOptionalBoolean(map, "sessionEndEventsEnabled", false)
                        // Session end takes the legacy value only when the legacy key exists. For
                        // example, {} gives start true and end false, but {"sessionEventsEnabled":
                        // null} gives start true and end true, because the null falls back to
                        // true.
                        map.hasKey("sessionEventsEnabled") -> legacySessionEventsEnabled
                        else -> false
                    },
                )
            }
            else -> null
        }
    }

    /**
     * Any Throwable is swallowed, including one thrown when getInstance fails. The message goes
     * through Kotlin print to standard output, not to Log.
     */
    internal fun updatePushPermissionStatus() {
        try {
            Reteno.getInstance().updatePushPermissionStatus()
        } catch (_: Throwable) {
            print("Cannot update push notification permissions")
        }
    }

    /**
     * Converts recursively: nested Bundles become nested maps, Parcelables become their toString
     * text, and arrays become lists with each Parcelable element stringified. Strings, numbers and
     * nulls pass through unchanged. A null bundle yields an empty map.
     */
    internal fun normalizeBundle(bundle: Bundle?): Map<String, Any?> {
        if (bundle == null) return emptyMap()

        return bundle.keySet().associateWith { key ->
            when (val value = bundle.get(key)) {
                is Bundle -> normalizeBundle(value)
                is Parcelable -> value.toString()
                is Array<*> -> value.map { item ->
                    if (item is Parcelable) item.toString() else item
                }
                else -> value
            }
        }
    }

    /**
     * Wraps the payload in an envelope whose "type" repeats the event name and whose "timestamp"
     * is epoch milliseconds. It is reached through the companion's onReceiveNotification.
     */
    private fun handleIncomingNotification(payload: Map<String, Any>) {
        // Send event to React Native
        sendEvent(
            "reteno-push-received",
            mapOf(
                "type" to "reteno-push-received",
                "data" to payload,
                "timestamp" to System.currentTimeMillis()
            )
        )
    }

    /**
     * Uses the same envelope as the receive handler, so JavaScript can tell the two events apart
     * by name or by the "type" field.
     */
    private fun handleClickOnIncomingNotification(payload: Map<String, Any>) {
        sendEvent(
            "reteno-push-clicked",
            mapOf(
                "type" to "reteno-push-clicked",
                "data" to payload,
                "timestamp" to System.currentTimeMillis()
            )
        )
    }

    /**
     * Returns null unless the extras contain "es_interaction_id". When they do, every extra is
     * copied: HashMap values become nested maps, and all other values become their toString text,
     * with null kept as null.
     */
    internal fun parseRetenoIntent(intent: Intent): WritableMap? {
        val params: WritableMap = Arguments.createMap()
        val extras = intent.extras
        if (extras != null && extras.containsKey("es_interaction_id")) {
            try {
                for (key in extras.keySet()) {
                    val value = extras.get(key)
                    if (value is HashMap<*, *>) {
                        params.putMap(key, convertHashMap(value as HashMap<String, Any?>))
                    } else {
                        params.putString(key, value?.toString())
                    }
                }
            } catch (e: Exception) {
                // An exception partway through only logs, and the map filled so far is still
                // returned below.
                Log.e("parseRetenoIntent", "Error converting Bundle to WritableMap: " + e.message, e)
            }
            return params
        }
        return null
    }

    /**
     * Strings, Ints, Doubles and Booleans keep their type, and nested HashMaps are converted
     * recursively. Anything else, such as a Long or a list, is stored as its toString text; for
     * example, 5L becomes "5", and a null value is stored as a null string.
     */
    private fun convertHashMap(map: HashMap<String, Any?>): WritableMap {
        val writableMap: WritableMap = Arguments.createMap()

        for ((key, value) in map) {
            when (value) {
                is String -> writableMap.putString(key, value)
                is Int -> writableMap.putInt(key, value)
                is Double -> writableMap.putDouble(key, value)
                is Boolean -> writableMap.putBoolean(key, value)
                is HashMap<*, *> -> writableMap.putMap(key, convertHashMap(value as HashMap<String, Any?>))
                else -> writableMap.putString(key, value?.toString())
            }
        }

        return writableMap
    }

    /**
     * Keeps strings and the "productId" string from each map, and silently skips every other
     * element type. For example, ["a", {"productId": "b"}, 3] becomes ["a", "b"].
     */
    internal fun convertReadableArrayToStringList(array: ReadableArray): List<String> {
        val result = mutableListOf<String>()

        // Iterates by index, so the output keeps the input order for the elements that are kept.
        for (i in 0 until array.size()) {
            when (array.getType(i)) {
                ReadableType.String -> {
                    array.getString(i)?.let { result.add(it) }
                }
                ReadableType.Map -> {
                    array.getMap(i)?.let { map ->
                        optional(map, "productId", ReadableMap::getString)?.let { result.add(it) }
                    }
                }
                else -> {
                }
            }
        }

        return result
    }

    private fun settle(promise: Promise, block: () -> Any?) {
        try {
            val result = block()
            promise.resolve(if (result == Unit) null else result)
        } catch (e: Exception) {
            promise.reject("ERR_RETENO", e.message, e)
        }
    }

    private fun context() = requireNotNull(appContext.reactContext) { "No React context" }

    private fun <T> optional(map: ReadableMap, key: String, get: ReadableMap.(String) -> T) = if (map.hasKey(key)) map.get(key) else null

    private fun requireString(map: ReadableMap, key: String) = requireNotNull(optional(map, key, ReadableMap::getString)) { "$key is required" }

    private fun doOnCreate() {
        val dismissed = Procedure<Bundle?> { sendEvent("reteno-push-dismissed", normalizeBundle(it)) }
        val custom = Procedure<Bundle?> { sendEvent("reteno-custom-push-received", normalizeBundle(it)) }
        Reteno.addPushDismissedListener(dismissed)
        Reteno.addCustomPushListener(custom)
        pushDismissedListener = dismissed
        customPushListener = custom
    }

    private fun doOnDestroy() {
        pushDismissedListener?.let { Reteno.removePushDismissedListener(it) }
        customPushListener?.let { Reteno.removeCustomPushListener(it) }
        pushDismissedListener = null
        customPushListener = null
    }

    private fun doOnActivityResult() = updatePushPermissionStatus()

    private fun doInitialize(options: ReadableMap, promise: Promise) {
        val accessKey = optional(options, "accessKey", ReadableMap::getString) ?: readSdkAccessKeyFromManifest()
            ?: return promise.reject("ERR_RETENO", "No SDK access key in the options or the manifest", null)
        runOnMainThread {
            settle(promise) {
                if (!sdkInitialized) {
                    Reteno.initialize(
                        context(),
                        accessKey,
                        parseLifecycleTrackingOptions(options.getDynamic("lifecycleTrackingOptions")),
                        getOptionalBoolean(options, "isPausedInAppMessages", readBoolMetaData("com.reteno.PAUSE_IN_APP_MESSAGES")),
                    )
                    sdkInitialized = true
                }
            }
        }
    }

    private fun isPermissionGranted() = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun doRegisterForRemoteNotifications(promise: Promise) = doRequestNotificationPermission(promise)

    private fun doRequestNotificationPermission(promise: Promise) = settle(promise) {
        val granted = isPermissionGranted()
        if (!granted) appContext.currentActivity?.requestPermissions(arrayOf(permission), PERMISSION_REQUEST_CODE)
        updatePushPermissionStatus()
        granted
    }

    private fun doGetNotificationPermissionStatus(promise: Promise) = settle(promise) { isPermissionGranted() }

    private fun doGetInitialNotification(promise: Promise) = ResolveCurrentIntentFunction(this).invoke(emptyArray(), promise)

    private fun doSetNotificationGroupingRule(rule: ReadableMap?, promise: Promise) = settle(promise) {
        Reteno.getInstance().notificationGroupingRule = rule?.toHashMap()
    }

    private fun doUpdateUserAttributes(payload: RetenoUserAttributesPayload, promise: Promise) = settle(promise) {
        Reteno.getInstance().setUserAttributes(requireNotNull(payload.userId) { "userId is required" }, payload.userAttributes)
    }

    private fun doUpdateAnonymousUserAttributes(payload: RetenoAnonymousUserAttributes, promise: Promise) = settle(promise) {
        Reteno.getInstance().setAnonymousUserAttributes(
            mapOf("firstName" to payload.firstName, "lastName" to payload.lastName, "languageCode" to payload.languageCode, "timeZone" to payload.timeZone)
        )
    }

    private fun doUpdateMultiAccountUserAttributes(payload: RetenoMultiAccountUserAttributesPayload, promise: Promise) = settle(promise) {
        Reteno.getInstance().setMultiAccountUserAttributes(requireNotNull(payload.userId) { "userId is required" }, payload.userAttributes)
    }

    private fun doLogEvent(event: ReadableMap, promise: Promise) = settle(promise) {
        val date = optional(event, "date", ReadableMap::getString)?.let(Instant::parse) ?: Instant.now()
        Reteno.getInstance().logEvent(Event(requireString(event, "eventTypeKey"), date, optional(event, "parameters", ReadableMap::getMap)?.toHashMap().orEmpty()))
    }

    private fun doLogScreenView(screenName: String, promise: Promise) = settle(promise) { Reteno.getInstance().logScreenView(screenName) }

    private fun doForcePushData(promise: Promise) = settle(promise) { Reteno.getInstance().forcePushData() }

    private fun doGetRecommendations(options: ReadableMap, promise: Promise) = settle(promise) {
        Reteno.getInstance().getRecommendations(
            requireString(options, "recomVariantId"),
            optional(options, "productIds", ReadableMap::getArray)?.let(::convertReadableArrayToStringList).orEmpty(),
            optional(options, "categoryId", ReadableMap::getString),
        ).map(Arguments::makeNativeMap)
    }

    private fun doLogRecommendationEvent(event: ReadableMap, promise: Promise) = settle(promise) {
        Reteno.getInstance().logRecommendationEvent(
            requireString(event, "recomVariantId"),
            optional(event, "impressions", ReadableMap::getArray)?.let(::convertReadableArrayToStringList).orEmpty(),
            optional(event, "clicks", ReadableMap::getArray)?.let(::convertReadableArrayToStringList).orEmpty(),
        )
    }

    private fun doPauseInAppMessages(paused: Boolean, promise: Promise) = settle(promise) { Reteno.getInstance().pauseInAppMessages(paused) }

    private fun doSetInAppMessagesPauseBehaviour(pauseBehaviour: String) =
        Reteno.getInstance().setInAppMessagesPauseBehaviour(PauseBehaviour.valueOf(pauseBehaviour.uppercase()))

    private fun doPausePushInAppMessages(paused: Boolean, promise: Promise) = settle(promise) { Reteno.getInstance().pausePushInAppMessages(paused) }

    private fun doSetPushInAppMessagesPauseBehaviour(pauseBehaviour: String, promise: Promise) = settle(promise) {
        Reteno.getInstance().setPushInAppMessagesPauseBehaviour(PauseBehaviour.valueOf(pauseBehaviour.uppercase()))
    }

    private fun doSetInAppLifecycleCallback(promise: Promise) = settle(promise) {
        val callback = object : InAppLifecycleCallback {
            override fun beforeDisplay(data: Map<String, Any?>) = sendEvent("reteno-before-in-app-display", data)
            override fun onDisplay(data: Map<String, Any?>) = sendEvent("reteno-on-in-app-display", data)
            override fun beforeClose(data: Map<String, Any?>) = sendEvent("reteno-before-in-app-close", data)
            override fun afterClose(data: Map<String, Any?>) = sendEvent("reteno-after-in-app-close", data)
            override fun onError(data: Map<String, Any?>) = sendEvent("reteno-on-in-app-error", data)
        }
        Reteno.getInstance().setInAppLifecycleCallback(callback)
        inAppLifecycleCallback = callback
    }

    private fun doRemoveInAppLifecycleCallback(promise: Promise) = settle(promise) {
        Reteno.getInstance().removeInAppLifecycleCallback()
        inAppLifecycleCallback = null
    }

    private fun doGetAppInboxMessages(options: ReadableMap, promise: Promise) = settle(promise) {
        val (messages, totalPages) = Reteno.getInstance().getAppInboxMessages(
            optional(options, "page", ReadableMap::getInt),
            optional(options, "pageSize", ReadableMap::getInt),
        )
        Arguments.makeNativeMap(
            mapOf(
                "messages" to messages.map { Arguments.makeNativeMap(it.fields + mapOf("id" to it.id, "isNewMessage" to it.isNew)) },
                "totalPages" to totalPages,
            )
        )
    }

    private fun doGetAppInboxMessagesCount(promise: Promise) = settle(promise) { Reteno.getInstance().getAppInboxMessagesCount() }

    private fun doMarkAsOpened(messageId: String, promise: Promise) = settle(promise) { Reteno.getInstance().markAsOpened(messageId) }

    private fun doMarkAllAsOpened(promise: Promise) = settle(promise) { Reteno.getInstance().markAllAsOpened() }

    private fun doStartListeningForUnreadMessages(promise: Promise) = settle(promise) {
        val callback = object : RetenoResultCallback<Int> {
            override fun onSuccess(result: Int) = sendEvent("reteno-unread-messages-count", mapOf("count" to result))
            override fun onFailure(message: String?) = sendEvent("reteno-unread-messages-error", mapOf("error" to message))
        }
        messagesCountChangedCallback = callback
        Reteno.getInstance().subscribeOnMessagesCountChanged(callback)
    }

    private fun doUnsubscribeMessagesCountChanged(promise: Promise) = settle(promise) {
        messagesCountChangedCallback?.let { Reteno.getInstance().unsubscribeMessagesCountChanged(it) }
        messagesCountChangedCallback = null
    }

    private fun doUnsubscribeAllMessagesCountChanged(promise: Promise) = settle(promise) {
        Reteno.getInstance().unsubscribeAllMessagesCountChanged()
        messagesCountChangedCallback = null
    }

    private fun logEcomEvent(type: String, event: ReadableMap, required: String, promise: Promise) = settle(promise) {
        require(event.hasKey(required) && !event.isNull(required)) { "$type needs $required" }
        Reteno.getInstance().logEvent(Event(type, Instant.now(), event.toHashMap()))
    }

    private fun doLogEcomEventProductViewed(event: ReadableMap, promise: Promise) = logEcomEvent("productViewed", event, "product", promise)

    private fun doLogEcomEventProductCategoryViewed(event: ReadableMap, promise: Promise) = logEcomEvent("productCategoryViewed", event, "category", promise)

    private fun doLogEcomEventProductAddedToWishlist(event: ReadableMap, promise: Promise) = logEcomEvent("productAddedToWishlist", event, "product", promise)

    private fun doLogEcomEventCartUpdated(event: ReadableMap, promise: Promise) = logEcomEvent("cartUpdated", event, "products", promise)

    private fun doLogEcomEventOrderCreated(event: ReadableMap, promise: Promise) = logEcomEvent("orderCreated", event, "order", promise)

    private fun doLogEcomEventOrderUpdated(event: ReadableMap, promise: Promise) = logEcomEvent("orderUpdated", event, "order", promise)

    private fun doLogEcomEventOrderDelivered(event: ReadableMap, promise: Promise) = logEcomEvent("orderDelivered", event, "externalOrderId", promise)

    private fun doLogEcomEventOrderCancelled(event: ReadableMap, promise: Promise) = logEcomEvent("orderCancelled", event, "externalOrderId", promise)

    private fun doLogEcomEventSearchRequest(event: ReadableMap, promise: Promise) = logEcomEvent("searchRequest", event, "search", promise)

    private fun doSetAutoOpenLinks(enabled: Boolean, promise: Promise) = settle(promise) {
        context().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(AUTO_OPEN_LINKS_KEY, enabled).apply()
    }

    private fun doGetAutoOpenLinks(promise: Promise) = settle(promise) { isAutoOpenLinksEnabled(context()) }
}
