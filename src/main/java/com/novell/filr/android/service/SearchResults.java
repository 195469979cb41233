/*
 * Builds a paged search request URL, then replaces it after each response with the server's "next"
 * link, so callers can keep fetching while hasNext() is true. loadFromJson reads the totals and
 * next link, parses each JSON item into a FilrItem, and keeps only those whose type is not -1. The
 * object is Parcelable: writeToParcel and the private Parcel constructor must keep the same field
 * order, which is items, url, total, count.
 */
package com.novell.filr.android.service;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResults implements Parcelable {

    private String url = null;
    private int total = 0;
    private int count = 0;
    private List<FilrItem> items;

    private SearchResults(Parcel in) {
        items = new ArrayList<FilrItem>();
        in.readList(items, FilrItem.class.getClassLoader());
        url = in.readString();
        total = in.readInt();
        count = in.readInt();

    }

    /*
	 * properties:parent_binder_paths,text_descriptions 
	 */
    public SearchResults(String baseUrl, String query, int pageSize, boolean includeTitleOnly) {
        // The recursive parameter takes the includeTitleOnly flag, and the query is encoded before
        // a wildcard "*" is added after it. For example, base "/search", query "a b", page size 20
        // and flag false give
        // "/search?parent_binder_paths=true&text_descriptions=true&folder_entries=false&recursive=false&keyword=a%20b*&first=0&count=20".
        url = new StringBuilder(baseUrl).append("?")
                .append("parent_binder_paths=true&")
                .append("text_descriptions=true&")
                .append("folder_entries=false&")
                .append("recursive=").append(includeTitleOnly == true ? "true" : "false").append("&")
                .append("keyword=").append(Uri.encode(query)).append("*&")
                .append("first=0&")
                .append("count=").append(pageSize).toString();
    }

    /**
     * The list is created on first access, so callers get an empty list rather than null before
     * loadFromJson has run.
     */
    public List<FilrItem> getItems() {
        if(items == null)
            items = new ArrayList<FilrItem>();
        
        return items;
    }

    public void loadFromJson(org.json.JSONObject parseResults) throws JSONException {
        // Each load discards the previous page's items rather than appending to them. The url is
        // replaced by "next", or set to null when "next" is JSON null, which makes hasNext()
        // return false.
        items = new ArrayList<FilrItem>();
        total = parseResults.getInt("total");
        url = parseResults.isNull("next") ? null : parseResults.getString("next");
        count = parseResults.getInt("count");
        JSONObject item = null;
        // When count is 0 the "items" array is not read, and the list stays empty.
        if (count > 0) {
            JSONArray itemArray = parseResults.getJSONArray("items");
            for (int i = 0; i < itemArray.length(); i++) {
                item = (JSONObject) itemArray.get(i);
                FilrItem filrItem = new FilrItem(item);
				// Items with type -1 are dropped, so items.size() can be smaller than count.
				if(-1 != filrItem.getType()){
					items.add(filrItem);
				}
            }
        }
    }

    public boolean hasNext() {
        return url != null;
    }

    /**
     * Call this only when hasNext() is true, because url is dereferenced without a null check.
     */
    public String getNextUrl() {
        // make sure the next page keeps folder entries excluded
        if(!url.contains("folder_entries"))
        {
            url+="&folder_entries=false";
        }
        return url;

    }

    public int getTotal() {
        return total;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the Parcel constructor: list, url, total, count.
        out.writeList(items);
        out.writeString(url);
        out.writeInt(total);
        out.writeInt(count);

    }

    public static final Parcelable.Creator<SearchResults> CREATOR = new Parcelable.Creator<SearchResults>() {

        public SearchResults createFromParcel(Parcel in) {
            return new SearchResults(in);
        }

        public SearchResults[] newArray(int size) {
            return new SearchResults[size];
        }
    };
}
