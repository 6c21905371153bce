/*
 * Holds shows under an integer id; only the list is exposed.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction

import com.zalratia.disney.infrastructure.model.Show

class ShowList (private val id: Int, private val shows: List<Show>) {
    fun getShows(): List<Show> {
        return shows
    }
}
