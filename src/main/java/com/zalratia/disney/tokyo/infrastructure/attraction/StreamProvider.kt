/*
 * One ParkStream is kept per source id behind a single process-wide provider that holds the
 * application context.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction

import android.annotation.SuppressLint
import android.content.Context
import android.util.SparseArray

class StreamProvider(private val context: Context) {
    companion object {
        @Volatile
        @SuppressLint("StaticFieldLeak")
        private var instance: StreamProvider? = null

        @JvmStatic
        fun get(context: Context): StreamProvider {
            // The volatile read skips the lock once set, and the recheck inside the lock stops two
            // threads from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: StreamProvider(context.applicationContext)
                    .also { instance = it }
            }
        }
    }

    // a sparse array caching ParkStream instances,
    // keyed by source id
    private val streams = SparseArray<ParkStream>()

    /**
     * The lock keeps check-then-put atomic, so concurrent callers with one id share one
     * ParkStream.
     */
    @Synchronized
    fun getStream(sourceId: Int): ParkStream {
        var stream = streams.get(sourceId)
        if (stream == null) {
            stream = ParkStream(context, sourceId)
            streams.put(sourceId, stream)
        }
        return stream
    }
}
