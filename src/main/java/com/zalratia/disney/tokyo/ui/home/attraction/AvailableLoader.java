/*
 * Builds a list loader that sorts park data like the other loaders and then keeps only flagged
 * attractions, dropping area and ad rows left with none after them.
 */
package com.zalratia.disney.tokyo.ui.home.attraction;

import com.zalratia.disney.infrastructure.model.Attraction;
import com.zalratia.disney.tokyo.infrastructure.attraction.ParkData;
import com.zalratia.disney.tokyo.infrastructure.attraction.ParkStream;

import io.reactivex.functions.Function;

import java.util.Iterator;

public class AvailableLoader extends ListPresenter {
    public AvailableLoader(ParkStream parkStream) {
        super(parkStream);
    }

    @Override
    protected Function<ParkData, ListResult> createLoader(final int sortType) {
        return new Function<ParkData, ListResult>() {
            @Override
            public ListResult apply(ParkData parkData) throws Exception {
                // A new sorter per emission; for sort types 4 and 5 it may throw
                // FpAllFinishedException, which leaves apply before any filtering. For example,
                // [Area, flagged, unflagged] ends as [Area, flagged], and an area whose
                // attractions are all unflagged disappears.
                ListResult listResult = new AttractionSorter(sortType).apply(parkData);

                if (listResult.items != null) {
                    // Keeps only flagged attractions. Area and ad rows pass through here, and
                    // removeRowsWithoutAttraction then drops those left without an attraction.
                    for (Iterator<?> iterator = listResult.items.iterator(); iterator.hasNext(); ) {
                        Object item = iterator.next();
                        if (item instanceof Attraction) {
                            if (!((Attraction) item).flagged) {
                                iterator.remove();
                            }
                        }
                    }

                    ListCleaner.removeRowsWithoutAttraction(listResult.items);
                }

                return listResult;
            }
        };
    }
}
