/*
 * Unchecked exception that carries one fixed message about having no favourite attractions.
 */
package com.zalratia.disney.tokyo.infrastructure.exception;

public class NoFavoriteException extends RuntimeException {

    public NoFavoriteException() {
        super("no favorite attractions");
    }
}
