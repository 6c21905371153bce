/*
 * Re-syncs wait-time notifications once the device finishes booting; any other broadcast action,
 * and a null intent, leaves the receiver doing nothing.
 */
package com.zalratia.disney.tokyo.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalratia.disney.tokyo.infrastructure.util.WaitTimeNotifyUtil

class BootCompleteReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                WaitTimeNotifyUtil.syncWaitTimeNotifications(context)
            }
        }
    }
}
