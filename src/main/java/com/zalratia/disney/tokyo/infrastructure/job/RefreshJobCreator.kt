/*
 * Maps job tags to jobs; returning null for unknown tags tells the job library it cannot create
 * that job.
 */
package com.zalratia.disney.tokyo.infrastructure.job

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class RefreshJobCreator : JobCreator {
  override fun create(tag: String): Job? = when (tag) {
    RefreshWaitTimeJob.TAG -> RefreshWaitTimeJob()
    else -> null
  }
}
