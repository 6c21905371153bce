/*
 * Has JsonAssetLoader read "show.json" and parse it as an array of ShowInfo.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction

import android.content.Context
import com.zalratia.disney.infrastructure.model.gson.gen.ShowInfo

/**
 * Stream of show info loaded from show.json
 */
class ShowStream (context: Context)
    : JsonAssetLoader<ShowInfo>(context) {

    override fun getAssetPath(): String {
        return "show.json"
    }

    override fun getItemClass(): Class<Array<ShowInfo>> {
        return Array<ShowInfo>::class.java
    }
}
