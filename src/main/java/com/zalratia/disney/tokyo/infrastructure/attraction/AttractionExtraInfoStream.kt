/*
 * Supplies the base JSON asset loader with the asset name and the array type, so its items hold
 * the entries parsed from attraction.json.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction

import android.content.Context
import com.zalratia.disney.infrastructure.model.gson.gen.AttractionInfo

class AttractionExtraInfoStream(context: Context) : JsonAssetLoader<AttractionInfo>(context) {
  override fun getItemClass() = Array<AttractionInfo>::class.java

  override fun getAssetPath() = "attraction.json"
}
