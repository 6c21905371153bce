/*
 * Turns park data into the rows of an attraction list, ordered by a numeric sort type. Type 1
 * yields area rows sorted by name, each followed by its attractions; types 2 to 5 yield one flat
 * list of attractions sorted by one of four comparators, and any other type keeps the areas'
 * order. All four comparators first put status 2 rows ahead of the rest, and the FastPass ones
 * fall back to the descending wait-time order for ties. The result keeps the park's cached flag
 * and sets hasMore when the park is not open.
 */
package com.zalratia.disney.tokyo.ui.home.attraction;

import android.util.SparseArray;

import com.zalratia.disney.infrastructure.model.Area;
import com.zalratia.disney.infrastructure.model.Attraction;
import com.zalratia.disney.infrastructure.model.HourMinute;
import com.zalratia.disney.tokyo.infrastructure.attraction.ParkData;
import com.zalratia.disney.tokyo.infrastructure.exception.FpAllFinishedException;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds no state beyond the final sort type, so one instance can be applied to many emissions.
 */
public class AttractionSorter implements Function<ParkData, ListResult> {
    /**
     * Status 2 rows come first; among rows on the same side, a zero wait sorts last and nonzero
     * waits rise, so waits 15, 0, 5 end as 5, 15, 0.
     */
    private static final Comparator<Attraction> waitTimeAscending = new Comparator<Attraction>() {
        public int compare(Attraction att1, Attraction att2) {
            if (att1.status != 2 && att2.status == 2) {
                return 1;
            } else if (att1.status == 2 && att2.status != 2) {
                return -1;
            }

            if (att1.waitTimeMins == 0 && att2.waitTimeMins != 0) {
                return 1;
            } else if (att1.waitTimeMins != 0 && att2.waitTimeMins == 0) {
                return -1;
            } else if (att1.waitTimeMins <= att2.waitTimeMins) {
                return (att1.waitTimeMins == att2.waitTimeMins) ? 0 : -1;
            }

            return 1;
        }
    };
    /**
     * Same status and zero-wait rules as the ascending order, but nonzero waits fall, so waits 10,
     * 0, 30 end as 30, 10, 0. The other comparators use it to break their ties.
     */
    private static final Comparator<Attraction> waitTimeDescending = new Comparator<Attraction>() {
        public int compare(Attraction att1, Attraction att2) {
            if (att1.status != 2 && att2.status == 2) {
                return 1;
            } else if (att1.status == 2 && att2.status != 2) {
                return -1;
            }

            if (att1.waitTimeMins == 0 && att2.waitTimeMins != 0) {
                return 1;
            } else if (att1.waitTimeMins != 0 && att2.waitTimeMins == 0) {
                return -1;
            } else if (att1.waitTimeMins > att2.waitTimeMins) {
                return -1;
            }
            return (att1.waitTimeMins == att2.waitTimeMins) ? 0 : 1;
        }
    };

    /**
     * After the status 2 split, flagged rows whose isFastPassFinished is false come before the
     * rest, ordered by earlier FastPass start, and a row with both start and end times beats one
     * missing either. Finished flagged rows are compared with unflagged rows by wait time only,
     * and equal starts fall back to descending wait. For example, starts 10:15 and 9:30 give 9:30
     * first, and 10:05 against 10:15 gives 10:05 first.
     */
    private static final Comparator<Attraction> fastPassAscending = new Comparator<Attraction>() {
        public int compare(Attraction att1, Attraction att2) {
            if (att1.status != 2 && att2.status == 2) {
                return 1;
            } else if (att1.status == 2 && att2.status != 2) {
                return -1;
            }

            if (att1.flagged && att2.flagged) {
                if (att1.isFastPassFinished() && att2.isFastPassFinished()) {
                    return waitTimeDescending.compare(att1, att2);
                } else if (att1.isFastPassFinished()) {
                    return 1;
                } else if (att2.isFastPassFinished()) {
                    return -1;
                }
                HourMinute time1Start = att1.fastPassStartTime;
                HourMinute time1End = att1.fastPassEndTime;
                HourMinute time2Start = att2.fastPassStartTime;
                HourMinute time2End = att2.fastPassEndTime;

                // Reached only when both rows are flagged and neither is finished; if neither has
                // a full window, the wait-time order decides.
                if ((time1Start != null && time1End != null) || (time2Start != null && time2End != null)) {
                    if (time1Start != null && time1End != null) {
                        if (time2Start != null && time2End != null) {
                            // Hours decide first; the minutes count only when the hours match.
                            if (time1Start.hour == time2Start.hour) {
                                if (time1Start.minute == time2Start.minute) {
                                    return waitTimeDescending.compare(att1, att2);
                                } else if (time1Start.minute <= time2Start.minute) {
                                    return -1;
                                }
                                return 1;
                            } else if (time1Start.hour <= time2Start.hour) {
                                return -1;
                            }
                            return 1;
                        }
                        return -1;
                    }
                    return 1;
                }
                return waitTimeDescending.compare(att1, att2);
            } else if (att1.flagged) {
                if (att1.isFastPassFinished()) {
                    return waitTimeDescending.compare(att1, att2);
                } else {
                    return -1;
                }
            } else if (att2.flagged) {
                if (att2.isFastPassFinished()) {
                    return waitTimeDescending.compare(att1, att2);
                } else {
                    return 1;
                }
            }
            return waitTimeDescending.compare(att1, att2);
        }
    };

