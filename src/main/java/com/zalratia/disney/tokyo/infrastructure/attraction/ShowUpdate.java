/*
 * Wraps a ShowList as a UiUpdate tagged with type 1.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction;

public class ShowUpdate extends UiUpdate<ShowList> {
    public ShowUpdate(ShowList show) {
        super(1, show);
    }
}
