/*
 * Wraps a BooleanPair as a UiUpdate tagged with type 3.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction;

public class PairUpdate extends UiUpdate<BooleanPair> {

    public PairUpdate(BooleanPair pair) {
        super(3, pair);
    }

}
