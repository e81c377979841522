/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.nordero.lkb.util;

public class BusinessException extends RuntimeException {
    public BusinessException(String message) {
        super(message);
    }
}