    /**
     * Mirror of the ascending FastPass order except that a later start comes first, so starts 9:30
     * and 10:15 give 10:15 first; rows with a full window still come before rows without one.
     */
    private static final Comparator<Attraction> fastPassDescending = new Comparator<Attraction>() {
        public int compare(Attraction att1, Attraction att2) {
            if (att1.status != 2 && att2.status == 2) {
                return 1;
            } else if (att1.status == 2 && att2.status != 2) {
                return -1;
            }

            if (att1.flagged && att2.flagged) {
                if (att1.isFastPassFinished() && att2.isFastPassFinished()) {
                    return waitTimeDescending.compare(att1, att2);
                } else if (att1.isFastPassFinished()) {
                    return 1;
                } else if (att2.isFastPassFinished()) {
                    return -1;
                }

                HourMinute time1Start = att1.fastPassStartTime;
                HourMinute time1End = att1.fastPassEndTime;
                HourMinute time2Start = att2.fastPassStartTime;
                HourMinute time2End = att2.fastPassEndTime;

                if ((time1Start != null && time1End != null) || (time2Start != null && time2End != null)) {
                    if (time1Start != null && time1End != null) {
                        if (time2Start != null && time2End != null) {
                            if (time1Start.hour == time2Start.hour) {
                                if (time1Start.minute == time2Start.minute) {
                                    return waitTimeDescending.compare(att1, att2);
                                } else if (time1Start.minute > time2Start.minute) {
                                    return -1;
                                }
                                return 1;
                            } else if (time1Start.hour > time2Start.hour) {
                                return -1;
                            }
                            return 1;
                        }
                        return -1;
                    }
                    return 1;
                }
                return waitTimeDescending.compare(att1, att2);
            } else if (att1.flagged) {
                if (att1.isFastPassFinished()) {
                    return waitTimeDescending.compare(att1, att2);
                } else {
                    return -1;
                }
            } else if (att2.flagged) {
                if (att2.isFastPassFinished()) {
                    return waitTimeDescending.compare(att1, att2);
                } else {
                    return 1;
                }
            }
            return waitTimeDescending.compare(att1, att2);
        }
    };

    /**
     * Maps sort types 2 to 5 to comparators; type 1 is handled in apply, and for a type with no
     * entry get returns null and the flat list keeps area order.
     */
    private static final SparseArray<Comparator<Attraction>> comparatorsByType = new SparseArray<Comparator<Attraction>>() {{
        put(2, waitTimeAscending);
        put(3, waitTimeDescending);

        put(4, fastPassAscending);
        put(5, fastPassDescending);
    }};

    private final int sortType;

    public AttractionSorter(int sortType) {
        this.sortType = sortType;
    }

    @Override
    public ListResult apply(ParkData parkData) {
        List<Object> list = new ArrayList<>();

        if (parkData.areas == null || parkData.areas.isEmpty()) {
            return new ListResult(list, !parkData.isOpen(), parkData.cached);
        }

        if (this.sortType == 1) {
            // Copies the areas so sorting does not reorder parkData.areas; names compare
            // case-insensitively.
            List<Area> areas = new ArrayList<>(parkData.areas);

            Collections.sort(areas, new Comparator<Area>() {
                public int compare(Area area1, Area area2) {
                    return area1.name.compareToIgnoreCase(area2.name);
                }
            });

            for (Area area : areas) {
                // An area with a null or empty attraction list gets no row at all, so no area row
                // is emitted without attractions after it.
                if (area.attractions != null && area.attractions.size() > 0) {
                    list.add(area);

                    // Within an area the order is always descending wait time, whatever the type;
                    // the copy leaves area.attractions in its order.
                    List<Attraction> attractions = new ArrayList<>(area.attractions);
                    Collections.sort(attractions, waitTimeDescending);
                    list.addAll(attractions);
                }
            }
        } else {
            // Area rows are dropped here, so every item in this list is an attraction.
            List<Attraction> attractions = new ArrayList<>();
            for (Area area : parkData.areas) {
                attractions.addAll(area.attractions);
            }
            Comparator<Attraction> comparator = comparatorsByType.get(this.sortType);
            if (comparator != null) {
                // Collections.sort is stable, so rows the comparator calls equal keep their
                // area-by-area order.
                Collections.sort(attractions, comparator);
            }
            list.addAll(attractions);

            // When sorting by FastPass, fail if no attraction still offers one.
            if (this.sortType == 4 || this.sortType == 5) {
                // An empty list never throws. Otherwise a flagged row counts as remaining only if
                // its status is not 3, 4 or 6 and isFastPassFinished is false; with none such, the
                // exception leaves apply instead of a result.
                if (list.size() > 0) {
                    boolean foundRemaining = false;
                    for (Object item : list) {
                        if (item instanceof Attraction) {
                            Attraction att = (Attraction) item;
                            if (att.flagged) {
                                if (3 != att.status
                                        && 4 != att.status
                                        && 6 != att.status
                                        && !att.isFastPassFinished()) {
                                    foundRemaining = true;
                                }
                            }
                        }
                    }
                    if (!foundRemaining) {
                        throw new FpAllFinishedException();
                    }
                }
            }
        }

        // hasMore is the negation of isOpen, and fromCache copies the cached flag.
        return new ListResult(list, !parkData.isOpen(), parkData.cached);
    }
}
