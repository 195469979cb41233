/*
 * Defines and migrates the local SQLite schema for accounts, cached files and folders, downloads,
 * recents, comments, contacts, shares, what's-new items and collection roots, and offers static
 * helpers that read and write those tables. SQLiteOpenHelper drives onCreate and onUpgrade on a
 * raw database, while every static helper goes through the content resolver with
 * FilrDatabaseProvider URIs. Most writers build ContentValues, look for an existing row by a
 * natural key, update the first match and delete or update the rest, and otherwise insert. Writers
 * in one process serialise by synchronizing on the shared URI constants, and the sync methods
 * batch ContentProviderOperations.
 */
package com.novell.filr.android.db;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.novell.filr.android.R;
import com.novell.filr.android.FilrAppState;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.Comment;
import com.novell.filr.android.service.Contact;
import com.novell.filr.android.service.FileManager;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.SyncState;
import com.novell.filr.android.service.PrincipalType;
import com.novell.filr.android.service.Share;
import com.novell.filr.android.service.ShareSettings;
import com.novell.filr.android.service.SiteInfo;
import com.novell.filr.android.service.ZoneConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance methods work on a SQLiteDatabase handed in by the framework or a caller; the static
 * helpers take a Context and reach the same tables only through Context.getContentResolver().
 */
