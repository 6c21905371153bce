/*
 * Wraps a load failure as a UiUpdate tagged with type 4.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction;

public class ErrorUpdate extends UiUpdate<Throwable> {

    public ErrorUpdate(Throwable throwable) {
        super(4, throwable);
    }

}
