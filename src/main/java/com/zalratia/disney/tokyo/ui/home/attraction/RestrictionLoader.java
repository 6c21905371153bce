/*
 * Builds a loader that sorts park data and then drops attractions that fail the chosen
 * restriction, tested against each attraction's info, before cleaning away empty area and ad rows.
 * The restriction type is a field of the loader, set apart from the sort type. Unlike the
 * favourite loader, an empty result is returned as is.
 */
package com.zalratia.disney.tokyo.ui.home.attraction;

import com.zalratia.disney.infrastructure.model.Attraction;
import com.zalratia.disney.tokyo.infrastructure.attraction.ParkData;
import com.zalratia.disney.tokyo.infrastructure.attraction.ParkStream;

import io.reactivex.functions.Function;

import java.util.Iterator;

public class RestrictionLoader extends ListPresenter {
    /**
     * Starts at 0, which matches no case below, so until it is set every attraction stays.
     */
    private int restrictionType;

    public RestrictionLoader(ParkStream parkStream) {
        super(parkStream);
    }

    public void setRestrictionType(int restrictionType) {
        this.restrictionType = restrictionType;
    }

    @Override
    protected Function<ParkData, ListResult> createLoader(int sortType) {
        // Sorter fixed per createLoader call; the restriction type is not captured here.
        final AttractionSorter sorter = new AttractionSorter(sortType);
        return new Function<ParkData, ListResult>() {
            @Override
            public ListResult apply(ParkData parkData) throws Exception {
                ListResult listResult = sorter.apply(parkData);

                if (listResult.items != null) {
                    for (Iterator<?> iterator = listResult.items.iterator(); iterator.hasNext(); ) {
                        Object item = iterator.next();
                        if (item instanceof Attraction) {
                            Attraction att = (Attraction) item;
                            // Read from the field on each emission, so setRestrictionType affects
                            // loaders already created. Type 1 keeps rows with minHeightCm of 0 or
                            // less and type 5 drops rows where noExpectantMothers is true; types
                            // 2, 3, 4, 6 and 7 keep only rows whose info test is true, and any
                            // other value keeps all.
                            switch (restrictionType) {
                                case 1: {
                                    // For example, a minimum height of 0 stays under type 1 while
                                    // 90 is removed.
                                    if (att.info.minHeightCm > 0) {
                                        iterator.remove();
                                    }
                                }
                                break;

                                case 2: {
                                    if (!att.info.forBabies()) {
                                        iterator.remove();
                                    }
                                }
                                break;

                                case 3: {
                                    if (!att.info.childrenUnder3()) {
                                        iterator.remove();
                                    }
                                }
                                break;

                                case 4: {
                                    if (!att.info.parentChildGrandparents()) {
                                        iterator.remove();
                                    }
                                }
                                break;

                                case 5: {
                                    if (att.info.noExpectantMothers()) {
                                        iterator.remove();
                                    }
                                }
                                break;

                                case 6: {
                                    if (!att.info.okOnRainyDays()) {
                                        iterator.remove();
                                    }
                                }
                                break;

                                case 7: {
                                    if (!att.info.forSingleRiders()) {
                                        iterator.remove();
                                    }
                                }
                                break;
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
