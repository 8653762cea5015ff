/*
 * Stand-in for the SDK, which no registry serves: an in-memory replacement with only the members
 * that the module calls. Its plain calls take what a server or the device would deliver.
 */
package com.reteno.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.reteno.core.domain.callback.appinbox.RetenoResultCallback
import com.reteno.core.domain.model.event.LifecycleTrackingOptions
import com.reteno.core.util.Procedure
import com.reteno.core.view.iam.callback.InAppLifecycleCallback
import java.time.Instant

class Event(val typeKey: String, val date: Instant, val parameters: Map<String, Any?>)

class AppInboxMessage(val id: String, val fields: Map<String, Any?>, var isNew: Boolean = true)

enum class PauseBehaviour { SKIP, POSTPONE }

class Reteno private constructor(
    val context: Context,
    val accessKey: String,
    val lifecycleTrackingOptions: LifecycleTrackingOptions?,
) {
    companion object {
        private var instance: Reteno? = null
        private val pushDismissedListeners = mutableListOf<Procedure<Bundle?>>()
        private val customPushListeners = mutableListOf<Procedure<Bundle?>>()

        fun getInstance() = instance ?: throw IllegalStateException("Reteno is not initialized")

        fun initialize(context: Context, accessKey: String, options: LifecycleTrackingOptions?, pauseInAppMessages: Boolean) {
            instance = Reteno(context, accessKey, options).apply { pauseInAppMessages(pauseInAppMessages) }
        }

        fun addPushDismissedListener(listener: Procedure<Bundle?>) = pushDismissedListeners.add(listener)
        fun removePushDismissedListener(listener: Procedure<Bundle?>) = pushDismissedListeners.remove(listener)
        fun addCustomPushListener(listener: Procedure<Bundle?>) = customPushListeners.add(listener)
        fun removeCustomPushListener(listener: Procedure<Bundle?>) = customPushListeners.remove(listener)

        /** In the device's place: the user swiped away a push with these extras. */
        fun dismissPush(extras: Bundle?) = pushDismissedListeners.toList().forEach { it.execute(extras) }

        /** In the push service's place: a custom push with these extras arrived. */
        fun receiveCustomPush(extras: Bundle?) = customPushListeners.toList().forEach { it.execute(extras) }
    }

    var pushPermissionGranted = false
        private set
    var notificationGroupingRule: Map<String, Any?>? = null
    var externalUserId: String? = null
        private set

    val userAttributes = mutableMapOf<String?, Map<String, Any?>?>()
    val queuedEvents = mutableListOf<Event>()
    val sentEvents = mutableListOf<Event>()
    private val recommendations = mutableMapOf<String, List<Map<String, Any?>>>()
    private val inbox = mutableListOf<AppInboxMessage>()
    private val countCallbacks = mutableListOf<RetenoResultCallback<Int>>()
    private var inAppLifecycleCallback: InAppLifecycleCallback? = null
    private val inApps = InAppGate()
    private val pushInApps = InAppGate()

    fun updatePushPermissionStatus() {
        pushPermissionGranted =
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    fun setUserAttributes(externalUserId: String, attributes: Map<String, Any?>?) {
        this.externalUserId = externalUserId
        userAttributes[externalUserId] = attributes
    }

    fun setAnonymousUserAttributes(attributes: Map<String, Any?>) {
        userAttributes[null] = attributes
    }

    fun setMultiAccountUserAttributes(externalUserId: String, attributes: Map<String, Any?>?) {
        userAttributes[externalUserId] = attributes
    }

    fun logEvent(event: Event) {
        queuedEvents += event
    }

    fun logScreenView(screenName: String) = logEvent(Event("screenView", Instant.now(), mapOf("screenName" to screenName)))

    fun logRecommendationEvent(variantId: String, impressions: List<String>, clicks: List<String>) = logEvent(
        Event("recommendationEvent", Instant.now(), mapOf("variantId" to variantId, "impressions" to impressions, "clicks" to clicks))
    )

    /**
     * Here queued events only move into sentEvents, while the Reteno SDK sends queued data to its
     * server.
     */
    fun forcePushData() {
        sentEvents += queuedEvents
        queuedEvents.clear()
    }

    /** In the server's place: the products that a recommendation variant draws from. */
    fun putRecommendations(variantId: String, products: List<Map<String, Any?>>) {
        recommendations[variantId] = products
    }

    fun getRecommendations(variantId: String, productIds: List<String>, categoryId: String?) =
        recommendations[variantId].orEmpty().filter {
            it["productId"] !in productIds && (categoryId == null || it["categoryId"] == categoryId)
        }

    fun pauseInAppMessages(paused: Boolean) = inApps.setPaused(paused)
    fun setInAppMessagesPauseBehaviour(behaviour: PauseBehaviour) { inApps.behaviour = behaviour }
    fun pausePushInAppMessages(paused: Boolean) = pushInApps.setPaused(paused)
    fun setPushInAppMessagesPauseBehaviour(behaviour: PauseBehaviour) { pushInApps.behaviour = behaviour }

    fun setInAppLifecycleCallback(callback: InAppLifecycleCallback) {
        inAppLifecycleCallback = callback
    }

    fun removeInAppLifecycleCallback() {
        inAppLifecycleCallback = null
    }

    /** In the server's and the screen's place: a message arrives, is shown and closed by the user. */
    fun showInAppMessage(data: Map<String, Any?>, fromPush: Boolean = false) = (if (fromPush) pushInApps else inApps).offer(data)

    private fun display(data: Map<String, Any?>) {
        val callback = inAppLifecycleCallback
        if (data["content"] == null) {
            callback?.onError(data + ("error" to "The message has no content to show"))
            return
        }
        callback?.beforeDisplay(data)
        callback?.onDisplay(data)
        callback?.beforeClose(data)
        callback?.afterClose(data)
    }

    private inner class InAppGate {
        var behaviour = PauseBehaviour.POSTPONE
        private var paused = false
        private val held = mutableListOf<Map<String, Any?>>()

        fun setPaused(paused: Boolean) {
            this.paused = paused
            if (!paused) held.toList().also { held.clear() }.forEach(::display)
        }

        fun offer(data: Map<String, Any?>) {
            if (!paused) display(data) else if (behaviour == PauseBehaviour.POSTPONE) held += data
        }
    }

    /** In the server's place: a new message reaches the user's inbox. */
    fun receiveInboxMessage(message: AppInboxMessage) = changeInbox { inbox.add(0, message) }

    /** In the server's place: the inbox can't be reached, so count listeners are told. */
    fun failInbox(message: String) = countCallbacks.toList().forEach { it.onFailure(message) }

    fun getAppInboxMessages(page: Int?, pageSize: Int?): Pair<List<AppInboxMessage>, Int> {
        val pages = inbox.chunked(pageSize ?: inbox.size.coerceAtLeast(1))
        return pages.getOrNull((page ?: 1) - 1).orEmpty() to pages.size
    }

    fun getAppInboxMessagesCount() = inbox.count { it.isNew }

    fun markAsOpened(messageId: String) = changeInbox { inbox.filter { it.id == messageId }.forEach { it.isNew = false } }

    fun markAllAsOpened() = changeInbox { inbox.forEach { it.isNew = false } }

    fun subscribeOnMessagesCountChanged(callback: RetenoResultCallback<Int>) {
        countCallbacks += callback
        callback.onSuccess(getAppInboxMessagesCount())
    }

    fun unsubscribeMessagesCountChanged(callback: RetenoResultCallback<Int>) {
        countCallbacks -= callback
    }

    fun unsubscribeAllMessagesCountChanged() = countCallbacks.clear()

    private fun changeInbox(change: () -> Unit) {
        val before = getAppInboxMessagesCount()
        change()
        val count = getAppInboxMessagesCount()
        if (count != before) countCallbacks.toList().forEach { it.onSuccess(count) }
    }
}
