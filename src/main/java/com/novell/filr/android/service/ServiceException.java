/*
 * A checked exception created without message or cause; it adds nothing.
 */
package com.novell.filr.android.service;

/**
 *  An exception that occurred while accessing a service.
 */
public class ServiceException extends Exception{

    public ServiceException( ) {
        super();
    }
}
