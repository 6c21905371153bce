/*
 * Removes area and ad rows that no longer head any attraction after filtering, editing the given
 * list in place.
 */
package com.zalratia.disney.tokyo.ui.home.attraction;

import com.zalratia.disney.infrastructure.model.Area;
import com.zalratia.disney.infrastructure.model.Attraction;
import com.zalratia.disney.tokyo.ui.ads.pool.AdSlot;

import java.util.List;

public class ListCleaner {
    // Walks the list backwards and drops areas and ad slots that are not followed by an attraction.
    public static void removeRowsWithoutAttraction(List<?> items) {
        if (items == null || items.isEmpty()) return;

        int index = items.size() - 1;
        boolean hasAttraction = false;
        // Going backwards keeps each removal from shifting the rows still to be visited. A kept
        // area resets the flag, so each area needs its own attraction below it, while an ad slot
        // leaves the flag as it is. For example, [Area A, Ad, Area B, Att] ends as [Area B, Att].
        while (index >= 0) {
            Object item = items.get(index);
            if (item instanceof Area) {
                if (!hasAttraction) {
                    items.remove(index);
                } else {
                    hasAttraction = false;
                }
            } else if (item instanceof Attraction) {
                hasAttraction = true;
            } else if (item instanceof AdSlot) {
                if (!hasAttraction) {
                    items.remove(index);
                }
            }
            index--;
        }
    }
}
