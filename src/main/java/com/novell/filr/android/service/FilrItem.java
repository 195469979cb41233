/*
 * Holds one server item (a file, a folder, called a binder in the JSON, or a reply) as a flat set
 * of attributes plus the server URLs used to fetch its content, children, shares and access
 * settings. An item is built from a local database row, from server JSON or from a Parcel, and the
 * type field (FILE_INT, FOLDER_INT or REPLY_INT) decides which fields each source fills. Several
 * getters derive a URL from entryUrl or contentUrl when the stored one is empty. writeToParcel and
 * the private Parcel constructor share one field order, so a field added to one must be added to
 * the other at the same position.
 */
package com.novell.filr.android.service;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.novell.filr.android.util.DateHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilrItem implements android.os.Parcelable {
	private static final String TAG = "FilrItem";

	/**
	 * Local database row id. It stays -1 unless the cursor has an "_id" or "file_info__id" column,
	 * or setRowId or copyFrom assigns it.
	 */
	private long rowId = -1;

	// Generic attributes available to folders and files.
	private String name = "";
	/**
	 * Set only through setParent. No constructor sets it, copyFrom leaves it untouched, and the
	 * Parcel round trip does not carry it.
	 */
	private FilrItem parent;
	/**
	 * Changed only by setSelected. Like parent, it is neither copied by copyFrom nor parcelled.
	 */
	private boolean selected = false;
	private String contentUrl = "";
	private String foldersUrl = "";
	private String entryUrl = "";
	private String recentActivityUrl = "";
	private String filesUrl = "";
	private String creatorUrl = "";
	private String modifierUrl = "";
	private String searchUrl = "";

	/**
	 * Stays -1 until a constructor stores FILE_INT, FOLDER_INT or REPLY_INT. The JSON constructor
	 * leaves it -1 for a doc_type it does not handle, such as an entry that is not a reply.
	 */
	private int type = -1;
	private Date createdDate;
	private Date lastModified;

	// Attributes of a reply
	private String description;
	/**
	 * Filled only for replies: the URL and id of the entry the reply belongs to.
	 */
	private String topEntryUrl;
	private long topEntryId;

	/**
	 * Server id of a file's owning entity or of a folder, and -1 when unknown. Together with name,
	 * it decides equals.
	 */
	private long entryId = -1;
	private String path;
	/**
	 * Taken from the JSON "length" field or the "size" column. It is public, so callers may read
	 * it directly as well as through getSize.
	 */
	public long size = 0;
	private long creatorId = 0;
	private long modifierId = 0;
	/**
	 * Filled from the file's JSON "id" or the vibe_file_id column. Folder sources never set it, so
	 * it stays empty for them.
	 */
	private String vibeFileId = "";
	private long parentFolderId = -1;
	private String category = "";
	private int replyCount = 0;
	private String md5 = "";
	/**
	 * Stays null unless parseShares finds a non-empty "shares" array, so callers of getShares must
	 * handle null.
	 */
	private List<Share> shares = null;

	private boolean mirrored = false;

	/**
	 * Defaults to true. A cursor clears it only when allow_sync is 0, and the JSON constructor
	 * only when allow_mobile_sync is false.
	 */
	private boolean allowSync = true;

	private int version = -1;

	private long parentBinderId = -1;
	private String ancestryUrl = "";

	private long replyId = -1;

	private String sharesUrl = "";

	private String nameUrl = "";

	private String parentFolderUrl = "";

	/**
	 * Parsed share settings. It is null until read from JSON, the access_json column or a Parcel,
	 * or until getAccess creates a default.
	 */
	private ShareSettings access;
	private String accessUrl = "";

	private String childrenUrl = "";

	/**
	 * Unlike the other URL fields it starts as null, and getMetadataUrl treats null and empty
	 * alike.
	 */
	private String metadataUrl;

	private String changeUrl = "";

	/**
	 * Builds an item from a database row of either the file or the folder table.
	 */
	public FilrItem(Cursor cursor) {
		// The fallback to file_info__id serves rows whose id column carries that name instead of
		// "_id".
		int index = cursor.getColumnIndex("_id");
		if( index > -1 )
			rowId = cursor.getInt(index);
		else {
			index = cursor.getColumnIndex("file_info__id");
			if( index > -1 )
				rowId = cursor.getInt(index);
		}
		
		// Only rows that have a folder_name column count as folders; every other row is treated as
		// a file.
		type = FilrItem.FILE_INT;
		index = cursor.getColumnIndex("folder_name");
		if( index > -1 )
			type = FilrItem.FOLDER_INT;
		
		if( type == FilrItem.FILE_INT ) {
			// entry_id and vibe_file_id use getColumnIndexOrThrow, so a file row without them
			// fails with an IllegalArgumentException.
			name = cursor.getString(cursor.getColumnIndex("file_name"));
			contentUrl = cursor.getString(cursor.getColumnIndex("content_url"));
			entryId = cursor.getLong(cursor.getColumnIndexOrThrow("entry_id"));				
			// Dates are stored as milliseconds since the epoch. They are read as a double and cast
			// to long for the Date constructor.
			lastModified = new Date((long)cursor.getDouble(cursor.getColumnIndex("last_modified")));
			createdDate = new Date((long)cursor.getDouble(cursor.getColumnIndex("created_date")));
			vibeFileId = cursor.getString(cursor.getColumnIndexOrThrow("vibe_file_id"));				
			size = cursor.getLong(cursor.getColumnIndex("size"));
			creatorId = cursor.getLong(cursor.getColumnIndex("creator_id"));
			creatorUrl = cursor.getString(cursor.getColumnIndex("creator_url"));
			modifierId = cursor.getLong(cursor.getColumnIndex("modifier_id"));
			modifierUrl = cursor.getString(cursor.getColumnIndex("modifier_url"));
			// The remaining file columns are optional. Each is read only when the cursor contains
			// it; otherwise the field keeps its default.
			index = cursor.getColumnIndex("path");
			if( index > -1 )
				path = cursor.getString(index);
			
			index = cursor.getColumnIndex("folder_info_id");
			if( index > -1 )
				parentFolderId = cursor.getLong(index);
			
			index = cursor.getColumnIndex("entry_id_url");
			if (index != -1) {
				entryUrl = cursor.getString(index);
			}
			
			index = cursor.getColumnIndex("category");
			if (index != -1) {
				category = cursor.getString(index);
			}
			
			index = cursor.getColumnIndex("reply_count");
			if (index != -1) {
				replyCount = cursor.getInt(index);
			}

			index = cursor.getColumnIndex("md5");
			if (index != -1) {
				md5 = cursor.getString(index);
			}
			
			index = cursor.getColumnIndex("version");
			if (index != -1) {
				version = cursor.getInt(index);
			}

			index = cursor.getColumnIndex("ancestry_url");
			if (index != -1) {
				ancestryUrl = cursor.getString(index);
			}
			
			// folder_entry_id fills parentBinderId, while folder_info_id above fills
			// parentFolderId; the two ids are kept apart.
			index = cursor.getColumnIndex("folder_entry_id");
			if (index != -1) {
				parentBinderId = cursor.getLong(index);
			}

			index = cursor.getColumnIndex("name_url");
			if (index != -1) {
				nameUrl = cursor.getString(index);
			}
			
			index = cursor.getColumnIndex("shares_url");
			if (index != -1) {
				sharesUrl = cursor.getString(index);
			}

			index = cursor.getColumnIndex("parent_folder_url");
			if (index != -1) {
				parentFolderUrl = cursor.getString(index);
			}
			
			index = cursor.getColumnIndex("access_url");
			if (index != -1) {
				accessUrl = cursor.getString(index);
			}

			// Access settings are stored as a JSON string. A null or empty value leaves access
			// null, and malformed JSON is logged and also leaves it null.
			index = cursor.getColumnIndex("access_json");
			if (index != -1) {
				try {
					String accesstring = cursor.getString(index);
					if (!TextUtils.isEmpty(accesstring)) {
						JSONObject json = new JSONObject(accesstring);
						access = new ShareSettings(json); 
					}
				}
				catch (JSONException e) {
					Log.e(TAG, "Parse exception.", e);
				}
			}

			index = cursor.getColumnIndex("metadata_url");
			if (index != -1) {
				metadataUrl = cursor.getString(index);
			}
		} else if(type == FilrItem.FOLDER_INT) {
			// Folder rows use different column names: the id comes from vibe_id, and the name URL
			// below comes from title_url rather than name_url.
			name = cursor.getString(cursor.getColumnIndex("folder_name"));
			foldersUrl = cursor.getString(cursor.getColumnIndex("folders_url"));
			filesUrl = cursor.getString(cursor.getColumnIndex("files_url"));
			
			createdDate = new Date((long)cursor.getDouble(cursor.getColumnIndex("created_date")));
			entryId = cursor.getLong(cursor.getColumnIndex("vibe_id"));
			searchUrl = cursor.getString(cursor.getColumnIndex("search_url"));
			
			parentFolderId = cursor.getLong(cursor.getColumnIndex("parent_folder_id"));
			lastModified = new Date((long)cursor.getDouble(cursor.getColumnIndex("last_modified")));

			creatorId = cursor.getLong(cursor.getColumnIndex("creator_id"));
			modifierId = cursor.getLong(cursor.getColumnIndex("modifier_id"));
			// Flags are stored as integers. mirrored becomes true only for exactly 1, and
			// allowSync becomes false only for exactly 0, so any other value keeps the defaults.
			if( cursor.getInt(cursor.getColumnIndex("mirrored")) == 1 )
				mirrored = true;
			if( cursor.getInt(cursor.getColumnIndex("allow_sync")) == 0 )
				allowSync = false;
			
			index = cursor.getColumnIndex("creator_url");
			if( index > -1 )
				creatorUrl = cursor.getString(index);

			index = cursor.getColumnIndex("modifier_url");
			if( index > -1 )
				modifierUrl = cursor.getString(index);

			index = cursor.getColumnIndex("path");
			if( index > -1 )
				path = cursor.getString(index);

			index = cursor.getColumnIndex("entry_id_url");
			if (index != -1) {
				entryUrl = cursor.getString(index);
			}

			index = cursor.getColumnIndex("title_url");
			if (index != -1) {
				nameUrl = cursor.getString(index);
			}

			index = cursor.getColumnIndex("shares_url");
			if (index != -1) {
				sharesUrl = cursor.getString(index);
			}

			// parent_binder_url fills the same parentFolderUrl field that file rows fill from
			// parent_folder_url.
			index = cursor.getColumnIndex("parent_binder_url");
			if (index != -1) {
				parentFolderUrl = cursor.getString(index);
			}
			
			index = cursor.getColumnIndex("access_url");
			if (index != -1) {
				accessUrl = cursor.getString(index);
			}

			// Same handling as the access_json column of file rows.
			index = cursor.getColumnIndex("access_json");
			if (index != -1) {
				try {
					String accesstring = cursor.getString(index);
					if (!TextUtils.isEmpty(accesstring)) {
						JSONObject json = new JSONObject(accesstring);
						access = new ShareSettings(json); 
					}
				}
				catch (JSONException e) {
					Log.e(TAG, "Parse exception.", e);
				}
			}
			
			// children_url and change_url are read only for folder rows.
			index = cursor.getColumnIndex("children_url");
			if (index != -1) {
				childrenUrl = cursor.getString(index);
			}

			index = cursor.getColumnIndex("change_url");
			if (index != -1) {
				changeUrl = cursor.getString(index);
			}
		}
	}

	/**
	 * Builds a minimal item from a name, type, top entry URL and entry id; every other field keeps
	 * its default.
	 */
	public FilrItem(String mName, int mType, String topEntryUrl, long mEntryId) {
		this.name = mName;
		this.type = mType;
		this.topEntryUrl = topEntryUrl;
		this.entryId = mEntryId;
	}
	
	/** 
	 * Builds a file, folder or reply item from its JSON representation.
	 */
	public FilrItem(JSONObject json) throws JSONException {
		// Unwraps the payload in two steps: a "binder" wrapper is taken if present, then a nested
		// "file" object inside the result if present. For example,
		// {"binder":{"doc_type":"binder",...}} is read from the inner object, while an object with
		// neither key is read as it is.
		JSONObject json2 = null;
		try{ json2 = json.getJSONObject("binder"); } catch (Exception e1) { json2 = json; }
		try{ json2 = json2.getJSONObject("file"); } catch (Exception e1) { }
		// Without a doc_type the constructor returns at once, leaving type -1 and every field at
		// its default.
		try {
			json2.getString("doc_type"); // check to see if there is a doc_type field
		} catch(Exception eD) {
			return;
		}
		
		String type = json2.getString("doc_type");
		// doc_type picks the branch: "file", "binder" or "entry". Any other value fills only the
		// creation and modification data below.
		if( type.equals("file") ) {
			/** For a file, record its name, some attributes, and its content url */
			this.type = FILE_INT;
			name = json2.getString("name");
			// owing is the owning entity, and its id and href become entryId and entryUrl. The
			// file's own "id" goes to vibeFileId below.
			JSONObject owing = json2.getJSONObject("owning_entity");
			this.entryId = owing.getLong("id");
			this.entryUrl = owing.getString("href");
			this.size = json2.getLong("length");

			/** Parse the links from the file. Set this.contentUrl. */
			parseLinks(json2);
			
			vibeFileId = json2.getString("id");
			JSONObject parent = json2.getJSONObject("parent_binder");
			this.parentBinderId = parent.getLong("id");
			this.path = parent.optString("path");
			
			// parseShares leaves shares null when the array is missing or empty.
			parseShares(entryId, json2);
			
			md5 = json2.optString("md5");		
			// version_number and length are required for files, because getInt and getLong throw
			// JSONException when they are missing. md5 and path fall back to empty strings through
			// optString.
			this.version = json2.getInt("version_number");
			
			JSONObject accessJson = json2.optJSONObject("access");
			if (accessJson != null) {
				access = new ShareSettings(accessJson);
			}
		} else if( type.equals("binder") ) {
			/** For a folder, record its name, the URLs that lead to sub-folder names and sub-file names */
			this.type = FOLDER_INT;
			name = json2.optString("title", "");
			this.entryId = json2.optLong("id", -1);
			// A folder's title and id are optional (an empty name, an id of -1), but href is
			// required.
			this.entryUrl = json2.getString("href");
			/** Parse the link from the folder. Set folders, filesUrl */
			parseBinderLinks(json2);
			this.path = json2.optString("path");
			parseShares(entryId, json2);
			
			mirrored = json2.optBoolean("mirrored");
			// A missing allow_mobile_sync key gives null, which keeps syncing allowed; a present
			// Boolean is used as it is.
			Boolean allow = (Boolean)json2.opt("allow_mobile_sync");
			allowSync = allow != null ? allow : true;

			// A folder without parent_binder keeps parentBinderId at -1.
			JSONObject parentObject =  json2.optJSONObject("parent_binder");
			if (parentObject != null) {
				this.parentBinderId = parentObject.getLong("id");
			}
			JSONObject accessJson = json2.optJSONObject("access");
			if (accessJson != null) {
				access = new ShareSettings(accessJson);
			}
		} else if (type.equals("entry")) {
			// An entry fills fields only when entry_type is "reply". Other entries keep type -1
			// and get only the creation and modification data.
			String entryType = json2.getString("entry_type");
			if (entryType.equals("reply")) {
				/** For a reply, record its title, its text and the entry it replies to */
				this.type = REPLY_INT;
				this.name = json2.optString("title", "");
				this.replyId = json2.getLong("id");
				// The reply body is the "text" inside the description object, and top_entry names
				// the entry the reply belongs to.
				this.description = json2.getJSONObject("description").getString("text");
				JSONObject te = json2.getJSONObject("top_entry");
				this.topEntryUrl = te.getString("href");
				this.topEntryId = te.getLong("id");
			}
		}
				
		// The creation and modification blocks are read for every doc type. A date that fails RFC
		// 3339 parsing is logged and leaves the date null, but the principal is still read; once
		// the block exists, the principal is required.
		JSONObject creation = json2.optJSONObject("creation");
		if( creation != null ) {
			String createdDateString = creation.getString("date");
			try {
				createdDate = DateHelper.parseRfc3339(createdDateString);
			} catch (ParseException e) {
				Log.e(TAG, "Error parsing creation date", e);
			} 
		    JSONObject p = creation.getJSONObject("principal");
		    if( p != null ) {
		    	creatorUrl = p.getString("href");
		    	creatorId = p.getLong("id");
		    }
		}
		// Same handling as the creation block, filling lastModified and the modifier fields.
		JSONObject modification = json2.optJSONObject("modification");
		if( modification != null ) {
			String modifiedDateString = modification.getString("date");
			try {
				lastModified = DateHelper.parseRfc3339(modifiedDateString);
			} catch (ParseException e) {
				Log.e(TAG, "Error parsing creation date", e);
			} 
			JSONObject p = modification.getJSONObject("principal");
		    if( p != null ) {
		    	modifierUrl = p.getString("href");
		    	modifierId = p.getLong("id");
		    }
		}		
	}

	/**
	 * Builds an item with only a name and type; all other fields keep their defaults.
	 */
	public FilrItem(String name, int type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * Parse an entry and record it under the given category.
	 * 
	 * @param category
	 * @param json
	 * @throws JSONException
	 */
	public FilrItem(String category, JSONObject json) throws JSONException {
		// Fills fields only for doc_type "entry", storing such entries as FILE_INT. Both entryId
		// and vibeFileId come from the same "id" field here, unlike the file branch of the JSON
		// constructor.
		this.category = category;
		
		String type = json.getString("doc_type");
		if (type.equals("entry")) {
			this.type = FILE_INT;
			name = json.getString("title");
			entryId = json.getLong("id");
			entryUrl = json.getString("href");
			// total_reply_count is required, and a missing key throws JSONException.
			replyCount = json.getInt("total_reply_count");
			parseLinks(json);
			vibeFileId = json.getString("id");
			JSONObject parent = json.getJSONObject("parent_binder");
			this.parentBinderId = parent.getLong("id");
			this.path = parent.optString("path");
			md5 = json.optString("md5");
		}
		
		JSONObject creation = json.optJSONObject("creation");
		if( creation != null ) {
			String createdDateString = creation.getString("date");
			try {
				createdDate = DateHelper.parseRfc3339(createdDateString);
			} catch (ParseException e) {
				Log.e(TAG, "Error parsing creation date", e);
			} 
		    JSONObject p = creation.getJSONObject("principal");
		    if( p != null ) {
		    	creatorUrl = p.getString("href");
		    	creatorId = p.getLong("id");
		    }
		}
		
		JSONObject modification = json.optJSONObject("modification");
		if( modification != null ) {
			String modifiedDateString = modification.getString("date");
			try {
				lastModified = DateHelper.parseRfc3339(modifiedDateString);
			} catch (ParseException e) {
				Log.e(TAG, "Error parsing creation date", e);
			} 
			JSONObject p = modification.getJSONObject("principal");
		    if( p != null ) {
		    	modifierUrl = p.getString("href");
		    	modifierId = p.getLong("id");
		    }
		}		
	}

	/**
	 * Parses the "shares" array of a JSONObject into share objects
	 * 
	 * @param parentId
	 * @param json
	 * @throws JSONException
	 */
	private void parseShares(long parentId, JSONObject json)
			throws JSONException {
		// optJSONArray returns null for a missing or non-array key, which arrLen turns into 0.
		JSONArray shareArr = json.optJSONArray("shares");
		int arrLen = shareArr != null ? shareArr.length() : 0;

		// The list is created only when there is at least one share, so an empty array leaves
		// shares null rather than an empty list.
		if (arrLen > 0) {
			shares = new ArrayList<Share>();
		}
		for (int i = 0; i < arrLen; ++i) {
			JSONObject shareJson = shareArr.getJSONObject(i);

			// toString(2) pretty-prints the share with two-space indentation for the debug log.
			Log.d(TAG, "Share object is " + shareJson.toString(2));

			Share sr = new Share(shareJson);

			shares.add(sr);
		}
	}

	public List<Share> getShares() {
		return shares;
	}

	public long getSize() {
		return size;
	}

	public long getCreatorId() {
		return creatorId;
	}

	public long getModifierId() {
		return modifierId;
	}

	public String getVibeId() {
		return vibeFileId;
	}
	
	public FilrItem getParent() {
		return parent;
	}

	public long getParentFolderId() {
		return parentFolderId;
	}

	public String getMd5() {
		return md5;
	}
	
	public long getParentBinderId() {
		return parentBinderId;
	}

	public String getAncestryUrl() {
		return ancestryUrl;
	}

	public long getReplyId() {
		return replyId;
	}

	public String getSharesUrl() {
		return sharesUrl;
	}
	
	public String getNameUrl() {
		return nameUrl;
	}

	public String getChildrenUrl() {
		return childrenUrl;
	}

	public String getChangeUrl() {
		return changeUrl;
	}

	public long getRowId() {
		return rowId;
	}

	public String getAccessUrl() {
		// Falls back to a URL derived from entryUrl when none was stored; for example, an entryUrl
		// ending in /folders/7 gives one ending in /folders/7/access. When both are empty, it
		// returns the stored empty value.
		if (TextUtils.isEmpty(accessUrl) && !TextUtils.isEmpty(entryUrl)) {
			return entryUrl + "/access";
		}
		return accessUrl;
	}

	public ShareSettings getAccess() {
		// Creates and keeps a default ShareSettings on first call. After that, access is no longer
		// null, and writeToParcel writes these default settings.
		if (access == null) {
			access = new ShareSettings();
		}
		return access;
	}
	
	public boolean hasAccessRights() {
		// True only when settings exist and at least one of public, internal or external sharing
		// is set; a null access counts as no rights.
		return access != null && (access.isPublicShare() || access.isInternal() || access.isExternal());
	}


	public String getMetadataUrl() {
		// Without a stored metadata link, the URL is contentUrl plus "/metadata". With an empty
		// contentUrl, the result is just "/metadata".
		if (!TextUtils.isEmpty(metadataUrl)) {
			return metadataUrl;
		}
		return contentUrl + "/metadata";
	}

	public String getParentFolderUrl() {
		if (!TextUtils.isEmpty(parentFolderUrl)) {
			return parentFolderUrl;
		}
		// Folders derive the URL as entryUrl plus "/parent_binder", files as contentUrl plus
		// "/parent_folder".
		return isFolder() ? (getEntryUrl() + "/parent_binder") : (getContentUrl() + "/parent_folder");
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public void setParentFolderId(long parentFolderId) {
		this.parentFolderId = parentFolderId;
	}

	public void setAccess(ShareSettings access) {
		this.access = access;
	}
	
	/**
	 * Assigns every field except parent and selected, by reference, so strings, dates, the shares
	 * list and the access object end up shared with item. metadataUrl comes through
	 * getMetadataUrl, so an empty value in item arrives here already derived from its contentUrl.
	 */
	public void copyFrom(FilrItem item) {
		 name = item.getName();
		 foldersUrl = item.getFoldersUrl();
		 entryUrl = item.getEntryUrl();
		 recentActivityUrl = item.getRecentActivityUrl();
		 filesUrl = item.getFilesUrl();
		 contentUrl = item.getContentUrl();
		 creatorUrl = item.getCreatorUrl();
		 createdDate = item.getCreatedDate();
		 modifierUrl = item.getModifierUrl();
		 lastModified = item.getLastModified();
		 searchUrl = item.getSearchUrl();
		 type = item.getType();
		 description = item.getDescription();
		 topEntryUrl = item.getTopEntryUrl();
		 topEntryId = item.getTopEntryId();
		 entryId = item.getEntryId();
		 path = item.getPath();
		 size = item.getSize();
		 creatorId = item.getCreatorId();
		 modifierId = item.getModifierId();
		 vibeFileId = item.getVibeFileId();
		 parentFolderId = item.getParentFolderId();
		 category = item.getCategory();
		 replyCount = item.getReplyCount();
		 md5 = item.getMd5();
		 shares = item.getShares();
		 mirrored = item.isMirrored();
		 allowSync = item.allowSync;
		 version = item.version;
		 parentBinderId = item.parentBinderId;
		 ancestryUrl = item.ancestryUrl;
		 replyId = item.replyId;
		 sharesUrl = item.sharesUrl;
		 nameUrl = item.nameUrl;
		 rowId = item.rowId;
		 parentFolderUrl = item.parentFolderUrl;
		 accessUrl = item.accessUrl;
		 access = item.access;
		 childrenUrl = item.childrenUrl;
		 metadataUrl = item.getMetadataUrl();
		 changeUrl = item.changeUrl;
	}
	
	public void setEntryId(long entryId) {
		this.entryId = entryId;
	}
	public void setParentFolderUrl(String parentFolderUrl) {
		this.parentFolderUrl = parentFolderUrl;
	}

	public void setSelected(boolean v) {
		selected = v;
	}

	public String getName() {
		return name;
	}

	public void setParent(FilrItem parent) {
		this.parent = parent;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setParentBinderId(long parentBinderId) {
		this.parentBinderId = parentBinderId;
	}

	public void setPath(String path) {
		this.path = path;
	}


	public boolean isFolder() {
		// FILR_TYPE_FOLDER has the same value as FOLDER_INT, so this is true exactly for folder
		// items.
		return getType() == FILR_TYPE_FOLDER;
	}
	
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public boolean isSelected() {
		return selected;
	}

	public Date getCreatedDate() {
		return createdDate;
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so the content flags are 0.
		return 0;
	}
	
    @Override
    public boolean equals(Object other) {
        // Equality uses only name and entryId; type, URLs and row id are ignored.
        return getName().equals(((FilrItem)other).getName()) 
        		&& entryId == ((FilrItem)other).entryId;
    }
    
	public int getReplyCount() {
		return replyCount;
	}
	
	public Date getLastModified() {
		return lastModified;
	}
	
	public int getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}
	
	public long getEntryId() {
		return entryId;
	}
	
	public String getPath() {
		return path;
	}
	
	public String getTopEntryUrl() {
		return topEntryUrl;
	}

	public long getTopEntryId() {
		return topEntryId;
	}

	public String getContentUrl() {
		return contentUrl;
	}
	
	public String getFoldersUrl() {
		return foldersUrl;
	}
	
	public String getEntryUrl() {
		return entryUrl;
	}
	
	public String getRecentActivityUrl() {
		return recentActivityUrl;
	}
	
	public String getFilesUrl() {
		return filesUrl;
	}
	
	public String getSearchUrl() {
		return searchUrl;
	}
	
	public String getVibeFileId() {
		return vibeFileId;
	}
	
	public String getCategory() {
		return category;
	}
	
	public int getVersion() {
		return version;
	}

	public String getCreatorUrl() {
		return creatorUrl;
	}

	/**
	 * Parse the links to the binder and determine where its sub-folders and
	 * sub-entries are located.
	 * 
	 * @param binder
	 * @throws JSONException
	 */
	private void parseBinderLinks(JSONObject binder) throws JSONException {
		// "links" is required, and getJSONArray throws JSONException when it is missing. Each
		// known rel sets one URL field, unknown rels are skipped, and a repeated rel keeps the
		// last href.
		JSONArray links = binder.getJSONArray("links");
		for (int k = 0; k < links.length(); ++k) {
			JSONObject linkObject = links.getJSONObject(k);
			String rel = linkObject.getString("rel");
			/** Record particular links */
			if (rel.equals("child_library_folders")) {
				foldersUrl = linkObject.getString("href");
			} else if (rel.equals("child_library_files")) {
				filesUrl = linkObject.getString("href");
			} else if (rel.equals("child_library_entities")) {
				searchUrl = linkObject.getString("href");
			} else if (rel.equals("recent_activity")) {
				recentActivityUrl = linkObject.getString("href");
			} else if (rel.equals("ancestry")) {
				ancestryUrl = linkObject.getString("href"); 
			} else if (rel.equals("shares")) {
				sharesUrl = linkObject.getString("href");
			} else if (rel.equals("title")) {
				// Folders publish their name link as rel "title", while files use "name" in
				// parseLinks; both fill nameUrl.
				nameUrl = linkObject.getString("href");
			} else if (rel.equals("parent_binder")) {
				parentFolderUrl = linkObject.getString("href");
			} else if (rel.equals("access")) {
				accessUrl = linkObject.getString("href");
			} else if (rel.equals("library_children")) {
				childrenUrl = linkObject.getString("href");
			} else if (rel.equals("library_changes")) {
				changeUrl = linkObject.getString("href");
			}
		}
	}

	
	/**
	 * Parse the links that lead to a file's content 
	 * 
	 * @param file
	 * @throws JSONException
	 */
	private void parseLinks(JSONObject file) throws JSONException {
		// Follows the same pattern as parseBinderLinks for the rels a file carries. The "content"
		// link sets contentUrl, on which getMetadataUrl and getParentFolderUrl fall back.
		JSONArray links = file.getJSONArray("links");
		for (int k = 0; k < links.length(); ++k) {
			JSONObject linkObject = links.getJSONObject(k);
			String rel = linkObject.getString("rel");
			if (rel.equals("content")) {
				contentUrl = linkObject.getString("href");
			} else if (rel.equals("ancestry")) {
				ancestryUrl = linkObject.getString("href"); 
			} else if (rel.equals("shares")) {
				sharesUrl = linkObject.getString("href");
			} else if (rel.equals("name")) {
				nameUrl = linkObject.getString("href");
			} else if (rel.equals("parent_folder")) {
				parentFolderUrl = linkObject.getString("href");
			}  else if (rel.equals("access")) { // Share URL
				accessUrl = linkObject.getString("href");
			} else if (rel.equals("metadata")) { // Metadata URL
				metadataUrl = linkObject.getString("href");
			}
		}
	}

	
    /**
     * Values stored in type. FILR_TYPE_FOLDER repeats the value of FOLDER_INT and is what isFolder
     * compares against.
     */
    public static final int FOLDER_INT = 1;
    public static final int FILE_INT = 0;
    public static final int REPLY_INT = 2;
    static final int FILR_TYPE_FOLDER = 1;	
     
	/**
	 * Reads fields in exactly the order writeToParcel writes them, so any mismatch shifts every
	 * later read. Dates travel as RFC 3339 strings; a parse failure is logged and leaves the date
	 * null.
	 */
	private FilrItem(Parcel p) {
		name = p.readString();
		foldersUrl = p.readString();
		entryUrl = p.readString();
		recentActivityUrl = p.readString();
		filesUrl = p.readString();
		contentUrl = p.readString();
		creatorUrl = p.readString();
		try {
			createdDate = DateHelper.parseRfc3339(p.readString());
		} catch (ParseException e) {
			Log.e(TAG, "Error parsing creation date from Parcel", e);
		}
		modifierUrl = p.readString();
		try {
			lastModified = DateHelper.parseRfc3339(p.readString());
		} catch (ParseException e) {
			Log.e(TAG, "Error parsing creation date from Parcel", e);
		}
		searchUrl = p.readString();
		type = p.readInt();
		description = p.readString();
		topEntryUrl = p.readString();
		topEntryId = p.readLong();
		entryId = p.readLong();
		path = p.readString();
		size = p.readLong();
		creatorId = p.readLong();
		modifierId = p.readLong();
		vibeFileId = p.readString();
		parentFolderId = p.readLong();
		category = p.readString();
		replyCount = p.readInt();
		md5 = p.readString();
		// Booleans travel as ints, with 1 meaning true.
		mirrored = p.readInt() == 1;
		allowSync = p.readInt() == 1;
		version = p.readInt();
		parentBinderId = p.readLong();
		ancestryUrl = p.readString();
		replyId = p.readLong();
		sharesUrl = p.readString();
		nameUrl = p.readString();
		rowId = p.readLong();
		parentFolderUrl = p.readString();
		accessUrl = p.readString();
		// access travels as its JSON string. A null or empty string leaves access null, and a
		// JSONException is ignored, which also leaves it null.
		String accessString = p.readString();
		if (!TextUtils.isEmpty(accessString)) {
			try {
				access = new ShareSettings(new JSONObject(accessString));
			} catch (JSONException e) {

			}
		}
		childrenUrl = p.readString();
		metadataUrl = p.readString();
		changeUrl = p.readString();
	}

	@Override
	public void writeToParcel(Parcel parcel, int arg1) {
		// parent, selected and shares are not written, so an item rebuilt from the parcel has them
		// at their defaults: null, false and null.
		parcel.writeString(name);
		parcel.writeString(foldersUrl);
		parcel.writeString(entryUrl);
		parcel.writeString(recentActivityUrl);
		parcel.writeString(filesUrl);
		parcel.writeString(contentUrl);
		parcel.writeString(creatorUrl);
		// Dates go through DateHelper.toRfc3339 so the reader can parse them back with
		// parseRfc3339.
		parcel.writeString(DateHelper.toRfc3339(createdDate));
		parcel.writeString(modifierUrl);
		parcel.writeString(DateHelper.toRfc3339(lastModified));
		parcel.writeString(searchUrl);
		parcel.writeInt(type);
		parcel.writeString(description);
		parcel.writeString(topEntryUrl);
		parcel.writeLong(topEntryId);
		parcel.writeLong(entryId);
		parcel.writeString(path);
		parcel.writeLong(size);
		parcel.writeLong(creatorId);
		parcel.writeLong(modifierId);
		parcel.writeString(vibeFileId);
		parcel.writeLong(parentFolderId);
		parcel.writeString(category);
		parcel.writeInt(replyCount);
		parcel.writeString(md5);
		parcel.writeInt(mirrored ? 1 : 0);
		parcel.writeInt(allowSync ? 1 : 0);
		parcel.writeInt(version);
		parcel.writeLong(parentBinderId);
		parcel.writeString(ancestryUrl);
		parcel.writeLong(replyId);
		parcel.writeString(sharesUrl);
		parcel.writeString(nameUrl);
		parcel.writeLong(rowId);
		parcel.writeString(parentFolderUrl);
		parcel.writeString(accessUrl);
		// A null access is written as a null string, which the reader's isEmpty check skips.
		parcel.writeString(access != null ? access.toJsonString() : null);
		parcel.writeString(childrenUrl);
		parcel.writeString(metadataUrl);
		parcel.writeString(changeUrl);
	}

	/**
	 * The Parcelable.Creator that Android uses to rebuild items from a Parcel through the private
	 * constructor, and to allocate typed arrays.
	 */
	public static final Parcelable.Creator<FilrItem> CREATOR =
			new Parcelable.Creator<FilrItem>() {
        public FilrItem createFromParcel(Parcel in) {
            return new FilrItem(in);
        }

        public FilrItem[] newArray(int size) {
            return new FilrItem[size];
        }
    };
	public String getModifierUrl() {
		return modifierUrl;
	}

	public boolean isMirrored() {
		return mirrored;
	}

	public boolean isAllowSync() {
		return allowSync;
	}
}
