/*
 * Stamps conditionRefreshTime in epoch seconds on each conditions response, ignoring its contents;
 * both conditions streams compare against it.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction

import com.zalratia.disney.infrastructure.model.gson.server.app.FacilitiesConditionsResponse
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import io.reactivex.functions.Consumer

object FacilitiesConditionsSaver : Consumer<FacilitiesConditionsResponse> {
    override fun accept(response: FacilitiesConditionsResponse) {
        PrefsHolder.getStore().setConditionRefreshTime((System.currentTimeMillis() / 1000L).toInt())
    }
}
