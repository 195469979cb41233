/*
 * Reads the links array of the server's root document into one URL per known rel and carries those
 * URLs between components as a Parcelable. The JSON constructor fills the fields, the getters read
 * them, and writeToParcel and the private Parcel constructor must keep the same field order so the
 * URLs round-trip unchanged.
 */
package com.novell.filr.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's root document, answered to the first request of a login (GET on the base REST path).
 * Its "links" name the server-wide URLs: the current user, release info, zone config, searches,
 * items by id, what's new and the principal lookups.
 */
public class LoginChallenge implements Parcelable
{
    /**
     * Every URL starts as "", so a rel that the document omits makes its getter return "" rather
     * than null.
     */
    private String loginUrl = "";
    private String releaseInfoUrl = "";
    private String zoneConfigUrl = "";
    private String searchUrl = "";
    private String keywordSearchUrl = "";
    private String nameSearchUrl = "";
    private String itemsUrl = "";
    private String whatsNewUrl = "";
    private String userUrl = "";
    private String shareRecipientUrl = "";
    private String principalsUrl = "";

    public static final Parcelable.Creator<LoginChallenge> CREATOR = new Parcelable.Creator<LoginChallenge>() {
        @Override
        public LoginChallenge createFromParcel(Parcel in) {
            return new LoginChallenge(in);
        }

        @Override
        public LoginChallenge[] newArray(int size) {
            return new LoginChallenge[size];
        }
    };

    /**
     * Fields are read in exactly the order writeToParcel writes them; adding or reordering a field
     * in only one of the two shifts every later value into the wrong field.
     */
    private LoginChallenge(Parcel in) {
        loginUrl = in.readString();
        releaseInfoUrl = in.readString();
        zoneConfigUrl = in.readString();
        searchUrl = in.readString();
        keywordSearchUrl = in.readString();
        nameSearchUrl = in.readString();
        itemsUrl = in.readString();
        whatsNewUrl = in.readString();
        userUrl = in.readString();
        shareRecipientUrl = in.readString();
        principalsUrl = in.readString();
    }

    public LoginChallenge(JSONObject root) throws JSONException {
        // Without links there is nothing to log in to.
        JSONArray links = root.getJSONArray("links");
        for (int i = 0; i < links.length(); i++)
        {
            JSONObject currentLink = links.getJSONObject(i);
            // A link without "rel" makes getString throw, which aborts the whole parse rather than
            // skipping that one link.
            String rel = currentLink.getString("rel");
            // A link with no "href" stores "" for its rel.
            String href = currentLink.optString("href", "");
            // Unknown rels fall through every branch and are ignored, and a rel that appears twice
            // keeps the href of its last occurrence.
            if (rel.equals("self"))
            {   // The current user's document, fetched to complete the login.
                loginUrl = href;
            }
            else if (rel.equals("release_info"))
            {
                releaseInfoUrl = href;
            }
            else if (rel.equals("zone_config"))
            {
                zoneConfigUrl = href;
            }
            else if (rel.equals("search"))
            {
                searchUrl = href;
            }
            else if (rel.equals("keyword_search"))
            {
                keywordSearchUrl = href;
            }
            else if (rel.equals("name_search"))
            {
                nameSearchUrl = href;
            }
            else if (rel.equals("items"))
            {
                itemsUrl = href;
            }
            else if (rel.equals("whats_new"))
            {
                whatsNewUrl = href;
            }
            else if (rel.equals("users"))
            {
                userUrl = href;
            }
            else if (rel.equals("share_recipients"))
            {
                shareRecipientUrl = href;
            }
            else if (rel.equals("principals"))
            {
                principalsUrl = href;
            }
        }
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getReleaseInfoUrl() {
        return releaseInfoUrl;
    }

    public String getZoneConfigUrl() {
        return zoneConfigUrl;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public String getKeywordSearchUrl() {
        return keywordSearchUrl;
    }

    public String getNameSearchUrl() {
        return nameSearchUrl;
    }

    public String getItemsUrl() {
        return itemsUrl;
    }

    public String getWhatsNewUrl() {
        return whatsNewUrl;
    }

    public String getUserUrl() {
        return userUrl;
    }

    public String getShareRecipientUrl() {
        return shareRecipientUrl;
    }

    public String getPrincipalsUrl() {
        return principalsUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes in the order the Parcel constructor reads.
        out.writeString(loginUrl);
        out.writeString(releaseInfoUrl);
        out.writeString(zoneConfigUrl);
        out.writeString(searchUrl);
        out.writeString(keywordSearchUrl);
        out.writeString(nameSearchUrl);
        out.writeString(itemsUrl);
        out.writeString(whatsNewUrl);
        out.writeString(userUrl);
        out.writeString(shareRecipientUrl);
        out.writeString(principalsUrl);
    }
}