public class FilrDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Version handed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade on an
	 * older file, and the step chain in onUpgrade must end exactly at this number or an error is
	 * logged.
	 */
	private static final int SCHEMA_VERSION = 52;
	private static final String DATABASE_NAME = "filr.db";
	private static final String TAG = "FilrDatabaseHelper";

	/**
	 * Column holders that inherit the BaseColumns _id and _count names; qualify prefixes the table
	 * name so a selection can name a column without ambiguity.
	 */
	public static class RecentsColumns implements BaseColumns
	{
		public static String qualify(String columnName)
		{
			return "recents." + columnName;
		}
	}

	/**
	 * qualify("entry_id") gives "downloads.entry_id", which keeps a selection unambiguous because
	 * entry_id also exists in file_info, whatsnew and share_info.
	 */
	public static class DownloadsColumns implements BaseColumns
	{
		public static String qualify(String columnName)
		{
			return "downloads." + columnName;
		}

		/**
		 * Stored in downloads.type as its ordinal, so declaration order is part of the schema:
		 * CACHE is 0, DOWNLOAD 1, NONE 2. Reordering the constants would change the meaning of
		 * every stored row.
		 */
		public enum DownloadType
		{
			CACHE, DOWNLOAD, NONE;

			/**
			 * Maps a stored ordinal back by linear search over values(); anything outside 0 to 2,
			 * such as 5 or -1, yields NONE instead of throwing.
			 */
			public static DownloadType fromOrdinal(int ordinalType)
			{
				for (DownloadType type : DownloadType.values())
				{
					if (type.ordinal() == ordinalType)
					{
						return type;
					}
				}
				return NONE;
			}
		}

		/**
		 * Stored as its ordinal in download_state of both downloads and folder_info:
		 * NOT_DOWNLOADED 0, DOWNLOADED 1, PROGRESS 2, FAILURE 3. The version 51 upgrade defaults
		 * existing download rows to 1 and folder rows to 0, and isFolderDownloaded compares
		 * against the literal 1, so these positions must stay fixed.
		 */
		public enum DownloadState
		{
			NOT_DOWNLOADED, DOWNLOADED, PROGRESS, FAILURE;

			/**
			 * Unknown ordinals fall back to NOT_DOWNLOADED: fromOrdinal(3) is FAILURE, while
			 * fromOrdinal(9) is NOT_DOWNLOADED.
			 */
			public static DownloadState fromOrdinal(int ordinalType)
			{
				for (DownloadState type : DownloadState.values())
				{
					if (type.ordinal() == ordinalType)
					{
						return type;
					}
				}
				return NOT_DOWNLOADED;
			}
		}

	}

	public static class FileInfoColumns implements BaseColumns
	{
		public static String qualify(String columnName)
		{
			return "file_info." + columnName;
		}
	}

	public static class FolderInfoColumns implements BaseColumns
	{
		public static String qualify(String columnName)
		{
			return "folder_info." + columnName;
		}
	}

	public static class CommentsColumns implements BaseColumns
	{
		public static String qualify(String columnName)
		{
			return "comments." + columnName;
		}
	}

	public static class ShareInfoColumns implements BaseColumns
	{
		public static String qualify(String columnName)
		{
			return "share_info." + columnName;
		}
	}

	public static class AddressBookColumns implements BaseColumns
	{
		public static String qualify(String columnName)
		{
			return "addressbook." + columnName;
		}
	}

	/**
	 * Opens or creates DATABASE_NAME at SCHEMA_VERSION; the null cursor factory means the default
	 * cursor class is used.
	 */
	public FilrDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, SCHEMA_VERSION);
	}

	/**
	 * Drops and re-creates every table inside one transaction on an already open database.
	 * setTransactionSuccessful must run before endTransaction, or the drop and the create are
	 * rolled back together.
	 */
	public void recreateDatabase(SQLiteDatabase db)
	{
		db.beginTransaction();
		dropAllTables(db);
		onCreate(db);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Drops each of the ten tables onCreate makes. IF EXISTS lets this run against a database
	 * where some tables were never created; a new table has to be added both here and in onCreate.
	 */
	private void dropAllTables(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS account");
		db.execSQL("DROP TABLE IF EXISTS recents");
		db.execSQL("DROP TABLE IF EXISTS downloads");
		db.execSQL("DROP TABLE IF EXISTS file_info");
		db.execSQL("DROP TABLE IF EXISTS folder_info");
		db.execSQL("DROP TABLE IF EXISTS comments");
		db.execSQL("DROP TABLE IF EXISTS addressbook");
		db.execSQL("DROP TABLE IF EXISTS share_info");
		db.execSQL("DROP TABLE IF EXISTS whatsnew");
		db.execSQL("DROP TABLE IF EXISTS collection_root");
	}

	/**
	 * Creates all ten tables in their version 52 shape. Every statement uses if not exists, so
	 * calling this on a populated database, as upgradeToV29 and recreateDatabase do, only adds
	 * missing tables and leaves existing ones and their columns untouched. The writers below store
	 * dates as millisecond values in DOUBLE columns and booleans as INTEGER 0 or 1.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// One row per username and server url pair as saveAccount keys it; the JSON columns hold
		// server documents as text, and new_shares holds the count written by setNewSharesCount.
		db.execSQL("CREATE TABLE if not exists account " + "("
				+ "_id INTEGER PRIMARY KEY UNIQUE, username TEXT, password TEXT, url TEXT, self_json TEXT, root_json TEXT, release_json TEXT, zonecfg_json TEXT, certificate BLOB, sync_time DOUBLE, new_shares INTEGER"
				+ ")");

		// Links a file_info row to a collection; saveRecentEntry keys it by file_info_id and
		// collection_type.
		db.execSQL("create table if not exists recents "
				+ "(_id INTEGER PRIMARY KEY UNIQUE, " + "file_info_id INTEGER, "
				+ "timestamp DOUBLE, " + "account_id INTEGER, "
				+ "collection_type INTEGER" + ")");

		// saveDownload keeps one row per entry_id. type holds a DownloadType ordinal and
		// download_state a DownloadState ordinal, and a parent_download of 1 is what
		// isParentDownload looks for and what deleteCachedDownloads spares.
		db.execSQL("create table if not exists downloads "
				+ "(_id INTEGER PRIMARY KEY UNIQUE, " + "entry_id INTEGER, "
				+ "timestamp DOUBLE, " + "modified_time DOUBLE, "
				+ "type INTEGER, " + "fs_path TEXT, " + "dirty INTEGER, "
				+ "account_id INTEGER, " + "downloaded_version INTEGER," + "download_state INTEGER,"
				+ "parent_download INTEGER)");

		// Cached files; folder_info_id holds the _id of the owning folder_info row, or -1 when
		// that folder was not cached, and folder_id_path a colon list of such ids as
		// buildFolderIdPath makes it.
		db.execSQL("create table if not exists file_info "
				+ "(_id INTEGER PRIMARY KEY UNIQUE, " + "entry_id INTEGER, "
				+ "file_name TEXT, " + "size INTEGER, "
				+ "created_date DOUBLE, " + "creator_id INTEGER, "
				+ "last_modified DOUBLE, " + "modifier_id INTEGER, "
				+ "content_url TEXT, " + "entry_id_url TEXT, "
				+ "modifier_url TEXT, " + "folder_info_id INTEGER, "
				+ "folder_id_path TEXT, " + "path TEXT, "
				+ "account_id INTEGER, " + "vibe_file_id TEXT,"
				+ "creator_url TEXT, " 
				+ "md5 TEXT, "
				+ "version INTEGER, " 
				+ "ancestry_url TEXT,"
				+ "folder_entry_id INTEGER," 
				+ "shares_url TEXT," 
				+ "name_url TEXT," 
				+ "parent_folder_url TEXT,"
				+ "access_url TEXT,"
				+ "access_json TEXT,"
				+ "metadata_url TEXT"
				+ ")");

		// Cached folders. vibe_id holds the server id and parent_folder_id the local _id of the
		// parent folder row, so the same server folder can exist once under each cached parent
		// row. files_url_lm and folders_url_lm hold the modification times that
		// resetFolderUrlModTimes sets to 0.
		db.execSQL("create table if not exists folder_info "
				+ "(_id INTEGER PRIMARY KEY UNIQUE, " + "folder_name TEXT, "
				+ "created_date DOUBLE, " + "creator_id INTEGER, "
				+ "last_modified DOUBLE, " + "modifier_id INTEGER, "
				+ "files_url TEXT, " + "search_url TEXT, "
				+ "folders_url TEXT, " + "vibe_id INTEGER, "
				+ "entry_id_url TEXT, " + "parent_folder_id INTEGER, "
				+ "modifier_url TEXT, " + "creator_url TEXT,"
				+ "account_id INTEGER, " + "path TEXT, " + "mirrored INTEGER, "
				+ "allow_sync INTEGER, " + "files_url_lm DOUBLE,"
				+ "folders_url_lm DOUBLE," + "files_count INTEGER,"
				+ "folders_count INTEGER," + "shares_url TEXT,"
				+ "title_url TEXT," + "parent_binder_url TEXT,"
				+ "access_url TEXT," + "access_json TEXT,"+ " children_url TEXT," + " synctime DOUBLE,"
				+ " change_url TEXT,"+ " download_state INTEGER," + " parent_download INTEGER "
				+ ")");

		// Maps a FileSection ordinal to the folder_info row that roots that collection;
		// saveCollectionRoot keeps one row per type and account.
		db.execSQL("create table if not exists collection_root "
				+ "(_id INTEGER PRIMARY KEY UNIQUE, " + "folder_info_id INTEGER, "
				+ "collection_type INTEGER, " + "account_id INTEGER "
				+ ")");

		// fileid holds Comment.getId and comment_id the reply id that saveComment matches on;
		// Lineage holds the comment's entry url and is both the change test in saveComment and the
		// sort key in deleteRemovedComments.
		db.execSQL("CREATE TABLE if not exists comments "
				+ "(_id INTEGER PRIMARY KEY UNIQUE, "
				+ "fileid INTEGER, "
				+ "comment_depth INTEGER, " + "creation_time DOUBLE, "
				+ "message_text TEXT, " + "reply_url TEXT, "
				+ "creator_id INTEGER, " + "creator_url TEXT, "
				+ "Lineage TEXT, " + "comment_id INTEGER, "
				+ " top_id INTEGER, " + " top_url TEXT, "
				+ "comments_account_id INTEGER" + ")");

		// Contacts for share principals; type holds a PrincipalType ordinal, and last_modified
		// decides in saveContact whether a row is fully rewritten or only gets a new last_sync.
		db.execSQL("CREATE TABLE if not exists addressbook "
				+ "(_id INTEGER PRIMARY KEY UNIQUE, "
				+ "firstname INTEGER, " + "contacts_count INTEGER, "
				+ "type INTEGER, " + "contact_url TEXT, "
				+ "lastname TEXT, " + "display_name TEXT, "
				+ "contact_id INTEGER, " + "email TEXT, " + "avatar_url TEXT, "
				+ "avatar BLOB, " + "contacts_account_id INTEGER, "
				+ "last_modified DOUBLE, " + "last_sync DOUBLE" + ")");

		// A flat copy of the file fields plus category and reply_count; saveWhatsNew keys it by
		// entry_id and category.
		db.execSQL("create table if not exists whatsnew "
				+ "(_id INTEGER PRIMARY KEY UNIQUE, " + "entry_id INTEGER, "
				+ "file_name TEXT, " + "size INTEGER, "
				+ "created_date DOUBLE, " + "creator_id INTEGER, "
				+ "last_modified DOUBLE, " + "modifier_id INTEGER, "
				+ "content_url TEXT, " + "entry_id_url TEXT, "
				+ "modifier_url TEXT, " + "folder_info_id INTEGER, "
				+ "folder_id_path TEXT, " + "path TEXT, "
				+ "account_id INTEGER, " + "vibe_file_id TEXT,"
				+ "creator_url TEXT," 
				+ "category TEXT, "
				+ "reply_count INTEGER " 
				+ ")");

		// recipeint_type holds PrincipalType.toString(), not an ordinal, while modified_state
		// holds a SyncState ordinal. url is the key newShareOperation and hasShareChanged use.
		db.execSQL("create table if not exists share_info "
				+ "(_id INTEGER PRIMARY KEY UNIQUE, " + "entry_id INTEGER, "
				+ "share_by_id INTEGER, " + "share_with_id INTEGER, "
				+ "role TEXT, " + "max_role TEXT, " + "share_date DOUBLE, "
				+ "expiration_date DOUBLE, " + "share_by_url TEXT, "
				+ "share_with_url TEXT, " + "note TEXT, "
				+ "can_share INTEGER, " + "can_share_external INTEGER, "
				+ "can_share_public INTEGER, "
				+ "can_share_public_link INTEGER, " + "url TEXT, "
				+ "recipeint_type TEXT, " + "modified_state INTEGER, "
				+ "share_account_id INTEGER, " + "expire_type INTEGER,"
				+ "filr_id INTEGER, " + "shared_with_email TEXT, " 
				+ "share_download_link_url TEXT, " 
				+ "share_view_link_url TEXT" 
				+ ")");

	}

	/**
	 * Any version below 28 loses its data and gets the current schema. From 28 up, each if block
	 * migrates exactly one step and bumps dbVersion, and because the blocks are sequential ifs,
	 * not else-ifs, one call walks the whole chain: a database at 49 runs addShareMaxRole,
	 * addDownloadStateColumns and addChangeUrlAndSyncTime and ends at 52.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion < 28)
		{
			// Versions before 28 are dropped and recreated.
			dropAllTables(db);
			onCreate(db);
		}
		else
		{
			// Tracks how far the chain has come; each block tests the value the previous block
			// just set.
			int dbVersion = oldVersion;
			if (dbVersion < newVersion)
			{
				if(dbVersion == 28)
				{
					upgradeToV29(db);
					dbVersion = 29;
				}
				if(dbVersion == 29)
				{
					addFolderUrlModTimes(db);
					dbVersion = 30;
				}
				if(dbVersion == 30)
				{
					addAllowSyncColumn(db);
					dbVersion = 31;
				}
				if(dbVersion == 31)
				{
					addFileVersionColumns(db);
					dbVersion = 32;
				}
				if (dbVersion == 32)
				{
					addFileAncestryColumns(db);
					dbVersion = 33;
				}
				if (dbVersion == 33)
				{
					addFolderCountColumns(db);
					dbVersion = 34;
				}
				if (dbVersion == 34)
				{
					addAddressBookLastSync(db);
					dbVersion = 35;
				}
				if (dbVersion == 35)
				{
					addShareStateColumns(db);
					dbVersion = 36;
				}
				if (dbVersion == 36)
				{
					addSharesUrlColumns(db);
					dbVersion = 37;
				}
				if (dbVersion == 37)
				{
					addShareExpireType(db);
					dbVersion = 38;
				}
				if (dbVersion == 38)
				{
					addShareFilrId(db);
					dbVersion = 39;
				}
				if (dbVersion == 39)
				{
					addShareEmailColumn(db);
					dbVersion = 40;
				}
				if (dbVersion == 40)
				{
					addNameAndTitleUrls(db);
					dbVersion = 41;
				}
				if (dbVersion == 41)
				{
					addAccountReleaseJson(db);
					dbVersion = 42;
				}
				if (dbVersion == 42)
				{
					addParentUrlColumns(db);
					dbVersion = 43;
				}
				if (dbVersion == 43)
				{
					addAccessColumns(db);
					dbVersion = 44;
				}
				if (dbVersion == 44)
				{
					addShareLinkUrls(db);
					dbVersion = 45;
				}
				if (dbVersion == 45)
				{
					addAccountZoneConfig(db);
					dbVersion = 46;
				}
				if (dbVersion == 46)
				{
					addChildrenUrl(db);
					dbVersion = 47;
				}
				if (dbVersion == 47)
				{
					addSharePublicLinkColumn(db);
					dbVersion = 48;
				}
				if (dbVersion == 48)
				{
					addFileMetadataUrl(db);
					dbVersion = 49;
				}
				if (dbVersion == 49)
				{
					addShareMaxRole(db);
					dbVersion = 50;
				}
				if (dbVersion == 50)
				{
					addDownloadStateColumns(db);
					dbVersion = 51;
				}
				if (dbVersion == 51)
				{
					addChangeUrlAndSyncTime(db);
					dbVersion = 52;
				}
			}
			// Reached when the starting version matches no step of the chain; the database keeps
			// whatever shape it had and only an error is logged.
			if(dbVersion != SCHEMA_VERSION)
			{
				Log.e(TAG, "Unknown database version. Unable to properly upgrade!!");
			}
		}
	}

	/**
	 * Only whatsnew is rebuilt: after the drop, onCreate re-creates it in the current shape while
	 * its if not exists clauses leave the other tables alone, and folder_info then gains mirrored.
	 */
	private void upgradeToV29(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS whatsnew");
		onCreate(db);
		db.execSQL("ALTER TABLE folder_info ADD mirrored INTEGER");
	}

	/**
	 * Each add method below issues plain ALTER TABLE ADD statements; SQLite fills the new column
	 * with NULL on existing rows unless a default is given.
	 */
	private void addFolderUrlModTimes(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE folder_info ADD files_url_lm DOUBLE");
		db.execSQL("ALTER TABLE folder_info ADD folders_url_lm DOUBLE");
	}

	private void addFileVersionColumns(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE file_info ADD version INTEGER");
		db.execSQL("ALTER TABLE downloads ADD downloaded_version INTEGER");
	}

	private void addAllowSyncColumn(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE folder_info ADD allow_sync INTEGER");
	}

	private void addShareStateColumns(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE share_info ADD can_share_external INTEGER");
		db.execSQL("ALTER TABLE share_info ADD can_share_public INTEGER");
		db.execSQL("ALTER TABLE share_info ADD modified_state INTEGER");
	}

	private void addSharesUrlColumns(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE file_info ADD shares_url TEXT");
		db.execSQL("ALTER TABLE folder_info ADD shares_url TEXT");
	}

	private void addShareExpireType(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE share_info ADD expire_type INTEGER");
	}

	private void addShareFilrId(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE share_info ADD filr_id INTEGER");
	}

	private void addShareEmailColumn(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE share_info ADD shared_with_email TEXT");
	}

	private void addNameAndTitleUrls(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE file_info ADD name_url TEXT");
		db.execSQL("ALTER TABLE folder_info ADD entry_id_url TEXT");
		db.execSQL("ALTER TABLE folder_info ADD title_url TEXT");
	}

	private void addFileAncestryColumns(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE file_info ADD ancestry_url TEXT");
		db.execSQL("ALTER TABLE file_info ADD folder_entry_id INTEGER");
	}

	private void addAccountReleaseJson(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE account ADD release_json TEXT");
	}

	private void addFolderCountColumns(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE folder_info ADD files_count INTEGER");
		db.execSQL("ALTER TABLE folder_info ADD folders_count INTEGER");
	}

	private void addAddressBookLastSync(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE addressbook ADD last_sync DOUBLE");
	}

	private void addParentUrlColumns(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE file_info ADD parent_folder_url TEXT");
		db.execSQL("ALTER TABLE folder_info ADD parent_binder_url TEXT");
	}

	private void addAccessColumns(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE file_info ADD access_url TEXT");
		db.execSQL("ALTER TABLE file_info ADD access_json TEXT");
		db.execSQL("ALTER TABLE folder_info ADD access_url TEXT");
		db.execSQL("ALTER TABLE folder_info ADD access_json TEXT");
	}

	private void addShareLinkUrls(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE share_info ADD share_download_link_url TEXT");
		db.execSQL("ALTER TABLE share_info ADD share_view_link_url TEXT");
	}

	private void addAccountZoneConfig(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE account ADD zonecfg_json TEXT");
	}
	
	private void addChildrenUrl(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE folder_info ADD children_url TEXT");
	}
	
	private void addSharePublicLinkColumn(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE share_info ADD can_share_public_link INTEGER");
	}
	
	private void addFileMetadataUrl(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE file_info ADD metadata_url TEXT");
	}
	
	private void addShareMaxRole(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE share_info ADD max_role TEXT");
	}

	/**
	 * Download rows recorded before this version default to state 1, DOWNLOADED, while folder rows
	 * start at 0, NOT_DOWNLOADED. parent_download starts at -1 in both tables, a value
	 * deleteCachedDownloads does not spare.
	 */
	private void addDownloadStateColumns(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE downloads ADD download_state INTEGER default 1");
		db.execSQL("ALTER TABLE downloads ADD parent_download INTEGER default -1");
		db.execSQL("ALTER TABLE folder_info ADD download_state INTEGER default 0");
		db.execSQL("ALTER TABLE folder_info ADD parent_download INTEGER default -1");
	}

	/**
	 * synctime starts at 0 on every existing folder row.
	 */
	private void addChangeUrlAndSyncTime(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE folder_info ADD change_url");
		db.execSQL("ALTER TABLE folder_info ADD synctime DOUBLE default 0");
		Log.d("dbx", "Database Upgrade Sucessful !");
	}

	/**
	 * Builds an insert for a folder row stamped with the current account. It targets the no-notify
	 * folder URI and allows yielding, so a long batch in syncFolderEntries or syncFolderTree gives
	 * the provider a yield point after this operation. access_json, download_state,
	 * parent_download and synctime are not set and keep their column defaults.
	 */
	private static ContentProviderOperation newFolderInsertOperation(Context context, FilrItem entry)
	{
		ContentValues values = new ContentValues();
		values.put("vibe_id", entry.getEntryId());
		values.put("entry_id_url", entry.getEntryUrl());
		values.put("folder_name", entry.getName());
		values.put("files_url", entry.getFilesUrl());
		values.put("folders_url", entry.getFoldersUrl());
		values.put("creator_id", entry.getCreatorId());
		// Dates are optional for folders: a null date leaves the column out of the values, so it
		// stays NULL on insert and untouched on update.
		if(entry.getCreatedDate() != null)
		{
			values.put("created_date", entry.getCreatedDate().getTime());
		}
		if(entry.getLastModified() != null)
		{
			values.put("last_modified", entry.getLastModified().getTime());
		}
		values.put("modifier_id", entry.getModifierId());
		values.put("account_id", FilrPreferences.getAccountId(context));
		values.put("search_url", entry.getSearchUrl());
		values.put("parent_folder_id", entry.getParentFolderId());
		values.put("creator_url", entry.getCreatorUrl());
		values.put("modifier_url", entry.getModifierUrl());
		values.put("path", entry.getPath());
		values.put("mirrored", entry.isMirrored() ? 1 : 0);
		values.put("allow_sync", entry.isAllowSync() ? 1 : 0);
		values.put("shares_url", entry.getSharesUrl());
		values.put("title_url", entry.getNameUrl());
		values.put("parent_binder_url", entry.getParentFolderUrl());
		values.put("access_url", entry.getAccessUrl());
		values.put("children_url", entry.getChildrenUrl());
		values.put("change_url", entry.getChangeUrl());
		return ContentProviderOperation.newInsert(FilrDatabaseProvider.FOLDER_NO_NOTIFY_URI).withValues(values).withYieldAllowed(true).build();
	}

	/**
	 * Same values as the insert plus access_json, which is overwritten with a new default
	 * ShareSettings serialised to JSON, replacing whatever saveAccessJson or saveFolder stored
	 * earlier. The cursor must hold at least one row; only the first row's _id is targeted, both
	 * in the URI and in the selection.
	 */
	private static ContentProviderOperation newFolderUpdateOperation(Context context, FilrItem entry, Cursor cursor)
	{
		ContentValues values = new ContentValues();
		values.put("vibe_id", entry.getEntryId());
		values.put("entry_id_url", entry.getEntryUrl());
		values.put("folder_name", entry.getName());
		values.put("files_url", entry.getFilesUrl());
		values.put("folders_url", entry.getFoldersUrl());
		values.put("creator_id", entry.getCreatorId());
		if(entry.getCreatedDate() != null)
		{
			values.put("created_date", entry.getCreatedDate().getTime());
		}
		if(entry.getLastModified() != null)
		{
			values.put("last_modified", entry.getLastModified().getTime());
		}
		values.put("modifier_id", entry.getModifierId());
		values.put("account_id", FilrPreferences.getAccountId(context));
		values.put("search_url", entry.getSearchUrl());
		values.put("parent_folder_id", entry.getParentFolderId());
		values.put("creator_url", entry.getCreatorUrl());
		values.put("modifier_url", entry.getModifierUrl());
		values.put("path", entry.getPath());
		values.put("mirrored", entry.isMirrored() ? 1 : 0);
		values.put("allow_sync", entry.isAllowSync() ? 1 : 0);
		values.put("shares_url", entry.getSharesUrl());
		values.put("title_url", entry.getNameUrl());
		values.put("parent_binder_url", entry.getParentFolderUrl());
		values.put("access_url", entry.getAccessUrl());
		values.put("children_url", entry.getChildrenUrl());
		values.put("change_url", entry.getChangeUrl());
		values.put("access_json", new ShareSettings().toJsonString());
		// The callers check getCount() > 0 first, so this lands on a row; without moveToFirst the
		// cursor would still sit before the first row and getLong would fail.
		cursor.moveToFirst();
		long folderRowId = cursor.getLong(cursor.getColumnIndex("_id"));
		return ContentProviderOperation.newUpdate(ContentUris.withAppendedId(FilrDatabaseProvider.FOLDER_NO_NOTIFY_URI, folderRowId)).withSelection("_id = " + folderRowId, null).withValues(values).withYieldAllowed(true).build();
	}

	/**
	 * Insert for a file row. Unlike the folder builders, created and last-modified dates are
	 * dereferenced without a null check, so every file entry must carry both or building the batch
	 * throws NullPointerException. folder_info_id comes from getParentFolderId, which the sync
	 * loops set just before calling.
	 */
	private static ContentProviderOperation newFileInsertOperation(Context context, FilrItem entry)
	{
		ContentValues values = new ContentValues();
		values.put("content_url", entry.getContentUrl());
		values.put("entry_id_url", entry.getEntryUrl());
		values.put("file_name", entry.getName());
		values.put("creator_id", entry.getCreatorId());
		values.put("entry_id", entry.getEntryId());
		values.put("created_date", entry.getCreatedDate().getTime());
		values.put("last_modified", entry.getLastModified().getTime());
		values.put("modifier_url", entry.getModifierUrl());
		values.put("modifier_id", entry.getModifierId());
		values.put("size", entry.getSize());
		values.put("account_id", FilrPreferences.getAccountId(context));
		values.put("folder_info_id", entry.getParentFolderId());
		values.put("vibe_file_id", entry.getVibeFileId());
		values.put("creator_url", entry.getCreatorUrl());
		values.put("md5", entry.getMd5());
		values.put("path", entry.getPath());
		values.put("version", entry.getVersion());
		values.put("folder_entry_id", entry.getParentBinderId());
		values.put("ancestry_url", entry.getAncestryUrl());
		values.put("shares_url", entry.getSharesUrl());
		values.put("name_url", entry.getNameUrl());
		values.put("parent_folder_url", entry.getParentFolderUrl());
		values.put("access_url", entry.getAccessUrl());
		values.put("metadata_url", entry.getMetadataUrl());
		return ContentProviderOperation.newInsert(FilrDatabaseProvider.FILE_NO_NOTIFY_URI).withValues(values).withYieldAllowed(true).build();
	}

	/**
	 * Mirrors the insert values, plus access_json reset to a default ShareSettings JSON, and
	 * targets only the first row of the cursor from queryFileCursor. Because folder_info_id is
	 * written too, a matched row that had folder_info_id -1 is moved under the current folder.
	 */
	private static ContentProviderOperation newFileUpdateOperation(Context context, FilrItem entry, Cursor cursor)
	{
		ContentValues values = new ContentValues();
		values.put("content_url", entry.getContentUrl());
		values.put("entry_id_url", entry.getEntryUrl());
		values.put("file_name", entry.getName());
		values.put("creator_id", entry.getCreatorId());
		values.put("entry_id", entry.getEntryId());
		values.put("created_date", entry.getCreatedDate().getTime());
		values.put("last_modified", entry.getLastModified().getTime());
		values.put("modifier_url", entry.getModifierUrl());
		values.put("modifier_id", entry.getModifierId());
		values.put("size", entry.getSize());
		values.put("account_id", FilrPreferences.getAccountId(context));
		values.put("folder_info_id", entry.getParentFolderId());
		values.put("vibe_file_id", entry.getVibeFileId());
		values.put("creator_url", entry.getCreatorUrl());
		values.put("md5", entry.getMd5());
		values.put("path", entry.getPath());
		values.put("version", entry.getVersion());
		values.put("folder_entry_id", entry.getParentBinderId());
		values.put("ancestry_url", entry.getAncestryUrl());
		values.put("shares_url", entry.getSharesUrl());
		values.put("name_url", entry.getNameUrl());
		values.put("parent_folder_url", entry.getParentFolderUrl());
		values.put("access_url", entry.getAccessUrl());
		values.put("access_json", new ShareSettings().toJsonString());
		values.put("metadata_url", entry.getMetadataUrl());
		cursor.moveToFirst();
		long fileRowId = cursor.getLong(cursor.getColumnIndex("_id"));
		return ContentProviderOperation.newUpdate(ContentUris.withAppendedId(FilrDatabaseProvider.FILE_NO_NOTIFY_URI, fileRowId)).withSelection("_id = " + fileRowId, null).withValues(values).withYieldAllowed(true).build();
	}

	/**
	 * Builds the id path of the entry's parent folder row, so the path ends at the parent and the
	 * entry's own row id is not in it.
	 */
	public static String getFolderPath(Context context, FilrItem entry)
	{
		return buildFolderIdPath(context, entry.getParentFolderId());
	}

	/**
	 * Stores the access JSON on every cached row of the item: folders are matched by vibe_id in
	 * folder_info, files by entry_id in file_info, so a file cached under several folders gets the
	 * same JSON on each row. Any null argument throws IllegalArgumentException. The return value
	 * is 0 whatever the update count.
	 */
	public static int saveAccessJson(Context context, FilrItem item, JSONObject accessJson)
	{
		if (context == null || item == null || accessJson == null)
		{
			throw new IllegalArgumentException();
		}
		ContentValues values = new ContentValues();
		Uri uri;
		String entryField;
		if (item.isFolder())
		{
			uri = FilrDatabaseProvider.FOLDER_URI;
			values.put("access_json", accessJson.toString());
			entryField = "vibe_id";
		}
		else
		{
			uri = FilrDatabaseProvider.FILE_URI;
			values.put("access_json", accessJson.toString());
			entryField = "entry_id";
		}
		// Locks the same URI object the save methods lock, so within this process the update
		// cannot interleave with a saveFolder or saveFile on the same table.
		synchronized (item.isFolder() ? FilrDatabaseProvider.FOLDER_URI : FilrDatabaseProvider.FILE_URI)
		{
			context.getContentResolver().update(uri, values, entryField + " = ?", new String[] { String.valueOf(item.getEntryId()) });
			return 0;
		}
	}

	/**
	 * Answers whether the parent folder already holds a file with exactly this name.
	 * parent.getRowId() only gates the check; the folder _id actually used comes from a fresh
	 * lookup by vibe_id, taking the first match. A null parent or name, a parent row id of -1, or
	 * a folder missing from the cache give false, the last one with a log line.
	 */
	public static boolean hasFileNamed(Context context, FilrItem parent, String fileName)
	{
		boolean result = false;
		long parentId = -1;
		if (parent != null && parent.getRowId() != -1 && fileName != null)
		{
			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI,
					new String[] { "_id" }, "vibe_id = ?",
					new String[] { String.valueOf(parent.getEntryId()) }, null);
			if (cursor != null)
			{
				parentId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
				cursor.close();
			}
			if (parentId == -1)
			{
				Log.e(TAG, "Can't find folder!!");
			}
			else
			{
				Cursor fileCursor = context.getContentResolver().query(FilrDatabaseProvider.FILE_URI, null,
						"file_name = ? AND folder_info_id = ?",
						new String[] { fileName, String.valueOf(parentId) }, null);

				// True as soon as one row matches; SQLite's default = comparison on text is case
				// sensitive, so "Report.pdf" does not match "report.pdf".
				result = fileCursor != null && fileCursor.moveToFirst();
			}
		}
		return result;
	}

	/**
	 * First folder_info row with this vibe_id, from any account and under any parent, or null when
	 * none is cached.
	 */
	public static FilrItem findEntryByVibeId(Context context, long vibeId)
	{
		FilrItem result = null;
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,
				"vibe_id = " + vibeId, null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				result = new FilrItem(cursor);
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * First file_info row with this entry_id, across all folders and accounts, built into a
	 * FilrItem; null when none is cached.
	 */
	public static FilrItem findFolderByEntryId(Context context, long entryId)
	{
		FilrItem result = null;
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FILE_URI, null,
				"entry_id = ?", new String[] { String.valueOf(entryId) }, null);

		if (cursor != null && cursor.moveToFirst())
		{
			result = new FilrItem(cursor);
		}

		if (cursor != null)
		{
			cursor.close();
		}
		return result;
	}

	/**
	 * Every folder row whose download_state is not NOT_DOWNLOADED (0), so folders in progress or
	 * failed are included; a row with a NULL state is left out because NULL != 0 is not true in
	 * SQL.
	 */
	public static List<FilrItem> getDownloadedFolders(Context context)
	{
		List<FilrItem> folders = new ArrayList<FilrItem>();
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,
				"download_state != " + DownloadsColumns.DownloadState.NOT_DOWNLOADED.ordinal(), null, null);

		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				folders.add(new FilrItem(cursor));
			}

			cursor.close();
		}

		return folders;
	}

	/**
	 * Tells whether the entry's cached row carries parent_download 1. Folders read it from
	 * folder_info by vibe_id; files read it from downloads by entry_id and must also have type
	 * DOWNLOAD, so a cached copy never counts. A null entry, a missing row or column, or an
	 * IOException from FileManager.getInstance all give false.
	 */
	public static boolean isParentDownload(Context context, FilrItem entry)
	{
		try
		{
			// The returned instance is not used; the IOException this call declares is what the
			// catch below handles.
			FileManager.getInstance(context);
			if (entry != null)
			{
				if (entry.isFolder())
				{
					Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,
							FolderInfoColumns.qualify("vibe_id") + " = " + entry.getEntryId(), null, null);

					if (cursor != null && cursor.moveToFirst())
					{
						int col = cursor.getColumnIndex("parent_download");
						if (col != -1 && cursor.getInt(col) == 1)
						{
							return true;
						}
					}
				}
				else
				{
					Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null,
							DownloadsColumns.qualify("entry_id") + " = " + entry.getEntryId(), null, null);

					if (cursor != null && cursor.moveToFirst())
					{
						int column = cursor.getColumnIndex("type");
						int col = cursor.getColumnIndex("parent_download");
						if (col != -1 && cursor.getInt(col) == 1)
						{
							if (cursor.getInt(column) == DownloadsColumns.DownloadType.DOWNLOAD.ordinal())
							{
								return true;
							}
						}
					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * True only when a downloads row for the entry has type DOWNLOAD (1) and state DOWNLOADED (1);
	 * a cached copy or one still in progress gives false. The _id > 0 test also rejects a row id
	 * of 0.
	 */
	public static boolean isDownloaded(Context context, FilrItem entry)
	{
		long entryId = entry.getEntryId();
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null, DownloadsColumns.qualify("entry_id")
				+ " = " + entryId + " AND type = " + DownloadsColumns.DownloadType.DOWNLOAD.ordinal() + " AND download_state = " + DownloadsColumns.DownloadState.DOWNLOADED.ordinal(), null, null, null);
		return cursor != null && (cursor.moveToFirst()) && cursor.getLong(cursor.getColumnIndexOrThrow("_id")) > 0;
	}

	/**
	 * Compares the first folder row's download_state with 1, the DOWNLOADED ordinal;
	 * getColumnIndexOrThrow throws if the provider's projection lacks that column.
	 */
	public static boolean isFolderDownloaded(Context context, FilrItem entry)
	{
		long entryId = entry.getEntryId();
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null, "vibe_id = " + entryId, null, null, null);
		return cursor != null && (cursor.moveToFirst()) && (cursor.getLong(cursor.getColumnIndexOrThrow("download_state")) == 1);

	}
	
	/**
	 * Folders always answer false; a file answers true when its first downloads row has type CACHE
	 * (0). A missing row or column, or an IOException, gives false.
	 */
	public static boolean isCacheFile(Context context, FilrItem entry)
	{
		try
		{
			FileManager.getInstance(context);
			long entryId = entry.getEntryId();
			if (!entry.isFolder())
			{
				Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null,
						DownloadsColumns.qualify("entry_id") + " = " + entryId, null, null);

				if (cursor != null && cursor.moveToFirst())
				{
					int column = cursor.getColumnIndex("type");
					if (column != -1)
					{
						return cursor.getInt(column) == DownloadsColumns.DownloadType.CACHE.ordinal();
					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Reads the state from folder_info for folders and from downloads for files, matching on
	 * vibe_id or entry_id, and decodes it with fromOrdinal. Anything missing, or an IOException,
	 * yields NOT_DOWNLOADED.
	 */
	public static DownloadsColumns.DownloadState getDownloadState(Context context, FilrItem ent)
	{
		try
		{
			FileManager.getInstance(context);
			long entryId = ent.getEntryId();

			Cursor cursor = null;
			if (ent.isFolder())
			{
				cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,
						FolderInfoColumns.qualify("vibe_id") + " = " + entryId, null, null);
			}
			else
			{
				cursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null,
						DownloadsColumns.qualify("entry_id") + " = " + entryId, null, null);
			}

			if (cursor != null && cursor.moveToFirst())
			{
				int column = cursor.getColumnIndex("download_state");
				if (column != -1)
				{
					return DownloadsColumns.DownloadState.fromOrdinal(cursor.getInt(column));
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return DownloadsColumns.DownloadState.NOT_DOWNLOADED;
	}

	/**
	 * Like getDownloadState, but always looks in downloads by entry_id, whatever kind of entry is
	 * passed, so a folder is also looked up among the download rows.
	 */
	public static DownloadsColumns.DownloadState getDownloadStateForEntry(Context context, FilrItem ent)
	{
		try
		{
			FileManager.getInstance(context);

			Cursor cursor = null;
			cursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null,
					DownloadsColumns.qualify("entry_id") + " = " + ent.getEntryId(), null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				int column = cursor.getColumnIndex("download_state");
				if (column != -1)
				{
					return DownloadsColumns.DownloadState.fromOrdinal(cursor.getInt(column));
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return DownloadsColumns.DownloadState.NOT_DOWNLOADED;
	}

	/**
	 * Same as getFolderPath but starting from a folder_info row id, which therefore ends the path.
	 */
	public static String getFolderPathById(Context context, long folderInfoId)
	{
		return buildFolderIdPath(context, folderInfoId);
	}

	/**
	 * File rows whose folder_info_id equals folderId, newest last_modified first; folderId is a
	 * local folder_info _id, not a server id.
	 */
	public static List<FilrItem> getFolderFiles(Context context, long folderId)
	{
		List<FilrItem> files = new ArrayList<FilrItem>();
		Uri fileUri = FilrDatabaseProvider.FILE_URI;
		Cursor cursor = context.getContentResolver().query(fileUri, null, "folder_info_id= ?",
				new String[] { String.valueOf(folderId) }, "last_modified DESC");

		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				files.add(new FilrItem(cursor));
			}

			cursor.close();
		}

		return files;
	}

	/**
	 * Returns the subfolders of the given folder row first, then its files, each group ordered by
	 * last_modified descending. The groups are appended, not merged, so a recently changed file
	 * still follows an old folder. deleteEntryTree walks this list.
	 */
	public static List<FilrItem> getFolderChildren(Context context, long folderId)
	{
		List<FilrItem> files = new ArrayList<FilrItem>();
		Uri folderUri = FilrDatabaseProvider.FOLDER_URI;
		Cursor cursor = context.getContentResolver().query(folderUri, null, "parent_folder_id= ?",
				new String[] { String.valueOf(folderId) }, "last_modified DESC");

		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				files.add(new FilrItem(cursor));
			}

			cursor.close();
		}

		Uri fileUri = FilrDatabaseProvider.FILE_URI;
		cursor = context.getContentResolver().query(fileUri, null, "folder_info_id= ?",
				new String[] { String.valueOf(folderId) }, "last_modified DESC");

		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				files.add(new FilrItem(cursor));
			}

			cursor.close();
		}

		return files;
	}

	// Builds a colon separated list of folder row ids from the root down to the given folder.
	private static String buildFolderIdPath(Context context, long folderInfoId)
	{
		long parentFolderId;
		StringBuilder pathBuilder = new StringBuilder(String.valueOf(folderInfoId));
		// Each round looks up the parent of the current id and prepends it, stopping when the
		// lookup returns -1, either because the row is not cached or because it stores -1.
		// Example: folder 7 whose parent is 3, whose parent is 1, whose parent is -1, gives "7",
		// then "3:7", then "1:3:7". Each level costs one query.
		while ((parentFolderId = getParentFolderId(context, folderInfoId)) != -1)
		{
			pathBuilder.insert(0, ':');
			pathBuilder.insert(0, String.valueOf(parentFolderId));
			folderInfoId = parentFolderId;
		}
		return pathBuilder.toString();
	}

	/**
	 * parent_folder_id of the folder row with this _id, returned as stored, or -1 when that row is
	 * not cached.
	 */
	private static long getParentFolderId(Context context, long folderInfoId)
	{
		Uri folderInfo = ContentUris.withAppendedId(FilrDatabaseProvider.FOLDER_URI, folderInfoId);
		if (folderInfo != null)
		{
			Cursor cursor = context.getContentResolver().query(folderInfo,
					new String[] { "parent_folder_id" }, null, null, null);
			long parentId = -1;

			if (cursor != null && cursor.moveToFirst())
			{
				parentId = cursor.getLong(cursor.getColumnIndexOrThrow("parent_folder_id"));
			}

			if (cursor != null)
			{
				cursor.close();
			}
			return parentId;
		}
		else
		{
			throw new IllegalStateException("Unable to form content uri");
		}
	}
	
	/**
	 * Returns the stored access JSON of the item's first matching row, folders by vibe_id and
	 * files by entry_id, or null when there is no row or the text is empty; malformed text reaches
	 * the caller as JSONException.
	 */
	public static JSONObject getAccessJson(Context context, FilrItem item) throws JSONException
	{
		JSONObject json = null;
		Uri uri;
		String entryField;
		
		if (item.isFolder())
		{
			uri = FilrDatabaseProvider.FOLDER_URI;
			entryField = "vibe_id";
		}
		else
		{
			uri = FilrDatabaseProvider.FILE_URI;
			entryField = "entry_id";
		}
		
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { "access_json" }, entryField + " = ?",  new String[] { String.valueOf(item.getEntryId()) }, null);
		
		if (cursor != null && cursor.moveToFirst())
		{
			String jsonString = cursor.getString(cursor.getColumnIndexOrThrow("access_json"));
			if (!TextUtils.isEmpty(jsonString))
			{
				json = new JSONObject(jsonString);
			}
		}
		
		if (cursor != null)
		{
			cursor.close();
		}
		
		return json;
	}
	
	/**
	 * Writes only parent_folder_id, and only to the first folder row with this vibe_id in the
	 * current account; returns that row's _id, or -1 when none. account_id is compared with a
	 * quoted value, which SQLite still matches numerically because the column has integer
	 * affinity.
	 */
	public static Long updateFolderParent(Context context, FilrItem entry)
	{
		long result = -1;
		ContentValues values = new ContentValues();
		synchronized (FilrDatabaseProvider.FOLDER_URI)
		{
			values.put("parent_folder_id", entry.getParentFolderId());
			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,
					"vibe_id = " + entry.getEntryId() + " AND account_id = '"
							+ FilrPreferences.getAccountId(context) + "'", null, null);

			if (cursor != null && (cursor.moveToFirst()))
			{
				result = cursor.getLong(cursor.getColumnIndex("_id"));
				Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.FOLDER_URI, result);
				context.getContentResolver().update(entryUri, values, null, null);
			}
			if (cursor != null)
			{
				cursor.close();
			}

		}

		return result;
	}

	/**
	 * Refreshes every file row of this entry in the current account, whichever folder it sits in,
	 * and never inserts. folder_info_id, path and folder_id_path are not among the values, so each
	 * row keeps its place in the tree. access_json is written only when the entry carries access
	 * settings. Returns the _id of the last row updated, or -1 when none exist.
	 */
	public static Long saveFileById(Context context, FilrItem entry)
	{
		long result = -1;
		ContentValues values = new ContentValues();
		synchronized (FilrDatabaseProvider.FILE_URI)
		{
			values.put("content_url", entry.getContentUrl());
			values.put("entry_id_url", entry.getEntryUrl());
			values.put("file_name", entry.getName());
			values.put("creator_id", entry.getCreatorId());
			values.put("entry_id", entry.getEntryId());
			// Created and last-modified dates are read without null checks, so the entry must
			// carry both.
			values.put("created_date", entry.getCreatedDate().getTime());
			values.put("last_modified", entry.getLastModified().getTime());
			values.put("modifier_url", entry.getModifierUrl());
			values.put("modifier_id", entry.getModifierId());
			values.put("size", entry.getSize());
			values.put("account_id", FilrPreferences.getAccountId(context));
			values.put("vibe_file_id", entry.getVibeFileId());
			values.put("creator_url", entry.getCreatorUrl());
			values.put("md5", entry.getMd5());
			values.put("version", entry.getVersion());
			values.put("folder_entry_id", entry.getParentBinderId());
			values.put("ancestry_url", entry.getAncestryUrl());
			values.put("shares_url", entry.getSharesUrl());
			values.put("name_url", entry.getNameUrl());
			values.put("parent_folder_url", entry.getParentFolderUrl());
			values.put("access_url", entry.getAccessUrl());
			
			if (entry.getAccess() != null)
			{
				values.put("access_json", entry.getAccess().toJsonString());
			}
			
			values.put("metadata_url", entry.getMetadataUrl());
			
			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FILE_URI, null,
					"entry_id = '" + entry.getEntryId() + "' AND account_id = '"
							+ FilrPreferences.getAccountId(context) + "'", null, null);

			if (cursor != null && (cursor.moveToFirst()))
			{
				result = cursor.getLong(cursor.getColumnIndex("_id"));
				Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.FILE_URI, result);
				assert (entryUri != null);
				context.getContentResolver().update(entryUri, values, null, null);

				while (cursor.moveToNext())
				{
					result = cursor.getLong(cursor.getColumnIndex("_id"));
					entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.FILE_URI, result);
					assert (entryUri != null);
					context.getContentResolver().update(entryUri, values, null, null);
				}
			}

			if (cursor != null)
			{
				cursor.close();
			}
		}
		return result;

	}

	/**
	 * Upserts one file row keyed by entry_id, the entry's parent folder row and the current
	 * account. The first match is updated and any further matches are deleted; with no match a new
	 * row is inserted. path and folder_id_path are written only when non-empty, so passing null
	 * keeps the stored ones on update. result holds the last _id read from the cursor or the new
	 * row's id, and -1 when the insert returns no uri.
	 */
	public static Long saveFile(Context context, FilrItem entry, String folderIdPath, String path)
	{
		long result = -1;
		ContentValues values = new ContentValues();
		synchronized (FilrDatabaseProvider.FILE_URI)
		{
			values.put("content_url", entry.getContentUrl());
			values.put("entry_id_url", entry.getEntryUrl());
			values.put("file_name", entry.getName());
			values.put("creator_id", entry.getCreatorId());
			values.put("entry_id", entry.getEntryId());
			values.put("created_date", entry.getCreatedDate().getTime());
			values.put("last_modified", entry.getLastModified().getTime());
			values.put("modifier_url", entry.getModifierUrl());
			values.put("modifier_id", entry.getModifierId());
			if (!TextUtils.isEmpty(path))
			{
				values.put("path", path);
			}
			values.put("size", entry.getSize());
			values.put("account_id", FilrPreferences.getAccountId(context));
			values.put("folder_info_id", entry.getParentFolderId());
			values.put("vibe_file_id", entry.getVibeFileId());
			values.put("creator_url", entry.getCreatorUrl());
			if (!TextUtils.isEmpty(folderIdPath))
			{
				values.put("folder_id_path", folderIdPath);
			}
			values.put("md5", entry.getMd5());
			values.put("version", entry.getVersion());
			values.put("folder_entry_id", entry.getParentBinderId());
			values.put("ancestry_url", entry.getAncestryUrl());
			values.put("shares_url", entry.getSharesUrl());
			values.put("name_url", entry.getNameUrl());
			values.put("parent_folder_url", entry.getParentFolderUrl());
			values.put("access_url", entry.getAccessUrl());

			if (entry.getAccess() != null)
			{
				values.put("access_json", entry.getAccess().toJsonString());
			}

			values.put("metadata_url", entry.getMetadataUrl());

			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FILE_URI, null,
					"entry_id = '" + entry.getEntryId() + "' AND folder_info_id = " + entry.getParentFolderId()
							+ " AND account_id = '" + FilrPreferences.getAccountId(context) + "'", null, null);

			if (cursor != null && (cursor.moveToFirst()))
			{
				result = cursor.getLong(cursor.getColumnIndex("_id"));
				Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.FILE_URI, result);
				context.getContentResolver().update(entryUri, values, null, null);

				while (cursor.moveToNext())
				{
					result = cursor.getLong(cursor.getColumnIndex("_id"));
					entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.FILE_URI, result);
					context.getContentResolver().delete(entryUri, null, null);
				}
			}
			else
			{
				Uri entryUri = context.getContentResolver().insert(FilrDatabaseProvider.FILE_URI, values);
				if (entryUri != null)
				{
					result = ContentUris.parseId(entryUri);
				}
			}

			if (cursor != null)
			{
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * All cached rows of one file, one per folder it appears in, with no account filter.
	 */
	public static List<FilrItem> getFilesForEntry(Context context, long entryId)
	{
		List<FilrItem> files = new ArrayList<FilrItem>();
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FILE_URI, null,
				"entry_id = ?", new String[] { String.valueOf(entryId) }, null);

		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				files.add(new FilrItem(cursor));
			}

			cursor.close();
		}

		return files;
	}

	/**
	 * fs_path of the first DOWNLOAD-type row for the entry, or null; cache rows are ignored, and a
	 * row saved without a path also yields null.
	 */
	public static String getDownloadPath(Context context, long entryId)
	{
		String downloadPath = null;
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null,
				DownloadsColumns.qualify("entry_id") + " = " + entryId + " AND type = "
						+ DownloadsColumns.DownloadType.DOWNLOAD.ordinal(), null, null);
		if (cursor != null && cursor.moveToFirst())
		{
			downloadPath = cursor.getString(cursor.getColumnIndexOrThrow("fs_path"));
		}

		if (cursor != null)
		{
			cursor.close();
		}

		return downloadPath;
	}

	/**
	 * _id of the first DOWNLOAD-type row for the entry, or -1; the selection is the same as in
	 * getDownloadPath.
	 */
	public static long findDownloadRowId(Context context, long entryId)
	{
		long rowId = -1;
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null,
				DownloadsColumns.qualify("entry_id") + " = " + entryId + " AND type = "
						+ DownloadsColumns.DownloadType.DOWNLOAD.ordinal(), null, null);
		if (cursor != null && cursor.moveToFirst())
		{
			rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		}

		if (cursor != null)
		{
			cursor.close();
		}

		return rowId;
	}

	/**
	 * Sums the size column of every DOWNLOAD-type row except failed ones. state starts at 1,
	 * DOWNLOADED, so when the projection has no download_state column every row counts. Example:
	 * sizes 100, 250 and 40 with the 250 row in FAILURE give 140. The size column must be present
	 * in what the provider returns for these rows.
	 */
	public static long getDownloadsSize(Context context)
	{
		long totalSize = 0;
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null,
				"type = " + DownloadsColumns.DownloadType.DOWNLOAD.ordinal(), null, null);
		if (cursor != null)
		{
			int state = 1;
			while (cursor.moveToNext())
			{
				if (cursor.getColumnIndex("download_state") != -1)
				{
					state = cursor.getInt(cursor.getColumnIndex("download_state"));
				}
				// failed downloads don't count towards the used space
				if (!DownloadsColumns.DownloadState.fromOrdinal(state).equals(DownloadsColumns.DownloadState.FAILURE))
				{
					totalSize += cursor.getLong(cursor.getColumnIndex("size"));
				}
			}
			cursor.close();
		}
		return totalSize;
	}

	/**
	 * Deletes by downloads _id and returns the provider's deleted row count.
	 */
	public static int deleteDownload(Context context, long id)
	{
		Uri uri = ContentUris.withAppendedId(FilrDatabaseProvider.DOWNLOAD_URI, id);
		int r = context.getContentResolver().delete(uri, null, null);
		return r;
	}

	/**
	 * Removes CACHE rows except those marked with parent_download 1. A row whose parent_download
	 * is NULL survives too, because NULL != 1 is not true in SQL, while rows holding the -1
	 * default from the version 51 upgrade are deleted.
	 */
	public static int deleteCachedDownloads(Context context)
	{
		int r = context.getContentResolver().delete(FilrDatabaseProvider.DOWNLOAD_URI, "type = "
				+ DownloadsColumns.DownloadType.CACHE.ordinal() + " AND parent_download != 1", null);
		return r;
	}

	/**
	 * Removes every DOWNLOAD-type row from the table and returns how many went.
	 */
	public static int deleteDownloadedEntries(Context context)
	{
		int r = context.getContentResolver().delete(FilrDatabaseProvider.DOWNLOAD_URI,
				"type = " + DownloadsColumns.DownloadType.DOWNLOAD.ordinal(), null);
		return r;
	}

	/**
	 * Brings the cached files of one folder in line with a server listing. Nothing happens and 0
	 * is returned when parent is null or not cached. With depth 0, the folder's file rows whose
	 * entry_id is absent from entries are deleted first. Each file entry then gets the folder's
	 * row id, may inherit the folder's path, and becomes an update of its existing row or an
	 * insert. Returns the number of inserts.
	 */
	public static int syncFileEntries(Context context, List<FilrItem> entries, FilrItem parent, int depth)
			throws OperationApplicationException, RemoteException
	{
		int fileCount = 0;
		synchronized (FilrDatabaseProvider.FILE_URI)
		{
			// first, determine the cache id for the parent folder
			long parentId = parent != null ? findFolderRowIdByVibeId(context, parent.getEntryId()) : -1;
			if (parentId > -1)
			{
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				if (depth == 0)
				{
					// delete folder entries that aren't in the list we just got
					Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FILE_URI, null,
							"folder_info_id = " + parentId, null, null);
					if (cursor != null)
					{
						while (cursor.moveToNext())
						{
							// containsEntry is asked with isFolder false, so only file entries of
							// the list keep a row; a folder in the list sharing the id does not.
							if (!containsEntry(entries, cursor.getLong(cursor
									.getColumnIndexOrThrow("entry_id")), false))
							{
								long oldId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
								operations.add(ContentProviderOperation
										.newDelete(FilrDatabaseProvider.FILE_NO_NOTIFY_URI)
										.withSelection("_id = " + oldId, null).withYieldAllowed(true)
										.build());
							}
						}
						cursor.close();
					}
				}
				for (FilrItem item : entries)
				{
					if (!item.isFolder())
					{
						// Mutates the caller's item so the values below carry this folder's row id
						// and queryFileCursor searches in this folder.
						item.setParentFolderId(parentId);

						// inherit the parent's path when the entry has none
						if (TextUtils.isEmpty(item.getPath()) && !TextUtils.isEmpty(parent.getPath()))
						{
							item.setPath(parent.getPath());
						}
						Cursor fileCursor = queryFileCursor(context, item);
						ContentProviderOperation operation = null;
						// Existing rows are matched in this folder or with folder_info_id -1; only
						// inserts are counted, so a listing that only refreshes known files
						// returns 0.
						if (fileCursor != null && fileCursor.getCount() > 0)
						{
							operation = newFileUpdateOperation(context, item, fileCursor);
						}
						else
						{
							operation = newFileInsertOperation(context, item);
							fileCount++;
						}
						if (operation != null)
						{
							operations.add(operation);
						}
						if (fileCursor != null)
						{
							fileCursor.close();
						}
					}
				}
				// One batch for the whole folder on no-notify URIs, with the deletes queued ahead
				// of updates and inserts; a failing operation makes applyBatch throw
				// OperationApplicationException to the caller.
				context.getContentResolver().applyBatch("com.novell.filr.android.db.provider", operations);
			}
		}
		return fileCount;
	}

	/**
	 * Linear search in which both the folder flag and the id must match. Example: a folder with id
	 * 12 in items does not satisfy a lookup for file id 12.
	 */
	private static boolean containsEntry(List<FilrItem> items, long entryId, boolean isFolder)
	{
		for (FilrItem entry : items)
		{
			if (entry.isFolder() == isFolder)
			{
				if (entry.getEntryId() == entryId)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Syncs the database with the list of file and folder entries that we are
	 * given.
	 * 
	 * @param context
	 *            The database context
	 * @param entries
	 *            The list of file and folder entries to sync the database with
	 * @param parent
	 *            The parent folder of the entries
	 * @param depth
	 *            Use a value of 0 to also delete cached entries of the parent
	 *            that are missing from the list.
	 * @return The number of new file and folder entries inserted into the
	 *         database.
	 * @throws OperationApplicationException
	 * @throws RemoteException
	 */
	public static int syncFileAndFolderEntries(Context context, ArrayList<FilrItem> entries, FilrItem parent, int depth)
			throws OperationApplicationException, RemoteException
	{
		// Files are synced before folders. syncFolderEntries reads parent without a null check, so
		// a null parent gets 0 from the file pass and then throws NullPointerException in the
		// folder pass.
		int fileCount = syncFileEntries(context, entries, parent, depth);
		fileCount += syncFolderEntries(context, entries, parent, depth);
		return fileCount;
	}

	/**
	 * Folder counterpart of syncFileEntries. With depth 0, subfolders of the parent row whose
	 * vibe_id is absent from entries are deleted; then each folder entry is re-parented to the
	 * parent's row id and updated or inserted through queryFolderCursor, all in one batch. parent
	 * must not be null; an uncached parent does nothing. Returns the number of inserted folders.
	 */
	public static int syncFolderEntries(Context context, ArrayList<FilrItem> entries, FilrItem parent, int depth)
			throws OperationApplicationException, RemoteException
	{
		int folderCount = 0;
		synchronized (FilrDatabaseProvider.FOLDER_URI)
		{
			long parentId = findFolderRowIdByVibeId(context, parent.getEntryId());
			if (parentId > -1)
			{
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				if (depth == 0)
				{
					// delete sub folders that aren't in the list we just got
					Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,
							"parent_folder_id = " + parentId, null, null);
					if (cursor != null)
					{
						while (cursor.moveToNext())
						{
							// Only folder entries count here, since containsEntry is asked with
							// isFolder true.
							if (!containsEntry(entries, cursor.getLong(cursor
									.getColumnIndexOrThrow("vibe_id")), true))
							{
								long oldId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
								operations.add(ContentProviderOperation
										.newDelete(FilrDatabaseProvider.FOLDER_NO_NOTIFY_URI)
										.withSelection("_id = " + oldId, null).withYieldAllowed(true)
										.build());
							}
						}
						cursor.close();
					}
				}
				for (FilrItem item : entries)
				{
					if (item.isFolder())
					{
						item.setParentFolderId(parentId);
						Cursor folderCursor = queryFolderCursor(context, item);
						ContentProviderOperation operation = null;
						if (folderCursor != null && folderCursor.getCount() > 0)
						{
							operation = newFolderUpdateOperation(context, item, folderCursor);
						}
						else
						{
							operation = newFolderInsertOperation(context, item);
							folderCount++;
						}
						if (operation != null)
						{
							operations.add(operation);
						}
						if (folderCursor != null)
						{
							folderCursor.close();
						}
					}
				}
				context.getContentResolver().applyBatch("com.novell.filr.android.db.provider", operations);
			}
		}
		return folderCount;
	}

	/**
	 * Syncs a listing whose items may sit in different folders. Folders go first, so that
	 * syncFileEntriesByVibeId can then find each file's folder row by vibe_id. Afterwards every
	 * item takes the row id of a folder row with its id when one exists. Returns inserted files
	 * plus inserted folders.
	 */
	public static int syncEntriesByVibeId(Context context, ArrayList<FilrItem> entries, FilrItem parent, int depth)
			throws OperationApplicationException, RemoteException
	{
		int folderCount = syncFolderTree(context, entries, parent, depth);
		int fileCount = syncFileEntriesByVibeId(context, entries, parent, depth) + folderCount;
		
		for (FilrItem item : entries)
		{
			if (item != null)
			{
				// Update the folder row id
				long folderInfoId = findFolderRowIdByVibeId(context, item.getEntryId());
				if (folderInfoId != -1)
				{
					item.setRowId(folderInfoId);
				}
				
				// When the item's own parent is not cached, its parent binder id is taken from the
				// cached parent of parent, which must exist or getEntryId throws
				// NullPointerException; the folder row is then re-parented and saved.
				if (getParentEntry(context, item) == null)
				{
					item.setParentBinderId(getParentEntry(context, parent).getEntryId());
					updateFolderParent(context, item);
					saveFolder(context, item);
				}
			}
		}

		return fileCount;
	}

	/**
	 * Each file goes into the cached folder whose vibe_id is its parent binder id in the current
	 * account, or gets folder_info_id -1 when that folder is not cached; parent only gates the run
	 * and lends its path. depth is not read, so no stale rows are removed here. Returns the number
	 * of inserted files.
	 */
	public static int syncFileEntriesByVibeId(Context context, List<FilrItem> entries, FilrItem parent, int depth)
			throws OperationApplicationException, RemoteException
	{
		int fileCount = 0;
		synchronized (FilrDatabaseProvider.FILE_URI)
		{
			long folderRowId = -1;
			long parentId = parent != null ? findFolderRowIdByVibeId(context, parent.getEntryId()) : -1;
			if (parentId > -1)
			{
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				for (FilrItem item : entries)
				{
					if (!item.isFolder())
					{
						// find the cached folder that holds the file
						Cursor newCursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,
								"vibe_id = " + item.getParentBinderId() + " AND account_id = "
										+ FilrPreferences.getAccountId(context), null, null);
						if (newCursor != null)
						{
							folderRowId = newCursor.moveToFirst() ? newCursor.getLong(newCursor
									.getColumnIndex("_id")) : -1;
							newCursor.close();
						}

						item.setParentFolderId(folderRowId);

						// inherit the parent's path when the entry has none
						if (TextUtils.isEmpty(item.getPath()) && !TextUtils.isEmpty(parent.getPath()))
						{
							item.setPath(parent.getPath());
						}
						Cursor fileCursor = queryFileCursor(context, item);
						ContentProviderOperation operation = null;
						if (fileCursor != null && fileCursor.getCount() > 0)
						{
							operation = newFileUpdateOperation(context, item, fileCursor);
						}
						else
						{
							operation = newFileInsertOperation(context, item);
							fileCount++;
						}
						if (operation != null)
						{
							operations.add(operation);
						}
						if (fileCursor != null)
						{
							fileCursor.close();
						}
					}
				}
				context.getContentResolver().applyBatch("com.novell.filr.android.db.provider", operations);
			}
		}

		return fileCount;
	}

	/**
	 * Upserts the folder entries of a listing, resolving each folder's parent row from its parent
	 * binder id, and runs only when parent itself is cached. The entry equal to parent only has
	 * its parent id and row id refreshed from the table and is never written. Each other folder's
	 * operation is applied at once, so a folder inserted earlier in the list is already in the
	 * table when a later child resolves its parent by vibe_id. Returns the number of inserts.
	 */
	public static int syncFolderTree(Context context, ArrayList<FilrItem> entries, FilrItem parent, int depth)
			throws OperationApplicationException, RemoteException
	{
		int folderCount = 0;
		synchronized (FilrDatabaseProvider.FOLDER_URI)
		{
			if (findFolderRowIdByVibeId(context, parent.getEntryId()) > -1)
			{
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				for (FilrItem item : entries)
				{
					if (item.isFolder())
					{
						if (item.equals(parent))
						{
							// only resolve the cached ids of the parent itself
							Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,
									"vibe_id = " + item.getEntryId() + " AND account_id = "
											+ FilrPreferences.getAccountId(context), null, null);
							if (cursor != null)
							{
								if (cursor.moveToFirst())
								{
									long parentFolderId = cursor.getLong(cursor.getColumnIndex("parent_folder_id"));
									if (parentFolderId != -1)
									{
										item.setParentFolderId(parentFolderId);
									}
								}
								cursor.close();
							}
							// Sets the row id to the _id of the first folder row whose
							// parent_folder_id equals the item's parent id in this account.
							Cursor childCursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,
									"parent_folder_id = " + item.getParentFolderId() + " AND account_id = "
											+ FilrPreferences.getAccountId(context), null, null);
							if (childCursor != null)
							{
								if (childCursor.moveToFirst())
								{
									long rowId = childCursor.getLong(childCursor.getColumnIndex("_id"));
									if (rowId != -1)
									{
										item.setRowId(rowId);
									}
								}
								childCursor.close();
							}
							continue;
						}
						// Fills parent_folder_id from the parent binder id only when the item has
						// none yet (0 or below); an item that already has one keeps it.
						resolveParentFolder(context, item);
						Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,
								"parent_folder_id = " + item.getParentFolderId() + " AND account_id = "
										+ FilrPreferences.getAccountId(context), null, null);
						if (cursor != null)
						{
							if (cursor.moveToFirst())
							{
								long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
								if (rowId != -1)
								{
									item.setRowId(rowId);
								}
							}
							cursor.close();
						}
						Cursor folderCursor = queryFolderCursor(context, item);
						ContentProviderOperation operation = null;
						if (folderCursor != null && folderCursor.getCount() > 0)
						{
							operation = newFolderUpdateOperation(context, item, folderCursor);
						}
						else
						{
							operation = newFolderInsertOperation(context, item);
							folderCount++;
						}
						if (operation != null)
						{
							operations.add(operation);
						}
						if (folderCursor != null)
						{
							folderCursor.close();
						}
						// Clearing after each apply keeps every batch to this one folder's
						// operation.
						context.getContentResolver().applyBatch("com.novell.filr.android.db.provider", operations);
						operations.clear();
					}
				}
			}
		}
		return folderCount;
	}

	/**
	 * _id of the first folder row with this vibe_id, in any account and under any parent, or -1.
	 * The sync methods use it to decide whether a parent is cached at all.
	 */
	public static long findFolderRowIdByVibeId(Context context, long vibeId)
	{
		long rowId = -1;
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,
				"vibe_id = " + vibeId, null, null);
		if (cursor != null && cursor.moveToFirst())
		{
			rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		}

		if (cursor != null)
		{
			cursor.close();
		}
		return rowId;
	}

	/**
	 * Appends the share changes for one entry to operations. With no current SiteInfo nothing is
	 * added. Stored shares of the entry where the current user is the sharer (isFile) or the
	 * recipient (otherwise), and whose url is not among shares, are deleted; a null shares list
	 * deletes all of them. Each given share then records its principal urls in the maps and
	 * becomes an update or insert keyed by url.
	 */
	private static void buildShareOperations(Context context, FilrItem entry, List<Share> shares,
			final List<ContentProviderOperation> operations, final Map<Long, String> localUrlMap,
			final Map<Long, String> groupUrlMap, boolean isFile)
	{
		SiteInfo user = FilrAppState.getInstance().getConfig();
		if (user != null)
		{
			long userId = user.getSiteId();
			// Example: isFile true with user id 5 gives "entry_id = ? AND share_by_id = ?" with
			// the entry id and "5" as arguments.
			String whereClause = "entry_id = ? AND " + (isFile ? "share_by_id" : "share_with_id") + " = ?";
			String [] whereArgs = new String[] { String.valueOf(entry.getEntryId()), String.valueOf(userId) };
			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.SHARE_URI, null, whereClause, whereArgs, null);
			if(cursor != null)
			{
				while (cursor.moveToNext())
				{
					if(!containsShareUrl(shares, cursor))
					{
						long oldId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
						operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(FilrDatabaseProvider.SHARE_URI, oldId)).withYieldAllowed(false).build());
					}
				}
				cursor.close();
			}
			if(shares != null)
			{
				for(Share share : shares)
				{
					long sharerId = share.getShareById();
					long principalId = share.getShareWithId();
					// Urls are recorded only when both maps are given; the sharer's url always
					// lands in localUrlMap under the sharer id, and the recipient's in groupUrlMap
					// or localUrlMap by type.
					if(localUrlMap != null && groupUrlMap != null)
					{
						localUrlMap.put(sharerId, share.getShareByUrl());

						if(share.getRecipientType() == PrincipalType.Group)
						{
							groupUrlMap.put(principalId, share.getShareWithUrl());
						}
						// users and external users go into the user url map
						else if(share.getRecipientType() == PrincipalType.User || share.getRecipientType() == PrincipalType.ExternalUser)
						{
							localUrlMap.put(principalId, share.getShareWithUrl());
						}
						else if (share.getRecipientType() == PrincipalType.Public)
						{
							// public recipients get a placeholder contact
							Contact contact = new Contact();
							contact.setType(PrincipalType.Public);
							// saveContact runs immediately, outside the batch, and keeps one row
							// per Public type, so repeated public shares do not multiply contacts.
							saveContact(context, contact);
						}
						else if (share.getRecipientType() == PrincipalType.PublicLink)
						{
							// public links get a placeholder contact
							Contact contact = new Contact();
							contact.setType(PrincipalType.PublicLink);
							saveContact(context, contact);
						}
					}
					// newShareOperation may already delete duplicate rows while it builds this
					// operation, before the batch runs.
					ContentProviderOperation operation = newShareOperation(context, share);
					if(operation != null)
					{
						operations.add(operation);
					}
				}	
			}
		}
	}
	
	/**
	 * static synchronized locks FilrDatabaseHelper.class, so share syncs and
	 * saveCollectionRootForEntry run one at a time in this process. The operations are applied in
	 * one batch, and afterwards observers of the file and folder URIs are notified.
	 */
	public synchronized static void syncShares(Context context, FilrItem entry, List<Share> shares, final Map<Long, String> localUrlMap,
			final Map<Long, String> groupUrlMap, boolean isFile) throws OperationApplicationException, RemoteException
	{
		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		
		buildShareOperations(context, entry, shares, operations, localUrlMap, groupUrlMap, isFile);
		
		context.getContentResolver().applyBatch("com.novell.filr.android.db.provider", operations);
		context.getContentResolver().notifyChange(FilrDatabaseProvider.FILE_URI, null);
		context.getContentResolver().notifyChange(FilrDatabaseProvider.FOLDER_URI, null);
	}
	
	/**
	 * Same as syncShares for several entries, each with its own getShares() list, collected into a
	 * single batch and applied once.
	 */
	public synchronized static void syncSharesForEntries(Context context, ArrayList<FilrItem> entries, final Map<Long, String> localUrlMap,
			final Map<Long, String> groupUrlMap, boolean isFile) throws OperationApplicationException, RemoteException
	{
		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		
		for (FilrItem entry : entries)
		{
			buildShareOperations(context, entry, entry.getShares(), operations, localUrlMap, groupUrlMap, isFile);
		}
		
		context.getContentResolver().applyBatch("com.novell.filr.android.db.provider", operations);
		context.getContentResolver().notifyChange(FilrDatabaseProvider.FILE_URI, null);
		context.getContentResolver().notifyChange(FilrDatabaseProvider.FOLDER_URI, null);
	}

	/**
	 * Tests whether the cursor row's url equals any share's url; null shares give false. Every
	 * share's getUrl() must be non-null, since equals is called on it.
	 */
	private static boolean containsShareUrl(List<Share> shares, Cursor cursor)
	{
		if(shares != null)
		{
			String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
			for(Share share : shares)
			{
				if(share.getUrl().equals(url))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Each share read back by entry id is deleted through deleteShare, which finds its row again
	 * by recipient identity rather than by url.
	 */
	public static void deleteSharesForEntry(Context context, FilrItem entry)
	{
		List<Share> shares = getSharesForEntry(context, entry.getEntryId());
		for(Share share : shares)
		{
			deleteShare(context, share);
		}
	}
	
	/**
	 * Builds a Share for the contact and entry and answers whether the table holds a row matching
	 * it by sharer and recipient, as queryShareCursor defines them; the share's content is not
	 * compared.
	 */
	public static boolean shareChangedForContact(Context context, Contact contact, FilrItem entry)
	{
		Cursor cursor = queryShareCursor(context, new Share(contact, null, entry.getEntryId(), context));
		return (cursor != null && cursor.moveToFirst());
	}

	/**
	 * Finds the stored share with the same url and compares it with isSameAs; a share that is not
	 * stored at all counts as unchanged.
	 */
	public static boolean hasShareChanged(Context context, Share share)
	{
		boolean changed = false;
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.SHARE_WITH_CONTACT_URI, null,
				"url = ?", new String[] { String.valueOf(share.getUrl()) }, null);
		if (cursor != null && cursor.moveToFirst())
		{
			changed = !new Share(cursor).isSameAs(share);
		}
		if (cursor != null)
		{
			cursor.close();
		}
		return changed;
	}
	
	/**
	 * Picks the identity that makes a share unique per recipient type: User and Group match on
	 * sharer and recipient ids, ExternalUser on sharer and email, Public and PublicLink on sharer
	 * and type only, so at most one such share per sharer and entry is found. Any other type
	 * throws IllegalArgumentException, and a null type fails in the switch with
	 * NullPointerException. The caller closes the cursor.
	 */
	private static Cursor queryShareCursor(Context context, Share share)
	{
		Cursor cursor;
		switch (share.getRecipientType())
		{
			case User:
			case Group:
			{
				cursor = context.getContentResolver().query(FilrDatabaseProvider.SHARE_URI, null,
								"entry_id = '" + share.getEntryId() + "' AND share_by_id = '"
										+ share.getShareById() + "' AND share_with_id = '" + share.getShareWithId() + "'",
								null, null);
				break;
			}
			case ExternalUser:
			{
				cursor = context.getContentResolver().query(FilrDatabaseProvider.SHARE_URI, null,
								"entry_id = '" + share.getEntryId() + "' AND share_by_id = '"
										+ share.getShareById() + "' AND shared_with_email = ?",
								new String[] { String.valueOf(share.getSharedWithEmail()) }, null);
				break;
			}
			case Public:
			{
				cursor = context.getContentResolver().query(FilrDatabaseProvider.SHARE_URI, null,
								"entry_id = '" + share.getEntryId() + "' AND share_by_id = '"
										+ share.getShareById() + "' AND recipeint_type = '"
										+ PrincipalType.Public.toString() + "'", null, null);
				break;
			}
			case PublicLink:
			{
				cursor = context.getContentResolver().query(FilrDatabaseProvider.SHARE_URI, null,
								"entry_id = '" + share.getEntryId() + "' AND share_by_id = '"
										+ share.getShareById() + "' AND recipeint_type = '"
										+ PrincipalType.PublicLink.toString() + "'", null, null);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid recipient type on share");
			}
		}
		return cursor;
	}
	
	/**
	 * Deletes the first stored row matching the share's identity; returns the deleted count, or -1
	 * when nothing matched.
	 */
	public static int deleteShare(Context context, Share share)
	{
		long rowId = -1;
		
		Cursor cursor = queryShareCursor(context, share);
		if (cursor != null && cursor.moveToFirst())
		{
			rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		}
		
		if (cursor != null)
		{
			cursor.close();
		}
		
		if(rowId != -1)
		{
			Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.SHARE_URI, rowId);
			return context.getContentResolver().delete(entryUri, null, null);
		}
		else
		{
			return -1;
		}

	}
	
	/**
	 * Keeps one recents row per file row and collection, matching on file_info_id and
	 * collection_type without an account filter, and refreshes timestamp and account; extra
	 * matches are deleted. result starts as fileId, so an insert that returns no uri hands fileId
	 * back; otherwise it is the last _id read or the new row's id.
	 */
	public static Long saveRecentEntry(Context context, long fileId, Date timestamp, FileSection collection)
	{
		long result = fileId;
		ContentValues values = new ContentValues();
		synchronized (FilrDatabaseProvider.RECENT_URI)
		{
			values.put("file_info_id", fileId);
			values.put("account_id", FilrPreferences.getAccountId(context));
			values.put("timestamp", timestamp.getTime());
			values.put("collection_type", collection.ordinal());
			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.RECENT_URI, null,
					"file_info_id = " + fileId + " AND collection_type = " + collection.ordinal(), null, null);
			if (cursor != null && (cursor.moveToFirst()))
			{
				result = cursor.getLong(cursor.getColumnIndex("_id"));
				Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.RECENT_URI, result);
				context.getContentResolver().update(entryUri, values, null, null);

				while (cursor.moveToNext())
				{
					result = cursor.getLong(cursor.getColumnIndex("_id"));
					entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.RECENT_URI, result);
					context.getContentResolver().delete(entryUri, null, null);
				}
			}
			else
			{
				Uri entryUri = context.getContentResolver().insert(FilrDatabaseProvider.RECENT_URI, values);
				if (entryUri != null)
				{
					result = ContentUris.parseId(entryUri);
				}
			}

			if (cursor != null)
			{
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * _id of the first file row with this entry id in this folder row, or -1.
	 */
	public static long findFileRowId(Context context, long entryId, long folderId)
	{
		long rowId = -1;
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FILE_URI, null,
				"entry_id = " + entryId + " AND folder_info_id = " + folderId, null, null);
		if (cursor != null && cursor.moveToFirst())
		{
			rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		}
		if (cursor != null)
		{
			cursor.close();
		}
		return rowId;
	}

	/**
	 * String.valueOf turns a null username or url into the text "null", so the query then only
	 * matches a row storing that literal text.
	 */
	public static long findAccountRowId(Context context, final String username, final String url)
	{
		long rowId = -1;
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.ACCOUNT_URI, new String[] { "_id" },
				"username = ? AND url = ?", new String[] { String.valueOf(username), String.valueOf(url) }, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				rowId = cursor.getLong(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		return rowId;
	}

	/**
	 * Counts the entry's share rows whose modified_state is neither SAVED nor UNCHANGED; a row
	 * with a NULL state is not counted, as comparisons with NULL are never true. The sort order
	 * does not affect the count.
	 */
	public static int countPendingShares(Context context, FilrItem entry)
	{
		int count = 0;
		Uri uri = FilrDatabaseProvider.SHARE_WITH_CONTACT_URI;
		long entryId = entry.getEntryId();
		Cursor cursor = context.getContentResolver().query(
				uri,
				null,
				"entry_id = ? AND (modified_state != ? AND modified_state != ?)",
				new String[] { String.valueOf(entryId), String.valueOf(SyncState.SAVED.ordinal()),
						String.valueOf(SyncState.UNCHANGED.ordinal()) }, "share_date DESC");
		if (cursor != null)
		{
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
	/**
	 * Moves the entry's SAVED shares to UNCHANGED; shares in any other state keep it and still
	 * count in countPendingShares.
	 */
	public static void resetShareModifiedState(Context context, FilrItem entry)
	{
		Uri uri = FilrDatabaseProvider.SHARE_URI;
		long entryId = entry.getEntryId();
		ContentValues values = new ContentValues();
		values.put("modified_state", SyncState.UNCHANGED.ordinal());
		context.getContentResolver().update(uri, values, "entry_id = ? AND modified_state = ?", new String [] { String.valueOf(entryId), String.valueOf(SyncState.SAVED.ordinal()) });
	}
	
	/**
	 * Returns the folder_info row id that roots the collection, not the collection_root row's own
	 * _id; rows of any account may match and the first wins; -1 when none.
	 */
	public static long findCollectionRowId(Context context, FileSection collection)
	{
		long rowId = -1;
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.COLLECTION_ROOT_URI, null,
				"collection_type = ?", new String[] { String.valueOf(collection.ordinal()) }, null);
		if (cursor != null && cursor.moveToFirst())
		{
			rowId = cursor.getLong(cursor.getColumnIndex("folder_info_id"));
		}
		if (cursor != null)
		{
			cursor.close();
		}
		return rowId;
	}

	/**
	 * Removes the root folder row and then the mapping for this type; rows cached under that
	 * folder are not touched here, and nothing happens when the collection has no root.
	 */
	public static void deleteCollection(Context context, FileSection collection)
	{
		long folderRowId = findCollectionRowId(context, collection);
		if (folderRowId != -1)
		{
			context.getContentResolver().delete(FilrDatabaseProvider.FOLDER_URI, "_id = ?",
					new String[] { String.valueOf(folderRowId) });
			context.getContentResolver().delete(FilrDatabaseProvider.COLLECTION_ROOT_URI, "collection_type = ?",
					new String[] { String.valueOf(collection.ordinal()) });
		}
	}

	/**
	 * A folder that roots no collection passes -1 to FileSection.fromOrdinal.
	 */
	public static FileSection getCollectionType(Context context, long folderRowId)
	{
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.COLLECTION_ROOT_URI, null,
				"folder_info_id = " + folderRowId, null, null);
		int type = cursor != null && cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("collection_type")) : -1;
		if (cursor != null)
		{
			cursor.close();
		}
		return FileSection.fromOrdinal(type);
	}

	/**
	 * A folder row counts as a root when its stored type decodes to anything other than UNKNOWN.
	 */
	public static boolean isCollectionRoot(Context context, long folderRowId)
	{
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.COLLECTION_ROOT_URI, null,
				"folder_info_id = " + folderRowId, null, null);
		int type = cursor != null && cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("collection_type")) : -1;
		if (cursor != null)
		{
			cursor.close();
		}
		return FileSection.fromOrdinal(type) != FileSection.UNKNOWN;
	}

	// Walks up the cached parents until a collection root is found.
	public static FileSection getCollectionTypeForEntry(Context context, FilrItem entry)
	{
		// Example: for a file whose parent row B is not a root but B's parent A is, the walk
		// visits B, then A, and returns A's type. An entry with parent id -1, or a chain that runs
		// out without reaching a root, gives UNKNOWN.
		FileSection result = FileSection.UNKNOWN;
		if (entry.getParentFolderId() != -1)
		{
			FilrItem ancestor = getParentEntry(context, entry);
			while (ancestor != null && !isCollectionRoot(context, ancestor.getRowId()))
			{
				ancestor = getParentEntry(context, ancestor);
			}
			if (ancestor != null)
			{
				result = getCollectionType(context, ancestor.getRowId());
			}
		}
		return result;
	}

	/**
	 * Reads the folder_info row with this _id and builds a FilrItem from it; null when none.
	 */
	public static FilrItem findFileById(Context context, long rowId)
	{
		FilrItem result = null;
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null, "_id = ?",
				new String[] { String.valueOf(rowId) }, null);

		if (cursor != null && cursor.moveToFirst())
		{
			result = new FilrItem(cursor);
		}

		if (cursor != null)
		{
			cursor.close();
		}

		return result;
	}

	/**
	 * Only entries without a parent row id (0 or below) are changed: their parent_folder_id
	 * becomes the _id of the folder whose vibe_id is their parent binder id in the current
	 * account. A lookup that finds nothing leaves the entry as it was.
	 */
	public static void resolveParentFolder(Context context, FilrItem parent)
	{
		if (parent != null)
		{
			if (parent.getParentFolderId() > 0)
			{
				context.getContentResolver().query(
						FilrDatabaseProvider.FOLDER_URI,
						null,
						"_id = " + parent.getParentFolderId() + " AND account_id = "
								+ FilrPreferences.getAccountId(context), null, null);
			}
			else
			{
				Cursor cursor = context.getContentResolver().query(
						FilrDatabaseProvider.FOLDER_URI,
						null,
						"vibe_id = " + parent.getParentBinderId() + " AND account_id = "
								+ FilrPreferences.getAccountId(context), null, null);
				if (cursor != null && cursor.moveToFirst())
				{
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					if (id != -1)
					{
						parent.setParentFolderId(id);
					}
				}
				cursor.close();
			}
		}
	}

	/**
	 * Matches the file in its parent row or in rows with folder_info_id -1, which
	 * syncFileEntriesByVibeId writes when a file's folder is not cached, so such a row is found
	 * and can be adopted. Scoped to the current account; the caller closes the cursor.
	 */
	public static Cursor queryFileCursor(Context context, FilrItem item)
	{
		return context.getContentResolver().query(
				FilrDatabaseProvider.FILE_URI,
				null,
				"entry_id = " + item.getEntryId() + " AND (folder_info_id = "
						+ item.getParentFolderId() + " OR folder_info_id = -1 ) AND account_id = "
						+ FilrPreferences.getAccountId(context), null, null);
	}

	/**
	 * A folder is identified by vibe_id together with its parent row and account, so the same
	 * server folder cached under two parent rows is two rows; the item's parent id must be set
	 * before calling.
	 */
	public static Cursor queryFolderCursor(Context context, FilrItem item)
	{
		return context.getContentResolver().query(
				FilrDatabaseProvider.FOLDER_URI,
				null,
				"vibe_id = " + item.getEntryId() + " AND parent_folder_id = "
						+ item.getParentFolderId() + " AND account_id = "
						+ FilrPreferences.getAccountId(context), null, null);
	}

	/**
	 * Renames every cached row of the folder in the current account and never inserts. The first
	 * row is renamed whatever its parent; each further row is renamed when it has a parent row and
	 * deleted when its parent_folder_id is -1. Returns the last _id read, or -1.
	 */
	public static Long saveFolderByVibeId(Context context, FilrItem entry)
	{
		long result = -1;
		ContentValues values = new ContentValues();
		synchronized (FilrDatabaseProvider.FOLDER_URI)
		{
			values.put("folder_name", entry.getName());

			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,
					"vibe_id = " + entry.getEntryId() + " AND account_id = '"
							+ FilrPreferences.getAccountId(context) + "'", null, null);

			if (cursor != null && (cursor.moveToFirst()))
			{
				result = cursor.getLong(cursor.getColumnIndex("_id"));
				Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.FOLDER_URI, result);
				context.getContentResolver().update(entryUri, values, null, null);

				while (cursor.moveToNext())
				{
					result = cursor.getLong(cursor.getColumnIndex("_id"));
					long parentId = cursor.getLong(cursor.getColumnIndex("parent_folder_id"));
					if(parentId != -1)
					{
						entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.FOLDER_URI, result);
						context.getContentResolver().update(entryUri, values, null, null);
					}
					else
					{
						entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.FOLDER_URI, result);
						context.getContentResolver().delete(entryUri, null, null);
					}
				}
			}

			if (cursor != null)
			{
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Upserts the folder row keyed by vibe_id, parent row and account; extra matches are deleted.
	 * access_json and path are written only when present, so an update without them keeps the
	 * stored values, and null dates leave their columns as they are. Returns the last _id read or
	 * the new row's id, and -1 when the insert yields no uri.
	 */
	public static Long saveFolder(Context context, FilrItem entry)
	{
		long result = -1;
		ContentValues values = new ContentValues();
		synchronized (FilrDatabaseProvider.FOLDER_URI)
		{
			values.put("vibe_id", entry.getEntryId());
			values.put("entry_id_url", entry.getEntryUrl());
			values.put("folder_name", entry.getName());
			values.put("files_url", entry.getFilesUrl());
			values.put("folders_url", entry.getFoldersUrl());
			values.put("creator_id", entry.getCreatorId());
			if(entry.getCreatedDate() != null)
			{
				values.put("created_date", entry.getCreatedDate().getTime());
			}
			if(entry.getLastModified() != null)
			{
				values.put("last_modified", entry.getLastModified().getTime());
			}
			values.put("modifier_id", entry.getModifierId());
			values.put("account_id", FilrPreferences.getAccountId(context));
			values.put("search_url", entry.getSearchUrl());
			values.put("parent_folder_id", entry.getParentFolderId());
			values.put("creator_url", entry.getCreatorUrl());
			values.put("modifier_url", entry.getModifierUrl());
			values.put("mirrored", entry.isMirrored() ? 1 : 0);
			values.put("allow_sync", entry.isAllowSync() ? 1 : 0);
			values.put("shares_url", entry.getSharesUrl());
			values.put("title_url", entry.getNameUrl());
			values.put("parent_binder_url", entry.getParentFolderUrl());
			values.put("access_url", entry.getAccessUrl());
			values.put("children_url", entry.getChildrenUrl());
			values.put("change_url", entry.getChangeUrl());
			if (entry.getAccess() != null)
			{
				values.put("access_json", entry.getAccess().toJsonString());
			}
			
			if (!TextUtils.isEmpty(entry.getPath()))
			{
				values.put("path", entry.getPath());
			}
			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,
					"vibe_id = " + entry.getEntryId() + " AND parent_folder_id = " + entry.getParentFolderId() + " AND account_id = '"
							+ FilrPreferences.getAccountId(context) + "'", null, null);

			if (cursor != null && (cursor.moveToFirst()))
			{
				result = cursor.getLong(cursor.getColumnIndex("_id"));
				Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.FOLDER_URI, result);
				context.getContentResolver().update(entryUri, values, null, null);
				
				while (cursor.moveToNext())
				{
					result = cursor.getLong(cursor.getColumnIndex("_id"));
					entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.FOLDER_URI, result);
					context.getContentResolver().delete(entryUri, null, null);
				}
			}
			else
			{
				Uri entryUri = context.getContentResolver().insert(FilrDatabaseProvider.FOLDER_URI, values);
				if (entryUri != null)
				{
					result = ContentUris.parseId(entryUri);
				}
			}
			
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Stamps synctime with the current time in milliseconds on the folder row keyed as in
	 * saveFolder and deletes extra matches. With no match it inserts a row holding nothing but
	 * synctime.
	 */
	public static void updateFolderSyncTime(Context context, FilrItem entry)
	{
		ContentValues values = new ContentValues();
		synchronized (FilrDatabaseProvider.FOLDER_URI)
		{
			values.put("synctime", new Date().getTime());
			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,
					"vibe_id = " + entry.getEntryId() + " AND parent_folder_id = " + entry.getParentFolderId() + " AND account_id = '"
							+ FilrPreferences.getAccountId(context) + "'", null, null);

			if (cursor != null && (cursor.moveToFirst()))
			{
				long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
				Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.FOLDER_URI, rowId);
				context.getContentResolver().update(entryUri, values, null, null);

				while (cursor.moveToNext())
				{
					long oldRow = cursor.getLong(cursor.getColumnIndex("_id"));
					entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.FOLDER_URI, oldRow);
					context.getContentResolver().delete(entryUri, null, null);
				}
			}
			else
			{
				Uri entryUri = context.getContentResolver().insert(FilrDatabaseProvider.FOLDER_URI, values);
				if (entryUri != null)
				{
					ContentUris.parseId(entryUri);
				}
			}

			if (cursor != null)
			{
				cursor.close();
			}
		}
	}
	
	/**
	 * Renames every row of the file in the current account, in any folder; never inserts. Returns
	 * the last _id updated, or -1.
	 */
	public static Long updateFileName(Context context, FilrItem entry)
	{
		long result = -1;
		ContentValues values = new ContentValues();
		synchronized (FilrDatabaseProvider.FILE_URI)
		{
			values.put("file_name", entry.getName());

			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FILE_URI, null,
					"entry_id = '" + entry.getEntryId() + "' AND account_id = '"
							+ FilrPreferences.getAccountId(context) + "'", null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				result = cursor.getLong(cursor.getColumnIndex("_id"));
				Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.FILE_URI, result);
				assert (entryUri != null);
				context.getContentResolver().update(entryUri, values, null, null);

				while (cursor.moveToNext())
				{
					result = cursor.getLong(cursor.getColumnIndex("_id"));
					entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.FILE_URI, result);
					assert (entryUri != null);
					context.getContentResolver().update(entryUri, values, null, null);
				}
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Sets both listing modification times of one folder row to 0 rather than NULL.
	 */
	public static void resetFolderUrlModTimes(Context context, long rowId)
	{
		ContentValues values = new ContentValues();
		values.put("folders_url_lm", 0);
		values.put("files_url_lm", 0);
		context.getContentResolver().update(FilrDatabaseProvider.FOLDER_URI, values, "_id = ?",
				new String[] { String.valueOf(rowId) });
	}

	/**
	 * Removes the folder's cached subtree depth first: subfolders recurse, files go through
	 * deleteFile, and the folder's own row is deleted last. Children are listed by row id, but
	 * each deletion re-locates its row by entry id and parent through queryFileCursor or
	 * queryFolderCursor, so each child's parent id must match its stored row.
	 */
	public static void deleteEntryTree(Context context, FilrItem parent)
	{
		List<FilrItem> folderFiles = getFolderChildren(context, parent.getRowId());
		for (FilrItem file : folderFiles)
		{
			if (file.isFolder())
			{
				deleteEntryTree(context, file);
				deleteFolder(context, parent);
			}
			else
			{
				deleteFile(context, file);
			}
		}
		deleteFolder(context, parent);
 
	}
	
	/**
	 * Deletes the first row found by queryFileCursor, which may be one with folder_info_id -1;
	 * returns the deleted count, or -1 when nothing matched.
	 */
	public static int deleteFile(Context context, FilrItem entry)
	{
		long rowId = -1;
		Cursor cursor = queryFileCursor(context, entry);
		if (cursor != null && cursor.moveToFirst())
		{
			rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		}

		if (cursor != null)
		{
			cursor.close();
		}

		if (rowId != -1)
		{
			Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.FILE_URI, rowId);
			return context.getContentResolver().delete(entryUri, null, null);
		}
		else
		{
			return -1;

		}
	}
	
	/**
	 * Deletes the first row found by queryFolderCursor; returns the deleted count, or -1 when
	 * nothing matched.
	 */
	public static int deleteFolder(Context context, FilrItem entry)
	{
		long rowId = -1;
		Cursor cursor = queryFolderCursor(context, entry);
		if (cursor != null && cursor.moveToFirst())
		{
			rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		}

		if (cursor != null)
		{
			cursor.close();
		}

		if (rowId != -1)
		{
			Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.FOLDER_URI, rowId);
			return context.getContentResolver().delete(entryUri, null, null);
		}
		else
		{
			return -1;

		}
	}

	/**
	 * Share rows of the entry read through the share-with-contact URI, newest share_date first,
	 * with no account filter.
	 */
	public static List<Share> getSharesForEntry(Context context, long entryId)
	{
		List<Share> shares = new ArrayList<Share>();
		Uri uri = FilrDatabaseProvider.SHARE_WITH_CONTACT_URI;
		Cursor cursor = context.getContentResolver().query(uri, null, "entry_id= ?",
				new String[] { String.valueOf(entryId) }, "share_date DESC");

		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				shares.add(new Share(cursor));
			}

			cursor.close();
		}

		return shares;
	}

	/**
	 * Returns the stored share with the same url when one exists, else the given share itself; a
	 * null share gives null.
	 */
	public static Share findShareOrDefault(Context context, Share share)
	{
		Share result = null;
		if (share != null)
		{
			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.SHARE_WITH_CONTACT_URI, null,
					"url = ?", new String[] { String.valueOf(share.getUrl()) }, null);
			result = cursor != null && cursor.moveToFirst() ? new Share(cursor) : share;
		}
		return result;
	}

	/**
	 * Builds the upsert for one share keyed by url. expiration_date is explicitly nulled when
	 * absent, so an update clears an old expiry, while expire_type is written only alongside a
	 * date and shared_with_email only for external users. When rows with this url exist, the first
	 * becomes the update target and the others are deleted at once, before the batch runs.
	 * Yielding is disallowed on share operations.
	 */
	private static ContentProviderOperation newShareOperation(Context context, Share share)
	{
		ContentValues values = new ContentValues();
		values.put("filr_id", share.getFilrId());
		values.put("entry_id", share.getEntryId());
		values.put("share_account_id", FilrPreferences.getAccountId(context));

		values.put("can_share", share.isCanShare() ? 1 : 0);
		values.put("can_share_external", share.isCanShareExternal() ? 1 : 0);
		values.put("can_share_public", share.isCanSharePublic() ? 1 : 0);
		values.put("can_share_public_link", share.isCanSharePublicLink() ? 1 : 0);
		values.put("modified_state", share.getModifiedState().ordinal());
		if (share.getExpirationDate() != null)
		{
			values.put("expiration_date", share.getExpirationDate().getTime());
			values.put("expire_type", share.getExpireType().ordinal());
		}
		else
		{
			values.putNull("expiration_date");
		}

		values.put("note", share.getNote());
		values.put("recipeint_type", share.getRecipientType().toString());

		values.put("role", share.getRole().toString());
		values.put("share_by_id", share.getShareById());
		if (share.getShareDate() != null)
		{
			values.put("share_date", share.getShareDate().getTime());
		}
		values.put("share_with_id", share.getShareWithId());
		values.put("share_by_url", share.getShareByUrl());
		values.put("share_with_url", share.getShareWithUrl());
		values.put("url", share.getUrl());
		if (share.getRecipientType() == PrincipalType.ExternalUser)
		{
			values.put("shared_with_email", share.getSharedWithEmail());
		}
		values.put("share_download_link_url", share.getDownloadLinkUrl());
		values.put("share_view_link_url", share.getViewLinkUrl());

		long rowId = -1;
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.SHARE_URI, null,
				"url = ?", new String[] { String.valueOf(share.getUrl()) }, null);

		ContentProviderOperation operation;
		
		if (cursor != null && (cursor.getCount() > 0))
		{
			cursor.moveToFirst();
			rowId = cursor.getLong(cursor.getColumnIndex("_id"));
			operation = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(FilrDatabaseProvider.SHARE_URI, rowId)).withSelection("_id = " + rowId, null).withValues(values).withYieldAllowed(false).build();
			while (cursor.moveToNext())
			{
				long oldRow = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				Uri shareUri = ContentUris.withAppendedId(FilrDatabaseProvider.SHARE_URI, oldRow);
				context.getContentResolver().delete(shareUri, null, null);
			}
		}
		else
		{
			operation = ContentProviderOperation.newInsert(FilrDatabaseProvider.SHARE_URI).withValues(values).withYieldAllowed(false).build();
		}
		
		if (cursor != null)
		{
			cursor.close();
		}
		
		return operation;
	}
	
	/**
	 * saveFolder plus the download columns: a null downloadState leaves download_state unchanged
	 * and a parentDownload of -1 leaves parent_download unchanged, so one can be set without the
	 * other. Example: (DOWNLOADED, -1) writes download_state 1 and keeps the stored parent flag.
	 */
	public static Long saveFolderDownloadState(Context context, FilrItem entry, DownloadsColumns.DownloadState downloadState, int parentDownload)
	{
		long result = -1;
		ContentValues values = new ContentValues();
		synchronized (FilrDatabaseProvider.FOLDER_URI)
		{
			values.put("vibe_id", entry.getEntryId());
			values.put("entry_id_url", entry.getEntryUrl());
			values.put("folder_name", entry.getName());
			values.put("files_url", entry.getFilesUrl());
			values.put("folders_url", entry.getFoldersUrl());
			values.put("creator_id", entry.getCreatorId());
			if(entry.getCreatedDate() != null)
			{
				values.put("created_date", entry.getCreatedDate().getTime());
			}
			if(entry.getLastModified() != null)
			{
				values.put("last_modified", entry.getLastModified().getTime());
			}
			if(downloadState != null)
			{
				values.put("download_state", downloadState.ordinal());
			}
			if(parentDownload != -1)
			{
				values.put("parent_download", parentDownload); 
			}
			values.put("modifier_id", entry.getModifierId());
			values.put("account_id", FilrPreferences.getAccountId(context));
			values.put("search_url", entry.getSearchUrl());
			values.put("parent_folder_id", entry.getParentFolderId());
			values.put("creator_url", entry.getCreatorUrl());
			values.put("modifier_url", entry.getModifierUrl());
			values.put("mirrored", entry.isMirrored() ? 1 : 0);
			values.put("allow_sync", entry.isAllowSync() ? 1 : 0);
			values.put("shares_url", entry.getSharesUrl());
			values.put("title_url", entry.getNameUrl());
			values.put("parent_binder_url", entry.getParentFolderUrl());
			values.put("access_url", entry.getAccessUrl());
			values.put("children_url", entry.getChildrenUrl());
			values.put("change_url", entry.getChangeUrl());
			if (entry.getAccess() != null)
			{
				values.put("access_json", entry.getAccess().toJsonString());
			}
			
			if (!TextUtils.isEmpty(entry.getPath()))
			{
				values.put("path", entry.getPath());
			}
			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,
					"vibe_id = " + entry.getEntryId() + " AND parent_folder_id = " + entry.getParentFolderId() + " AND account_id = '"
							+ FilrPreferences.getAccountId(context) + "'", null, null);

			if (cursor != null && (cursor.moveToFirst()))
			{
				result = cursor.getLong(cursor.getColumnIndex("_id"));
				Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.FOLDER_URI, result);
				context.getContentResolver().update(entryUri, values, null, null);
				
				while (cursor.moveToNext())
				{
					result = cursor.getLong(cursor.getColumnIndex("_id"));
					entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.FOLDER_URI, result);
					context.getContentResolver().delete(entryUri, null, null);
				}
			}
			else
			{
				Uri entryUri = context.getContentResolver().insert(FilrDatabaseProvider.FOLDER_URI, values);
				if (entryUri != null)
				{
					result = ContentUris.parseId(entryUri);
				}
			}
			
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Keeps one downloads row per entry_id, with neither type nor account in the key, so switching
	 * between CACHE and DOWNLOAD rewrites the same row. dirty is reset to 0, and version and
	 * modification time come from the entry, whose last-modified date must be set. A null path or
	 * downloadState and a parentDownload of -1 leave those columns as stored. Returns the last _id
	 * read or the new row's id.
	 */
	public static Long saveDownload(Context context, FilrItem entry, File path, Date timestamp, DownloadsColumns.DownloadType type, DownloadsColumns.DownloadState downloadState, int parentDownload)
	{
		long result = -1;
		ContentValues values = new ContentValues();
		synchronized (FilrDatabaseProvider.DOWNLOAD_URI)
		{
			values.put("entry_id", entry.getEntryId());
			values.put("account_id", FilrPreferences.getAccountId(context));
			values.put("timestamp", timestamp.getTime());
			if (path != null)
			{
				values.put("fs_path", path.getAbsolutePath());
			}
			values.put("type", type.ordinal());
			values.put("dirty", 0);
			values.put("modified_time", entry.getLastModified().getTime());
			values.put("downloaded_version", entry.getVersion());
			if(downloadState != null)
			{
				values.put("download_state", downloadState.ordinal());
			}
			if(parentDownload != -1)
			{
				values.put("parent_download", parentDownload); 
			}
			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null,
					DownloadsColumns.qualify("entry_id") + " = " + entry.getEntryId(), null, null);

			if (cursor != null && (cursor.moveToFirst()))
			{
				result = cursor.getLong(cursor.getColumnIndex("_id"));
				Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.DOWNLOAD_URI, result);
				context.getContentResolver().update(entryUri, values, null, null);
				while (cursor.moveToNext())
				{
					result = cursor.getLong(cursor.getColumnIndex("_id"));
					entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.DOWNLOAD_URI, result);
					context.getContentResolver().delete(entryUri, null, null);
				}
			}
			else
			{
				Uri entryUri = context.getContentResolver().insert(FilrDatabaseProvider.DOWNLOAD_URI, values);
				if (entryUri != null)
				{
					result = ContentUris.parseId(entryUri);
				}
			}

			if (cursor != null)
			{
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * The time is cast to double to match the DOUBLE column; returns the number of rows updated, 0
	 * when rowId is not in the table.
	 */
	public static int touchDownloadTimestamp(Context context, long rowId)
	{
		Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.DOWNLOAD_URI, rowId);
		ContentValues values = new ContentValues();
		Date timestamp = new Date();
		values.put("timestamp", (double) timestamp.getTime());
		return context.getContentResolver().update(entryUri, values, null, null);
	}
	
	/**
	 * Upserts a comment found by its reply id under the file-specific comments URI. An existing
	 * row is rewritten only when its Lineage differs from the comment's entry url, so an unchanged
	 * comment costs no write; further rows with the same reply id are deleted. A new comment is
	 * inserted and its row id returned.
	 */
	public static Long saveComment(Context context, Comment comment)
	{
		long result = -1;
		ContentValues values = new ContentValues();
		synchronized (FilrDatabaseProvider.COMMENTS_URI)
		{
			values.put("fileid", comment.getId());
			values.put("comment_depth", comment.getPosition());
			values.put("creation_time", comment.getCreationDate().getTime());
			values.put("message_text", comment.getDescription());
			values.put("reply_url", comment.getRepliesHref());
			values.put("creator_id", comment.getPrincipalId());
			values.put("creator_url", comment.getPrincipalHref());
			values.put("comment_id", comment.getReplyId());
			values.put("Lineage", comment.getEntryUrl());
			values.put("top_id", comment.getTopEntryId());
			values.put("top_url", comment.getTopEntryHref());
			values.put("comments_account_id", FilrPreferences.getAccountId(context));
			Cursor cursor = context.getContentResolver().query(
					Uri.withAppendedPath(FilrDatabaseProvider.COMMENTS_URI, String.valueOf(comment.getId())), null,
					"comment_id = ?", new String[] { String.valueOf(comment.getReplyId()) }, null);

			if (cursor != null && cursor.moveToFirst())
			{
				String oldLineage = cursor.getString(cursor.getColumnIndex("Lineage"));
				if(!oldLineage.equals(comment.getEntryUrl()))
				{
					result = cursor.getLong(cursor.getColumnIndex("_id"));
					context.getContentResolver().update(FilrDatabaseProvider.COMMENTS_URI, values, "_id = ?", new String[] { String.valueOf(result) });
				}
				
				while (cursor.moveToNext())
				{
					result = cursor.getLong(cursor.getColumnIndex("_id"));
					context.getContentResolver().delete(FilrDatabaseProvider.COMMENTS_URI, "_id = ?", new String[] { String.valueOf(result) });
				}
			}
			else
			{
				Uri entryUri = context.getContentResolver().insert(FilrDatabaseProvider.COMMENTS_URI, values);
				if (entryUri != null)
				{
					result = ContentUris.parseId(entryUri);
				}
			}

			if (cursor != null)
			{
				cursor.close();
			}
		}
		return result;

	}
	
	/**
	 * Deletes the file's cached comments whose comment_id matches no reply id in comments, so an
	 * empty list deletes all of them. The deletes run as one batch while the comments lock is
	 * held.
	 */
	public static void deleteRemovedComments(Context context, ArrayList<Comment> comments, long fileId)
			throws OperationApplicationException, RemoteException
	{
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		synchronized (FilrDatabaseProvider.COMMENTS_URI)
		{
			Cursor cursor = context.getContentResolver().query(
					Uri.withAppendedPath(FilrDatabaseProvider.COMMENTS_URI, String.valueOf(fileId)), null, null, null,
					"Lineage ASC");

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					if (!containsComment(comments, cursor.getLong(cursor.getColumnIndex("comment_id"))))
					{
						long oldId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
						operations.add(ContentProviderOperation.newDelete(FilrDatabaseProvider.COMMENTS_URI)
								.withSelection("_id = ?", new String[] { String.valueOf(oldId) }).withYieldAllowed(false)
								.build());
					}
				}

				cursor.close();
			}
			context.getContentResolver().applyBatch("com.novell.filr.android.db.provider", operations);
		}
	}

	/**
	 * Linear search on reply id; comments of other files in the list also count as matches.
	 */
	private static boolean containsComment(ArrayList<Comment> comments, long commentId)
	{
		for (Comment comment : comments)
		{
			if (comment.getReplyId() == commentId)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Upserts one whatsnew row per entry_id and category. Only the first match is updated and
	 * extra rows are left in place. Created and last-modified dates are read without null checks,
	 * so the entry must carry both.
	 */
	public static Long saveWhatsNew(Context context, FilrItem entry)
	{
		long result = -1;
		ContentValues values = new ContentValues();
		synchronized (FilrDatabaseProvider.WHATSNEW_URI)
		{
			values.put("content_url", entry.getContentUrl());
			values.put("entry_id_url", entry.getEntryUrl());
			values.put("file_name", entry.getName());
			values.put("creator_id", entry.getCreatorId());
			values.put("entry_id", entry.getEntryId());
			values.put("created_date", entry.getCreatedDate().getTime());
			values.put("last_modified", entry.getLastModified().getTime());
			values.put("modifier_url", entry.getModifierUrl());
			values.put("modifier_id", entry.getModifierId());
			values.put("path", entry.getPath());
			values.put("size", entry.getSize());
			values.put("account_id", FilrPreferences.getAccountId(context));
			values.put("folder_info_id", entry.getParentFolderId());
			values.put("vibe_file_id", entry.getVibeFileId());
			values.put("creator_url", entry.getCreatorUrl());
			values.put("category", entry.getCategory());
			values.put("reply_count", entry.getReplyCount());

			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.WHATSNEW_URI, null,
					FilrDatabaseProvider.qualifyColumn("whatsnew", "entry_id") + " = ? AND category = ?",
					new String[] { String.valueOf(entry.getEntryId()), String.valueOf(entry.getCategory()) }, null);

			if (cursor != null && (cursor.moveToFirst()))
			{
				result = cursor.getLong(cursor.getColumnIndex("_id"));
				Uri entryUri = FilrDatabaseProvider.WHATSNEW_URI;
				context.getContentResolver().update(entryUri, values, "_id = " + result, null);
			}
			else
			{
				Uri entryUri = context.getContentResolver().insert(FilrDatabaseProvider.WHATSNEW_URI, values);
				if (entryUri != null)
				{
					result = ContentUris.parseId(entryUri);
				}
			}

			if (cursor != null)
			{
				cursor.close();
			}
		}
		return result;

	}

	/**
	 * Updates reply_count on the first matching row only; nothing is inserted when the item is not
	 * stored.
	 */
	public static void updateWhatsNewReplyCount(Context context, FilrItem entry)
	{
		ContentValues values = new ContentValues();
		synchronized (FilrDatabaseProvider.WHATSNEW_URI)
		{
			values.put("reply_count", entry.getReplyCount());

			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.WHATSNEW_URI, null,
					FilrDatabaseProvider.qualifyColumn("whatsnew", "entry_id") + " = ? AND category = ?",
					new String[] { String.valueOf(entry.getEntryId()), String.valueOf(entry.getCategory()) }, null);

			if (cursor != null && (cursor.moveToFirst()))
			{
				long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
				Uri entryUri = FilrDatabaseProvider.WHATSNEW_URI;
				context.getContentResolver().update(entryUri, values, "_id = " + rowId, null);
			}

			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Issues a single delete on the provider's wipe URI; which tables it clears is decided by the
	 * provider.
	 */
	public static void deleteAllData(Context context)
	{
		context.getContentResolver().delete(FilrDatabaseProvider.WIPE_URI, null, null);
	}

	/**
	 * Finds the parent folder row: by _id when the entry has a parent row id above 0, otherwise by
	 * its parent binder id matched against vibe_id, in the current account. Returns null when the
	 * parent is not cached or entry is null.
	 */
	public static FilrItem getParentEntry(Context context, FilrItem entry)
	{
		FilrItem result = null;

		if (entry != null)
		{
			Cursor cursor;
			if (entry.getParentFolderId() > 0)
			{
				cursor = context.getContentResolver().query(
						FilrDatabaseProvider.FOLDER_URI,
						null,
						"_id = " + entry.getParentFolderId() + " AND account_id = "
								+ FilrPreferences.getAccountId(context), null, null);
			}
			else
			{
				cursor = context.getContentResolver().query(
						FilrDatabaseProvider.FOLDER_URI,
						null,
						"vibe_id = " + entry.getParentBinderId() + " AND account_id = "
								+ FilrPreferences.getAccountId(context), null, null);
			}
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					result = new FilrItem(cursor);
				}
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Upserts a single share keyed by recipient identity through queryShareCursor rather than by
	 * url as newShareOperation does, so a share whose url changed still updates the same row. Only
	 * the first match is updated. Returns the row id, or -1 when the insert yields no uri.
	 */
	public static Long saveShare(Context context, Share share)
	{
		Long result = null;
		ContentValues values = new ContentValues();
		synchronized (FilrDatabaseProvider.SHARE_URI)
		{
			values.put("filr_id", share.getFilrId());
			values.put("entry_id", share.getEntryId());
			values.put("share_account_id", FilrPreferences.getAccountId(context));

			values.put("can_share", share.isCanShare() ? 1 : 0);
			values.put("can_share_external", share.isCanShareExternal() ? 1 : 0);
			values.put("can_share_public", share.isCanSharePublic() ? 1 : 0);
			values.put("can_share_public_link", share.isCanSharePublicLink() ? 1 : 0);
			values.put("modified_state", share.getModifiedState().ordinal());
			if(share.getExpirationDate() != null)
			{
				values.put("expiration_date", share.getExpirationDate().getTime());
				values.put("expire_type", share.getExpireType().ordinal());
			}
			else
			{
				values.putNull("expiration_date");
			}
			
			values.put("note", share.getNote());
			values.put("recipeint_type", share.getRecipientType().toString());

			values.put("role", share.getRole().toString());
			values.put("share_by_id", share.getShareById());
			if(share.getShareDate() != null)
			{
				values.put("share_date", share.getShareDate().getTime());
			}
			values.put("share_with_id", share.getShareWithId());
			values.put("share_by_url", share.getShareByUrl());
			values.put("share_with_url", share.getShareWithUrl());
			values.put("url", share.getUrl());
			if(share.getRecipientType() == PrincipalType.ExternalUser)
			{
				values.put("shared_with_email", share.getSharedWithEmail());
			}
			values.put("share_download_link_url", share.getDownloadLinkUrl());
			values.put("share_view_link_url", share.getViewLinkUrl());
			

			long rowId = -1;
			Cursor cursor = queryShareCursor(context, share);

			if (cursor != null && cursor.moveToFirst())
			{
				rowId = cursor.getLong(cursor.getColumnIndex("_id"));
				Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.SHARE_URI, rowId);
				context.getContentResolver().update(entryUri, values, null, null);
			}
			else
			{
				Uri entryUri = context.getContentResolver().insert(FilrDatabaseProvider.SHARE_URI, values);
				if (entryUri != null)
				{
					rowId = ContentUris.parseId(entryUri);
				}
			}
			if (cursor != null)
			{
				cursor.close();
			}
			result = rowId;
		}
		
		return result;
	}

	/**
	 * Upserts the account keyed by username and url and returns its _id, or -1. releaseJson is
	 * written only when non-null, so passing null keeps the stored value; the other fields are
	 * always overwritten, null password included.
	 */
	public static Long saveAccount(Context context, String username, String url, String rootJson, String selfJson,
			String password, String releaseJson)
	{
		long rowId = -1;
		ContentValues values = new ContentValues();
		synchronized (FilrDatabaseProvider.ACCOUNT_URI)
		{
			values.put("username", username);
			values.put("url", url);
			values.put("root_json", rootJson);
			values.put("self_json", selfJson);
			values.put("password", password);
			
			if (releaseJson != null)
			{
				values.put("release_json", releaseJson);
			}

			String[] accountArgs = new String[] { String.valueOf(username), String.valueOf(url) };
			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.ACCOUNT_URI,
					new String[] { "_id" },
					"username = ? AND url = ?", accountArgs, null);
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();

				rowId = cursor.getLong(cursor.getColumnIndex("_id"));
				Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.ACCOUNT_URI, rowId);
				// The update names the row both by id in the URI and by the username and url
				// selection.
				context.getContentResolver().update(entryUri, values, "username = ? AND url = ?", accountArgs);
			}
			else
			{
				Uri entryUri = context.getContentResolver().insert(FilrDatabaseProvider.ACCOUNT_URI, values);
				if (entryUri != null)
				{
					rowId = ContentUris.parseId(entryUri);
				}
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return rowId;
	}

	/**
	 * Updates every account row with this username and url and reports whether at least one
	 * changed; unlike saveAccount, a null releaseJson is written as is.
	 */
	public static boolean updateAccountReleaseJson(Context context, String username, String url, String releaseJson)
	{
		boolean success = false;
		synchronized (FilrDatabaseProvider.ACCOUNT_URI)
		{
			ContentValues values = new ContentValues();
			values.put("release_json", releaseJson);
			success = context.getContentResolver().update(FilrDatabaseProvider.ACCOUNT_URI, values, 
					"username = ? AND url = ?", new String[] { String.valueOf(username), String.valueOf(url) }) > 0;
		}
		
		return success;
	}
	
	/**
	 * Same as updateAccountReleaseJson for zonecfg_json, which the permission checks below parse.
	 */
	public static boolean updateZoneConfig(Context context, String username, String url, String zoneJson)
	{
		boolean success = false;
		synchronized (FilrDatabaseProvider.ACCOUNT_URI)
		{
			ContentValues values = new ContentValues();
			values.put("zonecfg_json", zoneJson);
			success = context.getContentResolver().update(FilrDatabaseProvider.ACCOUNT_URI, values, 
					"username = ? AND url = ?", new String[] { String.valueOf(username), String.valueOf(url) }) > 0;
		}
		
		return success;
	}

	/**
	 * Reads the zone config from the current session's account row. No session, no row, no stored
	 * config or a parse failure all answer false.
	 */
	public static boolean isFileDownloadAllowed(Context context)
	{
		boolean result = false;
		SiteInfo user = FilrAppState.getInstance().getConfig();
		if (user != null)
		{
			String username = user.getSiteName();
			String url = user.getHomeUrl();
			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.ACCOUNT_URI, null,
					"username = ? AND url = ?", new String[] { username, url }, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					String zoneJson = cursor.getString(cursor.getColumnIndex("zonecfg_json"));
					if (!TextUtils.isEmpty(zoneJson))
					{
						try
						{
							result = new ZoneConfig(zoneJson).isFileDownloadAllowed();
						}
						catch (Exception e)
						{
							Log.e(TAG, "Failed to parse the zone cfg.", e);
							result = false;
						}
					}
				}
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Same lookup as isFileDownloadAllowed, but the fallback is true: only a config that parses
	 * can forbid saving passwords, and a parse failure falls through to true.
	 */
	public static boolean isPasswordSaveAllowed(Context context)
	{
		SiteInfo user = FilrAppState.getInstance().getConfig();
		if (user != null)
		{
			String username = user.getSiteName();
			String url = user.getHomeUrl();
			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.ACCOUNT_URI, null,
					"username = ? AND url = ?", new String[] { username, url }, null);
			if (cursor != null && cursor.moveToFirst())
			{
				String zoneJson = cursor.getString(cursor.getColumnIndex("zonecfg_json"));
				cursor.close();
				if (!TextUtils.isEmpty(zoneJson))
				{
					try
					{
						return new ZoneConfig(zoneJson).isPasswordSaveAllowed();
					}
					catch (Exception e)
					{
						Log.e(TAG, "Failed to parse the zone cfg.", e);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Same lookup; no session, no row, no config or a parse failure all answer false.
	 */
	public static boolean isCutCopyAllowed(Context context)
	{
		SiteInfo user = FilrAppState.getInstance().getConfig();
		if (user != null)
		{
			String username = user.getSiteName();
			String url = user.getHomeUrl();
			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.ACCOUNT_URI, null,
					"username = ? AND url = ?", new String[] { username, url }, null);
			if (cursor != null && cursor.moveToFirst())
			{
				String zoneJson = cursor.getString(cursor.getColumnIndex("zonecfg_json"));
				cursor.close();
				if (!TextUtils.isEmpty(zoneJson))
				{
					try
					{
						return new ZoneConfig(zoneJson).isCutCopyAllowed();
					}
					catch (Exception e)
					{
						Log.e(TAG, "Failed to parse the zone cfg.", e);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Same lookup and fallbacks as isCutCopyAllowed, answering from isOpenInAllowed of the parsed
	 * config.
	 */
	public static boolean isOpenInAllowed(Context context)
	{
		SiteInfo user = FilrAppState.getInstance().getConfig();
		if (user != null)
		{
			String username = user.getSiteName();
			String url = user.getHomeUrl();
			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.ACCOUNT_URI, null,
					"username = ? AND url = ?", new String[] { username, url }, null);
			if (cursor != null && cursor.moveToFirst())
			{
				String zoneJson = cursor.getString(cursor.getColumnIndex("zonecfg_json"));
				cursor.close();
				if (!TextUtils.isEmpty(zoneJson))
				{
					try
					{
						return new ZoneConfig(zoneJson).isOpenInAllowed();
					}
					catch (Exception e)
					{
						Log.e(TAG, "Failed to parse the zone cfg.", e);
					}
				}
			}
		}
		return false;
	}

	/**
	 * The zone config stored in the account row of the current session, or null when there is no
	 * session, nothing is stored yet or the stored text does not parse.
	 */
	private static ZoneConfig findZoneConfig(Context context)
	{
		ZoneConfig result = null;
		SiteInfo user = FilrAppState.getInstance().getConfig();
		if (user != null)
		{
			// The session's site name and home url are used as the username and url of the account
			// row.
			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.ACCOUNT_URI, null,
					"username = ? AND url = ?", new String[] { user.getSiteName(), user.getHomeUrl() }, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					String zoneJson = cursor.getString(cursor.getColumnIndex("zonecfg_json"));
					if (!TextUtils.isEmpty(zoneJson))
					{
						try
						{
							result = new ZoneConfig(zoneJson);
						}
						catch (Exception e)
						{
							Log.e(TAG, "Failed to parse the zone cfg.", e);
						}
					}
				}
				cursor.close();
			}
		}
		return result;
	}

	/** Zone setting allow_commenting. */
	public static boolean isCommentsEnabled(Context context)
	{
		// A null config, as findZoneConfig returns for every failure, answers false here and in
		// the three checks below.
		ZoneConfig zoneConfig = findZoneConfig(context);
		return zoneConfig != null && zoneConfig.getAllowCommenting();
	}

	/** Zone setting web_access: the server's web view of a file (online preview). */
	public static boolean isScreenCaptureAllowed(Context context)
	{
		ZoneConfig zoneConfig = findZoneConfig(context);
		return zoneConfig != null && zoneConfig.getWebAccess();
	}

	/** Zone setting loolEnabled: editing a file online. */
	public static boolean isSecureEditingEnabled(Context context)
	{
		ZoneConfig zoneConfig = findZoneConfig(context);
		return zoneConfig != null && zoneConfig.getLoolEnabled();
	}

	/** Zone setting allow_sharing_with_ldap_groups: search is not limited to local groups. */
	public static boolean isGroupSearchUnrestricted(Context context)
	{
		ZoneConfig zoneConfig = findZoneConfig(context);
		return zoneConfig != null && zoneConfig.getAllowSharingWithLdapGroups();
	}
	
	/**
	 * Saves the folder row first so its _id exists, then points the collection at it; a failed
	 * save (-1) skips the mapping. Locked on the class like syncShares.
	 */
	public static synchronized void saveCollectionRootForEntry(Context context, FilrItem item, FileSection type)
	{
		long folderRowId = saveFolder(context, item);
		if(folderRowId > -1)
		{
			saveCollectionRoot(context, type, folderRowId);
		}
	}

	/**
	 * One mapping per collection type and account: an existing one is repointed to folderInfoId,
	 * otherwise one is inserted. Returns the mapping's own _id, or -1.
	 */
	public static Long saveCollectionRoot(Context context, FileSection collection, long folderInfoId)
	{
		long result = -1;
		ContentValues values = new ContentValues();
		synchronized (FilrDatabaseProvider.COLLECTION_ROOT_URI)
		{
			values.put("collection_type", collection.ordinal());
			values.put("account_id", FilrPreferences.getAccountId(context));
			values.put("folder_info_id", folderInfoId);
			
			Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.COLLECTION_ROOT_URI, null, 
						"collection_type = '" + collection.ordinal() + "' AND account_id = '"
						+ FilrPreferences.getAccountId(context) + "'", null, null);

			if (cursor != null && (cursor.moveToFirst()))
			{
				result = cursor.getLong(cursor.getColumnIndex("_id"));
				Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.COLLECTION_ROOT_URI, result);
				context.getContentResolver().update(entryUri, values, null, null);
			}
			else
			{
				Uri entryUri = context.getContentResolver().insert(FilrDatabaseProvider.COLLECTION_ROOT_URI, values);
				if (entryUri != null)
				{
					result = ContentUris.parseId(entryUri);
				}
			}

			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Stores the avatar bytes on the first contact found under the email path and returns its _id;
	 * never inserts, and returns -1 when no contact matches.
	 */
	public static Long saveContactAvatar(Context context, String email, byte[] avatar)
	{
		long result = -1;
		ContentValues values = new ContentValues();
		values.put("avatar", avatar);
		Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(FilrDatabaseProvider.CONTACTS_URI, email),
				null, null, null, null);

		if (cursor != null && (cursor.moveToFirst()))
		{
			result = cursor.getLong(cursor.getColumnIndex("_id"));
			Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.CONTACTS_URI, result);
			context.getContentResolver().update(entryUri, values, null, null);
		}

		if (cursor != null)
		{
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Upserts a contact with a lookup chosen by type: users and groups under their id path,
	 * external users by email, which is required and becomes the display name, and Public and
	 * PublicLink as one row per type with a localized display name. Any other type throws
	 * IllegalArgumentException. Extra matches are deleted. Returns the last _id read or the new
	 * row's id.
	 */
	public static Long saveContact(Context context, Contact contact)
	{
		long result = -1;
		Cursor cursor = null;
		synchronized (FilrDatabaseProvider.CONTACTS_URI)
		{
			ContentValues values = new ContentValues();
			values.put("contact_id", contact.getId());
			values.put("firstname", contact.getFirstName());
			values.put("lastname", contact.getLastName());
			values.put("display_name", contact.getDisplayName());
			values.put("email", contact.getEmail());
			values.put("avatar_url", contact.getAvatarUrl());
			values.put("avatar", contact.getAvatar());
			values.put("contacts_account_id", FilrPreferences.getAccountId(context));
			values.put("type", contact.getType().ordinal());
			values.put("contact_url", contact.getContactUrl());
			if(contact.getLastModified() != null)
			{
				values.put("last_modified", contact.getLastModified().getTime());
			}
			values.put("last_sync", System.currentTimeMillis());
			
			switch(contact.getType())
			{
				case User:
				case Group:
				{
					Uri contactsUri = Uri.withAppendedPath(FilrDatabaseProvider.CONTACTS_URI, String.valueOf(contact.getId()));
					if(contactsUri != null)
					{
						cursor = context.getContentResolver().query(contactsUri, 
							null, null, null, null);
					}
					break;
				}
				case ExternalUser:
				{
					if(TextUtils.isEmpty(contact.getEmail()))
					{
						throw new IllegalArgumentException("External user contact must have an email address specified");
					}
					values.put("display_name", contact.getEmail());
					cursor = context.getContentResolver().query(FilrDatabaseProvider.CONTACTS_URI, 
							null, "email = ?", new String[] { contact.getEmail() }, null);
					break;
				}
				case Public:
				{
					values.put("display_name", context.getResources().getString(R.string.public_users));
					cursor = context.getContentResolver().query(FilrDatabaseProvider.CONTACTS_URI,
							null, "type = ?", new String[] { String.valueOf(PrincipalType.Public.ordinal()) }, null);
					break;
				}
				case PublicLink:
				{
					values.put("display_name", context.getResources().getString(R.string.filr_link));
					cursor = context.getContentResolver().query(FilrDatabaseProvider.CONTACTS_URI,
							null, "type = ?", new String[] { String.valueOf(PrincipalType.PublicLink.ordinal()) }, null);
					break;
				}
				default:
				{
					throw new IllegalArgumentException("Invalid contact type");
				}
			}

			if (cursor != null && (cursor.moveToFirst()))
			{
				// Example: a stored last_modified of 1500.0 and a new value of 1500 are equal
				// after the cast, so the row only gets a new last_sync; a contact without a date
				// is always fully rewritten.
				if(contact.getLastModified() != null)
				{
					// unchanged since the last sync: only refresh the sync time
					long lastModified = (long) cursor.getDouble(cursor.getColumnIndex("last_modified"));
					long newLastModified = contact.getLastModified().getTime();
					if (lastModified == newLastModified)
					{
						values.clear();
						values.put("last_sync", System.currentTimeMillis());
					}
				}
				
				result = cursor.getLong(cursor.getColumnIndex("_id"));
				Uri entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.CONTACTS_URI, result);
				
				if (entryUri != null)
				{
					context.getContentResolver().update(entryUri, values, null, null);
				}

				while (cursor.moveToNext())
				{
					result = cursor.getLong(cursor.getColumnIndex("_id"));
					entryUri = ContentUris.withAppendedId(FilrDatabaseProvider.CONTACTS_URI, result);
					if (entryUri != null)
					{
						context.getContentResolver().delete(entryUri, null, null);
					}
				}

			}
			else
			{
				Uri entryUri = context.getContentResolver().insert(FilrDatabaseProvider.CONTACTS_URI, values);
				if (entryUri != null)
				{
					result = ContentUris.parseId(entryUri);
				}
			}

			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return result;
	}
	
	/**
	 * First external-user contact with this email, or null; users and groups with the same address
	 * are ignored.
	 */
	public static Contact findContactByEmail(Context context, String email)
	{
		Contact contact = null;
		
		Uri contactsUri = FilrDatabaseProvider.CONTACTS_URI;
		Cursor cursor = context.getContentResolver().query(contactsUri, null,
				"email = ? AND type = ?", new String [] { email, String.valueOf(PrincipalType.ExternalUser.ordinal()) }, null);
		
		if(cursor != null)
		{
			if(cursor.moveToNext())
			{
				contact = new Contact(cursor);
			}
			cursor.close();
		}
		
		return contact;
	}
	
	/**
	 * Writes new_shares on the account row whose _id is the account id from FilrPreferences;
	 * nothing changes when that row does not exist.
	 */
	public static void setNewSharesCount(Context context, int count)
	{
		ContentValues values = new ContentValues();
		values.put("new_shares", count);
		Uri uri = ContentUris.withAppendedId(FilrDatabaseProvider.ACCOUNT_URI, FilrPreferences.getAccountId(context));
		context.getContentResolver().update(uri, values, null, null);
	}
	
	/**
	 * Returns 0 when the account row is missing.
	 */
	public static int getNewSharesCount(Context context)
	{
		int shares = 0;
		Uri uri = ContentUris.withAppendedId(FilrDatabaseProvider.ACCOUNT_URI, FilrPreferences.getAccountId(context));
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				shares = cursor.getInt(cursor.getColumnIndex("new_shares"));
			}
			cursor.close();
		}
		
		return shares;
	}
	
	/**
	 * isParentDownload reads the existing row before saveDownload rewrites it, so a file whose
	 * DOWNLOAD row was already marked as part of a parent download stays marked, and any other
	 * file gets 0.
	 */
	public static void markDownloaded(Context context, FilrItem entry, File path)
	{
		boolean parent = FilrDatabaseHelper.isParentDownload(context, entry);
		FilrDatabaseHelper.saveDownload(context, entry, path, new Date(), DownloadsColumns.DownloadType.DOWNLOAD, DownloadsColumns.DownloadState.DOWNLOADED, parent ? 1 : 0);
		
	}

}
