/*
 * Error handler for a park stream subscription that logs the failure and the park id under the
 * tracking service's tag.
 */
package com.zalratia.disney.tokyo.ui.notify

import com.zalratia.disney.tokyo.ui.notify.ContinuousTrackingService.Companion.TAG
import com.bosphere.logger.Logger
import io.reactivex.functions.Consumer

internal class ParkStreamErrorLogger(private val park: Int): Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Logger.error(TAG, t, "failed to fetch wait time update: park=%d", park)
    }
}
