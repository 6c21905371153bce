/*
 * Unchecked exception with no fields or constructors of its own, so its message is null.
 */
package com.zalratia.disney.infrastructure.logic.exception;

public class NoShowsException extends RuntimeException {
}
