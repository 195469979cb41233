/*
 * Parses a JSON object of server feature flags once, in the constructor, into four booleans
 * exposed through getters. The private setters are only called during parsing, so an instance does
 * not change afterwards.
 */
package com.novell.filr.android.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds feature settings parsed from the server's JSON.
 */
public class ServerFeatures {

    private boolean allowSharingWithLdapGroups;
    private boolean allowCommenting;
    private boolean loolEnabled;
    private boolean webAccess;

    public ServerFeatures(String serverFeaturesJson ) throws JSONException {

        JSONObject jsonObj;
        // Malformed JSON text fails here with JSONException.
        jsonObj = new JSONObject(serverFeaturesJson);
        // These three keys are required: a missing or non-boolean value makes getBoolean throw
        // JSONException, which escapes the constructor.
        this.setAllowSharingWithLdapGroups(jsonObj.getBoolean("allow_sharing_with_ldap_groups"));
        this.setCommentingAllowed(jsonObj.getBoolean("allow_commenting"));
        this.setLoolEnabled(jsonObj.getBoolean("loolEnabled"));
        // Any JSONException here, whether the key is absent or its value is not a boolean, sets
        // webAccess to true rather than failing.
        try {
            this.setWebAccess(jsonObj.getBoolean("web_access"));
        } catch (JSONException e) {
            // Missing web_access field means it's enabled
            this.setWebAccess(true);
        }
    }

    private void setCommentingAllowed(boolean allowCommenting) {
        this.allowCommenting = allowCommenting;

    }

    private void setLoolEnabled(boolean loolEnabled) {
        this.loolEnabled = loolEnabled;
    }

    private void setWebAccess(boolean webAccess) {
        this.webAccess = webAccess;
    }

    private void setAllowSharingWithLdapGroups(boolean allowSharingWithLdapGroups) {
        this.allowSharingWithLdapGroups = allowSharingWithLdapGroups;
    }

    /**
     * If true, the Filr user can share with LDAP groups.
     */
    public boolean getAllowSharingWithLdapGroups() {
        return allowSharingWithLdapGroups;
    }

    public boolean getAllowCommenting() {
        return allowCommenting;
    }

    public boolean getLoolEnabled() {
        return loolEnabled;
    }

    public boolean getWebAccess() {
        return this.webAccess;
    }
}
