/*
 * Answers mobile policy questions from a zone config JSON string, on top of the server feature
 * flags that ServerFeatures reads from the same string. Each policy getter treats a missing key as
 * allowed.
 */
package com.novell.filr.android.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The zone config document as stored in the account row (zonecfg_json). The server feature flags
 * (allow_commenting, allow_sharing_with_ldap_groups, loolEnabled, web_access) are read by
 * ServerFeatures; the mobile policy flags use the key names of the mobile_app_config block and
 * count as allowed when the document leaves them out.
 */
public class ZoneConfig extends ServerFeatures {

    private final JSONObject json;

    public ZoneConfig(String json) throws JSONException {
        // The same text is parsed twice: once by ServerFeatures and once here for the policy keys,
        // so invalid JSON throws before either object is used.
        super(json);
        this.json = new JSONObject(json);
    }

    public boolean isFileDownloadAllowed() {
        // Defaults to true, so a document without the key allows downloads.
        return json.optBoolean("allow_cached_content", true);
    }

    public boolean isPasswordSaveAllowed() {
        return json.optBoolean("allow_cached_password", true);
    }

    public boolean isCutCopyAllowed() {
        return json.optBoolean("allow_cut_copy", true);
    }

    /**
     * "none" turns opening in other apps off, "all" and "selected" allow it. Without
     * allowed_open_in_apps the older allow_play_with_other_apps flag decides.
     */
    public boolean isOpenInAllowed() {
        // For example, "selected" and "all" give true and "none" gives false; without this key,
        // {"allow_play_with_other_apps": false} gives false and an empty document gives true.
        if (json.has("allowed_open_in_apps")) {
            return !"none".equals(json.optString("allowed_open_in_apps"));
        }
        return json.optBoolean("allow_play_with_other_apps", true);
    }
}
