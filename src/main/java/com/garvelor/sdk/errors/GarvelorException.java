/*
 * Unchecked base exception that carries a string error code and an optional details object
 * alongside the message; constructors without a code use "GP_ERROR".
 */
package com.garvelor.sdk.errors;

/**
 * Base exception for all GarveLor SDK errors.
 */
public class GarvelorException extends RuntimeException {
    private final String code;
    /**
     * Null unless supplied through the three-argument constructor.
     */
    private final Object details;

    public GarvelorException(String message) {
        this(message, "GP_ERROR", null);
    }

    public GarvelorException(String message, String code) {
        this(message, code, null);
    }

    public GarvelorException(String message, String code, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    /**
     * The cause-wrapping form always uses the default code and no details.
     */
    public GarvelorException(String message, Throwable cause) {
        super(message, cause);
        this.code = "GP_ERROR";
        this.details = null;
    }

    public String getCode() { return code; }
    public Object getDetails() { return details; }
}
