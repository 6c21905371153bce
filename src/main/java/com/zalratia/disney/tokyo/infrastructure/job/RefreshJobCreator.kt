package com.zalratia.disney.tokyo.infrastructure.job

import com.evernote.android.job.c_2
import com.evernote.android.job.f

class RefreshJobCreator : f {
  /**
   * Any tag other than RefreshWaitTimeJob.TAG yields null.
   */
  override fun a(tag: String): c_2? = when (tag) {
    RefreshWaitTimeJob.TAG -> RefreshWaitTimeJob()
    else -> null
  }
}
