/*
 * Caches parks conditions in the "parks_conditions" file. It loads them with the shared guest id
 * and judges staleness against a 300-second interval.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction

import android.content.Context
import com.zalratia.disney.infrastructure.model.gson.server.app.ParksConditionsResponse
import com.zalratia.disney.infrastructure.network.ApiClient
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.bosphere.logger.Logger
import io.reactivex.Single

/**
 * Cached stream of parks conditions
 */
class ParksConditionsStream (context: Context, liveOnly: Boolean) :
    AuthCachedDataStream<ParksConditionsResponse>(context, liveOnly) {

    companion object {
        private const val UPDATE_INTERVAL = 5 * 60 // check condition every 5 minutes
        private const val LOG_TAG = "ParksConditionStream"
    }

    override fun getLogTag(): String {
        return LOG_TAG
    }

    override fun getDataClass(): Class<ParksConditionsResponse> {
        return ParksConditionsResponse::class.java
    }

    override fun getCacheFileName(): String {
        return "parks_conditions"
    }

    override fun shouldRefresh(): Boolean {
        // Reads the same timestamp as the facilities conditions stream; only
        // FacilitiesConditionsSaver writes it.
        val lastRefresh = PrefsHolder.getStore().conditionRefreshTime
        val now = (System.currentTimeMillis() / 1000L).toInt()
        val shouldRefresh = now - lastRefresh > UPDATE_INTERVAL
        Logger.debug(getLogTag(), "last refresh: %d, now: %d, should refresh: %s", lastRefresh, now, shouldRefresh)
        return shouldRefresh
    }

    /**
     * No saver is attached here, so this load does not update conditionRefreshTime.
     */
    override fun loadForAuth(authId: String): Single<ParksConditionsResponse> {
        return ApiClient.getApiService().getParksConditions(authId)
    }
}
