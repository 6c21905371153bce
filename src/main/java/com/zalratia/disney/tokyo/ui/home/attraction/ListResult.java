/*
 * Carries one load's rows, mixing area, attraction and ad objects, with hasMore and fromCache
 * flags.
 */
package com.zalratia.disney.tokyo.ui.home.attraction;

import java.util.List;

public class ListResult {
    public List<?> items;
    public boolean hasMore;
    public boolean fromCache;

    public ListResult(List<?> items, boolean hasMore, boolean fromCache) {
        this.items = items;
        this.hasMore = hasMore;
        this.fromCache = fromCache;
    }
}
