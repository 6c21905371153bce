/*
 * Immutable pair of booleans; ParkStream publishes a park's open flag and its cached flag in one.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction;

/**
 * 两个布尔值组成队。
 */
public class BooleanPair {

    public final boolean first;
    public final boolean second;

    public BooleanPair(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }

}
