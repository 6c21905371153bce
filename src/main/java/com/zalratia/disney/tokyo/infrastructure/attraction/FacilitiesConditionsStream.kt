/*
 * Caches facilities conditions in the "facilities_conditions" file. It fetches them with the
 * shared guest id and treats the cache as stale after 300 seconds.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction

import android.content.Context
import com.zalratia.disney.infrastructure.model.gson.server.app.FacilitiesConditionsResponse
import com.zalratia.disney.infrastructure.network.ApiClient
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.bosphere.logger.Logger
import io.reactivex.Single

/**
 * Cached stream of facilities conditions
 */
class FacilitiesConditionsStream (context: Context, liveOnly: Boolean) :
    AuthCachedDataStream<FacilitiesConditionsResponse>(context, liveOnly) {

    companion object {
        private const val UPDATE_INTERVAL = 5 * 60 // check condition every 5 minutes
        private const val LOG_TAG = "FacilitiesConditionStream"
    }

    override fun getLogTag(): String {
        return LOG_TAG
    }

    override fun getDataClass(): Class<FacilitiesConditionsResponse> {
        return FacilitiesConditionsResponse::class.java
    }

    override fun getCacheFileName(): String {
        return "facilities_conditions"
    }

    override fun shouldRefresh(): Boolean {
        val lastRefresh = PrefsHolder.getStore().conditionRefreshTime
        val now = (System.currentTimeMillis() / 1000L).toInt()
        // Strictly greater: last 1000, now 1300 gives false, so a cached copy wins. At 1301 it is
        // true, and observe emits the cache and then a live load.
        val shouldRefresh = now - lastRefresh > UPDATE_INTERVAL
        Logger.debug(getLogTag(), "last refresh: %d, now: %d, should refresh: %s", lastRefresh, now, shouldRefresh)
        return shouldRefresh
    }

    /**
     * FacilitiesConditionsSaver stamps the refresh time only on success, so a failed load leaves
     * the cache stale.
     */
    override fun loadForAuth(authId: String): Single<FacilitiesConditionsResponse> {
        return ApiClient.getApiService().getFacilitiesConditions(authId)
            .doOnSuccess(FacilitiesConditionsSaver)
    }
}
