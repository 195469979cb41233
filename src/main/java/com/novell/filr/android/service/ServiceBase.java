/*
 * A subclass of SyncException that adds no fields or behavior.
 */
package com.novell.filr.android.service;

public class ServiceBase extends SyncException {   
    public ServiceBase()
    {
    }
}
