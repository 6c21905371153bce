/*
 * Concrete presenter whose loader sorts the park data with an AttractionSorter for the chosen sort
 * type.
 */
package com.zalratia.disney.tokyo.ui.home.attraction;

import com.zalratia.disney.tokyo.infrastructure.attraction.ParkData;
import com.zalratia.disney.tokyo.infrastructure.attraction.ParkStream;

import io.reactivex.functions.Function;

public class SortedListPresenter extends ListPresenter {

    public SortedListPresenter(ParkStream repository) {
        super(repository);
    }

    @Override
    protected Function<ParkData, ListResult> createLoader(final int sortType) {
        return new Function<ParkData, ListResult>() {
            @Override
            public ListResult apply(ParkData data) throws Exception {
                // A new sorter is made on every run, using the sort type captured when setSortType
                // built this loader.
                final ListResult result = new AttractionSorter(sortType).apply(data);
                onItemLoaded(result, sortType);
                return result;
            }
        };
    }

    private void onItemLoaded(ListResult result, int sortType) {
    }
}
