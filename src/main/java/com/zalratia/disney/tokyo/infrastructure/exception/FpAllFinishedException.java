/*
 * Unchecked exception whose no-argument constructor always sets the same fixed message.
 */
package com.zalratia.disney.tokyo.infrastructure.exception;

public class FpAllFinishedException extends RuntimeException {

    public FpAllFinishedException() {
        super("all fp has finished");
    }
}
