/*
 * An IOException carrying a message plus a retryable flag that is fixed when the exception is
 * constructed.
 */
package com.novell.filr.android.service;

import java.io.IOException;

/**
 *  An I/O exception that occurred while accessing a server, with a retryable flag.
 */
public class ServerIOException extends IOException {

    private boolean retryable;

    public ServerIOException(String detailMessage, boolean retryable) {
        super(detailMessage);
        this.retryable = retryable;
    }
}
