package com.zalratia.disney.tokyo.infrastructure.job

import android.util.Log
import com.bosphere.a.a_2
import com.evernote.android.job.a.e

class JobLogger : e {
  override fun a(priority: Int, tag: String, message: String, t: Throwable?) {
    // Only ERROR forwards t. VERBOSE, ASSERT and unknown levels use the fallback.
    when (priority) {
      Log.DEBUG -> a_2.b(tag, message)
      Log.INFO -> a_2.c(tag, message)
      Log.WARN -> a_2.d(tag, message)
      Log.ERROR -> a_2.a(tag, t, message)
      else -> a_2.a(tag, message)
    }
  }
}
