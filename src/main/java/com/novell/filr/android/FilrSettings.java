/*
 * Turns on process-wide switches from Java system properties, which a test or a debug build can
 * set before the code that reads them runs.
 */
package com.novell.filr.android;

/**
 * App-wide switches that are not user preferences. Each one is read from a Java system property
 * of the process, so a test or a debug build can turn it on with System.setProperty; unset means
 * false.
 */
public class FilrSettings {
    /**
     * Property that turns off the server refresh of the Shared by Me root.
     */
    public static final String SKIP_SHARED_BY_ME_REFRESH =
            "com.novell.filr.android.skipSharedByMeRefresh";

    private FilrSettings() {
    }

    /**
     * When true, opening the Shared by Me root shows only the stored rows and does not ask the
     * server to list the bucket again.
     */
    public static boolean skipSharedByMeRefresh() {
        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case, so an unset property or any other value such as "1" reads as false.
        return Boolean.getBoolean(SKIP_SHARED_BY_ME_REFRESH);
    }
}
