/*
 * Declares a checked exception with no added fields, constructors or methods.
 */
package com.novell.filr.android.service;

public class SyncException extends Exception {}
