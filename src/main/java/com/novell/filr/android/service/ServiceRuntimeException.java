/*
 * An unchecked exception whose message is kept in its own field rather than in the superclass.
 */
package com.novell.filr.android.service;

/**
 *  An exception that occurred while accessing a service.
 */
public class ServiceRuntimeException  extends RuntimeException {
    private String errorMessage;

    public ServiceRuntimeException(String msg, Throwable cause) {
        super();
        // The cause is attached here because super() took none; initCause may only be called once
        // per exception.
        super.initCause(cause);
        setErrorMessage(msg);
    }

    public void setErrorMessage(String msg) { errorMessage = msg;}

    /**
     * Returns the stored field, so setErrorMessage can replace the message after construction.
     */
    @Override
    public String getMessage() { return errorMessage; }
}
