/*
 * Sync states with a mapping from integer codes.
 */
package com.novell.filr.android.service;

public enum SyncState {
    UNCHANGED,
    ADDED,
    MODIFIED,
    DELETED,
    SAVED,
    ERROR,
    SAVING,
    ERROR_DELETED,
    ;

    public static SyncState fromCode(int state) {
        // Codes 0 to 7 follow declaration order, so 5 gives ERROR and 7 gives ERROR_DELETED; any
        // other value, such as -1 or 8, falls back to UNCHANGED rather than throwing.
        return (state==0)? UNCHANGED:
                (state==1)? ADDED:
                        (state==2)? MODIFIED:
                                (state==3)? DELETED:
                                        (state==4)? SAVED:
                                                (state==5)? ERROR:
                                                        (state==6)? SAVING:
                                                                (state==7)? ERROR_DELETED:
                                                                        UNCHANGED;
    }
}
