/*
 * Opens an email app with a prefilled feedback message, whose subject names the app and whose body
 * holds the Android version and device model.
 */
package com.zalratia.disney.tokyo.infrastructure.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.zalratia.disney.tokyo3.R
import com.bosphere.logger.Logger

class FeedbackUtil {

    companion object {

        fun sendFeedback(context: Context) {
            val intent = Intent(Intent.ACTION_SENDTO)
            // ACTION_SENDTO with a bare mailto: URI resolves only to apps that handle email.
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback - ${context.getString(R.string.bp_app_name)}")

            val message = buildString {
                append("-------------------------------------------------")
                append("\nApp version: 1.2.11")
                append("\nAndroid version: ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})")
                append("\nDevice: ${Build.MODEL}")
                // The blank lines after the details block leave room for the user to type below
                // it.
                append("\n-------------------------------------------------\n\n\n\n")
            }
            intent.putExtra(Intent.EXTRA_TEXT, message)

            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Logger.error("FeedbackUtil", e)
            }
        }
    }
}
