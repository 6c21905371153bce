/*
 * Caches facilities in the "facilities" file. It loads them with the shared guest id and counts
 * the cache as stale after 7200 seconds.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction

import android.content.Context
import com.zalratia.disney.infrastructure.model.gson.server.app.FacilitiesResponse
import com.zalratia.disney.infrastructure.network.ApiClient
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.bosphere.logger.Logger
import io.reactivex.Single

/**
 * Cached stream of facilities
 */
class FacilitiesStream (context: Context, liveOnly: Boolean) :
    AuthCachedDataStream<FacilitiesResponse>(context, liveOnly) {

    companion object {
        private const val UPDATE_INTERVAL = 2 * 60 * 60 // check facilities info every 2 hours
        private const val LOG_TAG = "FacilitiesDataStream"
    }

    override fun getLogTag(): String {
        return LOG_TAG
    }

    override fun getDataClass(): Class<FacilitiesResponse> {
        return FacilitiesResponse::class.java
    }

    override fun getCacheFileName(): String {
        return "facilities"
    }

    override fun shouldRefresh(): Boolean {
        val lastRefresh = PrefsHolder.getStore().facilitiesRefreshTime
        val now = (System.currentTimeMillis() / 1000L).toInt()
        // Last 10000, now 17200 gives exactly 7200, which is not greater, so the cache is used
        // alone; at 17201 a refresh follows the cached emission.
        val shouldRefresh = now - lastRefresh > UPDATE_INTERVAL
        Logger.debug(getLogTag(), "last refresh: %d, now: %d, should refresh: %s", lastRefresh, now, shouldRefresh)
        return shouldRefresh
    }

    override fun loadForAuth(authId: String): Single<FacilitiesResponse> {
        return ApiClient.getApiService().getFacilities(authId)
            .doOnSuccess(FacilitiesSaver)
    }
}
