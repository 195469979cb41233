/*
 * Wraps the server's JSON record for this device: its URL and whether a wipe is scheduled.
 */
package com.novell.filr.android.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's record of this mobile device: where it lives and whether a wipe is pending.
 */
public class UserDetails
{
    private String url;
    private boolean wipeRequested;

    public UserDetails(JSONObject device) throws JSONException
    {
        // The same "wipe_scheduled" flag is cleared by the client after a wipe.
        this.url           = device.getString("href");
        // A missing or non-boolean "wipe_scheduled" means no wipe is requested.
        this.wipeRequested = device.optBoolean("wipe_scheduled", false);
    }

    public String getUrl()
    {
        return url;
    }

    public boolean isWipeRequested()
    {
        return wipeRequested;
    }
}
