package com.novell.filr.android.service;

import java.io.IOException;

/**
 *  An I/O exception that occurred while accessing a service.
 */
public class ServiceIOException extends IOException {

}
