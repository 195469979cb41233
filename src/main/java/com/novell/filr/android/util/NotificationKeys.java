/*
 * Holds the intent-extra key under which download notifications attach the item's bundle.
 */
package com.novell.filr.android.util;

public class NotificationKeys {


    public static String BUNDLE_KEY = "notification_bundle";

}
