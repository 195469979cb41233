/*
 * Two shared action constants, typed as Object, whose values are the strings "view" and
 * "download".
 */
package com.novell.filr.android.service;

public class ActionTypes {
    
    public static final Object viewAction = "view";

    public static final Object downloadAction = "download";
}
