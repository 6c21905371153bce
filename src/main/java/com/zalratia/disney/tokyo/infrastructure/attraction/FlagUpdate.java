/*
 * Wraps the loading flag as a UiUpdate tagged with type 2.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction;

public class FlagUpdate extends UiUpdate<Boolean> {

    public FlagUpdate(boolean flag) {
        super(2, flag);
    }

}
