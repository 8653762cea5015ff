/* Part of the in-memory SDK replacement in stubs/: which lifecycle events the SDK tracks by itself. */
package com.reteno.core.domain.model.event

data class LifecycleTrackingOptions(
    val appLifecycleEnabled: Boolean,
    val foregroundLifecycleEnabled: Boolean,
    val pushSubscriptionEnabled: Boolean,
    val sessionStartEventsEnabled: Boolean,
    val sessionEndEventsEnabled: Boolean,
)
