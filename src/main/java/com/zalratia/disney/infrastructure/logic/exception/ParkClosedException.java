/*
 * A second bare unchecked exception; it adds nothing to RuntimeException and its message is null.
 */
package com.zalratia.disney.infrastructure.logic.exception;

public class ParkClosedException extends RuntimeException {
}
