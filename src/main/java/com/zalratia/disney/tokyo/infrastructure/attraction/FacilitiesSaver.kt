/*
 * Stamps facilitiesRefreshTime in epoch seconds on each facilities response, ignoring its
 * contents; FacilitiesStream checks it against two hours.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction

import com.zalratia.disney.infrastructure.model.gson.server.app.FacilitiesResponse
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import io.reactivex.functions.Consumer

object FacilitiesSaver : Consumer<FacilitiesResponse> {
    override fun accept(response: FacilitiesResponse) {
        // mark last update time
        PrefsHolder.getStore().setFacilitiesRefreshTime((System.currentTimeMillis() / 1000L).toInt())
    }
}
