/*
 * Forwards job library log calls to the app Logger, keeping their level.
 */
package com.zalratia.disney.tokyo.infrastructure.job

import android.util.Log
import com.bosphere.logger.Logger

class JobLogger : com.evernote.android.job.util.JobLogger {
  override fun log(priority: Int, tag: String, message: String, t: Throwable?) {
    when (priority) {
      Log.DEBUG -> Logger.debug(tag, message)
      Log.INFO -> Logger.info(tag, message)
      Log.WARN -> Logger.warn(tag, message)
      // ERROR is the only branch that passes the throwable; VERBOSE and any other level are logged
      // as errors without it.
      Log.ERROR -> Logger.error(tag, t, message)
      else -> Logger.error(tag, message)
    }
  }
}
