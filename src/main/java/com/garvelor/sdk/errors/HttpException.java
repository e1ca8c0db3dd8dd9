/*
 * Unchecked exception for a failed HTTP exchange that fixes the code to "HTTP_ERROR" and adds the
 * status code and optional response headers.
 */
package com.garvelor.sdk.errors;

import java.util.Map;

/**
 * Exception thrown for HTTP-level errors from the GarveLor runtime.
 */
public class HttpException extends GarvelorException {
    private final int status;
    /**
     * Null when built with the two-argument constructor.
     */
    private final Map<String, String> headers;

    public HttpException(String message, int status) {
        this(message, status, null, null);
    }

    /**
     * details passes to GarvelorException unchanged.
     */
    public HttpException(String message, int status, Map<String, String> headers, Object details) {
        super(message, "HTTP_ERROR", details);
        this.status = status;
        this.headers = headers;
    }

    public int getStatus() { return status; }
    public Map<String, String> getHeaders() { return headers; }
}
