/*
 * Wraps ParkData as a UiUpdate tagged with type 1.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction;

public class ParkUpdate extends UiUpdate<ParkData> {

    public ParkUpdate(ParkData data) {
        super(1, data);
    }

}
