/*
 * Builds a loader that sorts park data, keeps only attractions whose id is in the stored
 * favourites for that park, and signals an empty outcome with NoFavoriteException instead of an
 * empty list.
 */
package com.zalratia.disney.tokyo.ui.home.attraction;

import com.zalratia.disney.infrastructure.model.Attraction;
import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.tokyo.infrastructure.attraction.ParkData;
import com.zalratia.disney.tokyo.infrastructure.attraction.ParkStream;
import com.zalratia.disney.tokyo.infrastructure.exception.NoFavoriteException;

import io.reactivex.functions.Function;

import java.util.Iterator;
import java.util.List;

public class FavoriteLoader extends ListPresenter {
    public FavoriteLoader(ParkStream parkStream) {
        super(parkStream);
    }

    @Override
    protected Function<ParkData, ListResult> createLoader(int sortType) {
        // One sorter per createLoader call, reused for every emission the returned function
        // handles.
        final AttractionSorter sorter = new AttractionSorter(sortType);
        return new Function<ParkData, ListResult>() {
            @Override
            public ListResult apply(ParkData parkData) throws Exception {
                ListResult listResult = sorter.apply(parkData);

                // Favourites are read on each emission, so a change to the stored list applies on
                // the next one.
                List<String> favorites = PrefsHolder.getStore().getFavourites(parkData.parkId);

                if (listResult.items != null) {
                    for (Iterator<?> iterator = listResult.items.iterator(); iterator.hasNext(); ) {
                        Object item = iterator.next();
                        if (item instanceof Attraction) {
                            if (!favorites.contains(((Attraction) item).id)) {
                                iterator.remove();
                            }
                        }
                    }

                    ListCleaner.removeRowsWithoutAttraction(listResult.items);

                    // Also throws when the sorter itself returned no rows, such as when the park
                    // has no areas.
                    if (listResult.items.isEmpty()) {
                        throw new NoFavoriteException();
                    }
                }

                return listResult;
            }
        };
    }
}
