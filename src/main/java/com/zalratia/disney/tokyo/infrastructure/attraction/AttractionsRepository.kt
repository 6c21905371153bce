/*
 * Builds the attraction list by merging server facility data with extra info read from a bundled
 * asset. observe combines both streams, and the AttractionCombiner rebuilds the whole list each
 * time either one emits. The combiner filters attractions by park, joins each to its extra info by
 * id, and rewrites its name so any parenthesised text moves into a sub-name.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction

import android.content.Context
import com.zalratia.disney.infrastructure.model.Attraction
import com.zalratia.disney.infrastructure.model.gson.gen.AttractionInfo
import com.zalratia.disney.infrastructure.model.gson.server.app.FacilitiesResponse
import com.zalratia.disney.infrastructure.util.HtmlUtils
import com.zalratia.disney.infrastructure.util.Logger
import com.zalratia.disney.infrastructure.util.ParkCodes
import com.zalratia.disney.tokyo.infrastructure.util.LocalizedLabels
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

class AttractionsRepository(
    private val context: Context,
    private val parkId: Int,
    infoOnly: Boolean,
    private val attractionExtraInfoStream: AttractionExtraInfoStream =
        AttractionExtraInfoStream(context)
) {
  private val facilitiesStream = FacilitiesStream(context, infoOnly)

  /**
   * combineLatest waits until both sources have emitted once, then re-runs the combiner on every
   * later emission; subscribeOn moves the subscription onto the io scheduler.
   */
  fun observe(): Observable<List<Attraction>> {
    return Observable.combineLatest(
        facilitiesStream.observe(),
        attractionExtraInfoStream.items.toObservable(),
        AttractionCombiner(context, parkId)
    ).subscribeOn(Schedulers.io())
  }

  class AttractionCombiner(
      private val context: Context,
      private val parkId: Int) : BiFunction<CachedDataStream.CachedData<FacilitiesResponse>, List<AttractionInfo>, List<Attraction>> {
    override fun apply(facilities: CachedDataStream.CachedData<FacilitiesResponse>,
        extraInfoList: List<AttractionInfo>): List<Attraction> {
      // An extra-info entry with a null id throws here; when ids repeat, the later entry replaces
      // the earlier one.
      val infoMap = extraInfoList.associateBy { it.id!! }
      val facilityAttractions = facilities.value.attractions
      if (facilityAttractions != null) {
        return facilityAttractions
            .mapNotNull {
              val facilityParkId = ParkCodes.toParkId(it.parkType)
              // A repository parkId of -1 keeps attractions from every park; any other value keeps
              // only those whose parkType maps to it.
              if (parkId == -1 || facilityParkId == parkId) {
                val attraction = Attraction()
                with(attraction) {

                  parkId = facilityParkId
                  id = it.facilityCode
                  name = it.name
                  thumbUrl = it.thumbnail
                  if (it.area != null) {
                    areaId = it.area.id
                    areaName = it.area.name
                  }
                  flagged = it.fastpass
                  // Inside with, parkId is the attraction's own field set just above, so a
                  // facility in park 1 gets "tdl" and every other park gets "tds".
                  val parkName = if (parkId == 1) "tdl" else "tds"
                  url = "https://www.tokyodisneyresort.jp/$parkName/attraction/detail/$id/"
                  // Looked up by facilityCode, so an attraction stays in the list even when no
                  // extra info matches; that case is only logged.
                  info = infoMap[id]

                  if (info == null) {
                    Logger.debug("AttractionsStream", "info is null: id=%s", id)
                  }
                  displayName = LocalizedLabels.getSpotName(context, this)

                  if (!subDisplayName.isNullOrEmpty()) {
                    subDisplayName = LocalizedLabels.replaceKnownNames(context, subDisplayName)
                  }
                  displayName = HtmlUtils.stripHtml(displayName)
                  subDisplayName = HtmlUtils.stripHtml(subDisplayName)
                  var name = displayName
                  var subName = subDisplayName
                  if (subName.isNullOrEmpty()) {
                    subName = ""
                  }
                  // Move parentheses from name to subName
                  if (!name.isNullOrEmpty()) {
                    val cleanName = LocalizedLabels.normalizeParentheses(name)
                    val index = cleanName.indexOf("(")
                    if (index != -1) {
                      name = cleanName.substring(0, index).trim()
                      subName += cleanName.substring(index)
                    }
                  }

                  // A subName should not contain ( or ).
                  if (!subName.isNullOrEmpty()) {
                    subName = LocalizedLabels.normalizeParentheses(subName)
                    val sb = StringBuilder()
                    for (text in subName.split("\\(".toRegex()).dropLastWhile { it.isEmpty() }) {
                      val trimmedText = text.replace("\\)".toRegex(), "").trim()
                      if (!trimmedText.isEmpty()) {
                        if (sb.length > 0) {
                          sb.append(". ")
                        }
                        sb.append(trimmedText)
                      }
                    }
                    subDisplayName = sb.toString()
                  }
                  // displayName is only assigned after the sub-name is built, because the
                  // parentheses loop reads the working copy in name.
                  displayName = name
                }
                attraction
              } else {
                null
              }
            }
      } else {
        // With no attractions in the response, observers get an empty list instead of an error.
        return emptyList<Attraction>()
      }
    }
  }
}
