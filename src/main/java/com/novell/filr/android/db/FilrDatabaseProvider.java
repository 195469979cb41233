/*
 * Serves the app's local SQLite cache of accounts, folders, files, recents, downloads, shares,
 * comments, contacts and what's-new entries through Android's content-provider interface. Each
 * entry point first maps its content URI to an integer code with the static UriMatcher. It then
 * picks a table or join, adds a filter on the current account id read from preferences, and runs
 * the statement on a handle from the database helper built in onCreate. Queries go through
 * SQLiteQueryBuilder with per-URI projection maps that rename clashing joined columns, and return
 * a null cursor while no site configuration is loaded or the user is signed out, except for the
 * account list. Writes end in notifyChangeForUri, which notifies the written URI and the joined
 * views built on that table, unless the URI is one of the no-notify forms.
 */
package com.novell.filr.android.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.novell.filr.android.FilrAppState;
import com.novell.filr.android.db.FilrDatabaseHelper.AddressBookColumns;
import com.novell.filr.android.db.FilrDatabaseHelper.CommentsColumns;
import com.novell.filr.android.db.FilrDatabaseHelper.DownloadsColumns;
import com.novell.filr.android.db.FilrDatabaseHelper.FileInfoColumns;
import com.novell.filr.android.db.FilrDatabaseHelper.FolderInfoColumns;
import com.novell.filr.android.db.FilrDatabaseHelper.RecentsColumns;
import com.novell.filr.android.db.FilrDatabaseHelper.ShareInfoColumns;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.PrincipalType;
import com.novell.filr.android.service.SiteInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The helper is created in onCreate, and query, insert, update and delete all ask it for a handle,
 * so they depend on onCreate having run; the static matcher and projection maps are built once for
 * the class and shared by every instance.
 */
public class FilrDatabaseProvider extends ContentProvider
{
    // authority
    private static final String AUTHORITY = "com.novell.filr.android.db.provider";

    /**
     * Base URIs handed to query, insert, update and delete; appending a numeric row id, as insert
     * does for the URI it returns, gives the single-row form, for example account/3, which the
     * matcher routes to the ACCOUNT code.
     */
    public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/account");
    /**
     * Folder list URI; writes through it notify the shared-with-me folder view as well, while a
     * single folder/<id> write notifies the file views instead.
     */
    public static final Uri FOLDER_URI = Uri.parse("content://" + AUTHORITY + "/folder");
    /**
     * File list URI; file/<id> reads one file joined with its download row, and writes through
     * either form refresh the file listing, both shared-file views and the downloads list.
     */
    public static final Uri FILE_URI = Uri.parse("content://" + AUTHORITY + "/file");
    /**
     * Raw recents rows without file details; recent/<id> reads or changes a single recents row.
     */
    public static final Uri RECENT_URI = Uri.parse("content://" + AUTHORITY + "/recent");
    /**
     * The recent/... collection forms read the recents-to-file_info join filtered by a
     * collection_type from getRecentsCollectionType; the matcher takes them by their literal
     * segment, so they never fall into recent/#, whose # accepts digits alone.
     */
    public static final Uri RECENT_MY_FILES_URI = Uri.parse("content://" + AUTHORITY + "/recent/my_files");
    public static final Uri RECENT_NET_FOLDERS_URI = Uri.parse("content://" + AUTHORITY + "/recent/net_folders");
    public static final Uri RECENT_SHARED_WITH_ME_URI = Uri.parse("content://" + AUTHORITY + "/recent/shared_with_me");
    public static final Uri RECENT_SHARED_BY_ME_URI = Uri.parse("content://" + AUTHORITY + "/recent/shared_by_me");
    public static final Uri RECENT_PUBLIC_URI = Uri.parse("content://" + AUTHORITY + "/recent/public");
    /**
     * Downloads list, joined with file details of the same account and grouped to one row per file
     * on query; download/<id> reads the downloads table alone.
     */
    public static final Uri DOWNLOAD_URI = Uri.parse("content://" + AUTHORITY + "/download");
    /**
     * The recents-to-file_info join across every collection type; recent_files/<id> narrows it to
     * one recents row of the current account.
     */
    public static final Uri RECENT_FILES_URI = Uri.parse("content://" + AUTHORITY + "/recent_files");
    /**
     * Read-only join of downloads, file details and comments; query is its only entry point, and
     * the other operations reject it.
     */
    public static final Uri DOWNLOAD_COMMENT_URI = Uri.parse("content://" + AUTHORITY + "/download_comment");
    /**
     * Collection roots of the current account; collection_root/<id> is read and deleted within the
     * current account, and insert takes the list form.
     */
    public static final Uri COLLECTION_ROOT_URI = Uri.parse("content://" + AUTHORITY + "/collection_root");
    /**
     * Share rows of the current account; share/<id> addresses one share row, still limited to the
     * current account on delete and update.
     */
    public static final Uri SHARE_URI = Uri.parse("content://" + AUTHORITY + "/share");
    /**
     * Shares whose share_by_id differs from the configured site id, each joined with the contact
     * that made the share.
     */
    public static final Uri SHARE_BY_CONTACT_URI = Uri.parse("content://" + AUTHORITY + "/share_by_contact");
    /**
     * Shares whose share_by_id equals the configured site id, each joined with its recipient
     * contact and grouped to one row per share.
     */
    public static final Uri SHARE_WITH_CONTACT_URI = Uri.parse("content://" + AUTHORITY + "/share_with_contact");
    /**
     * Read-only joins of downloads and file details with the contacts that created or modified
     * each file, and with the contacts that wrote its comments.
     */
    public static final Uri DOWNLOAD_CONTACT_URI = Uri.parse("content://" + AUTHORITY + "/download_contact");
    public static final Uri DOWNLOAD_CONTACT_COMMENT_URI = Uri.parse("content://" + AUTHORITY + "/download_contact_comment");
    /**
     * Read-only joined views of files and folders with their shares; they are notified from
     * notifyChangeForUri when the underlying file, folder, download or share tables change.
     */
    public static final Uri FOLDER_SHARED_WITH_ME_URI = Uri.parse("content://" + AUTHORITY + "/folder/shared_with_me");
    public static final Uri FILE_SHARED_WITH_ME_URI = Uri.parse("content://" + AUTHORITY + "/file/shared_with_me");
    public static final Uri FOLDER_SHARED_BY_ME_URI = Uri.parse("content://" + AUTHORITY + "/folder/shared_by_me");
    public static final Uri FILE_SHARED_BY_ME_URI = Uri.parse("content://" + AUTHORITY + "/file/shared_by_me");
    /**
     * Write to the same folder_info and file_info tables as FOLDER_URI and FILE_URI, but
     * notifyChangeForUri returns early for them, so writes through these URIs post no change
     * notification.
     */
    public static final Uri FOLDER_NO_NOTIFY_URI = Uri.parse("content://" + AUTHORITY + "/folder_no_notify");
    public static final Uri FILE_NO_NOTIFY_URI = Uri.parse("content://" + AUTHORITY + "/file_no_notify");
    /**
     * File rows of the current account joined with a matching download of the same account, so a
     * listing can show which files have local copies.
     */
    public static final Uri FILE_LISTING_URI = Uri.parse("content://" + AUTHORITY + "/file_listing");
    /**
     * Comments URI; comments/<n> is read as the comments whose fileid is n, each with its author's
     * contact columns.
     */
    public static final Uri COMMENTS_URI = Uri.parse("content://" + AUTHORITY + "/comments");
    /**
     * Address-book contacts of the current account, stored in the addressbook table.
     */
    public static final Uri CONTACTS_URI = Uri.parse("content://" + AUTHORITY + "/contacts");
    /**
     * What's-new rows of the current account joined with a matching download; whatsnew/<n> is
     * matched but only getType answers it.
     */
    public static final Uri WHATSNEW_URI = Uri.parse("content://" + AUTHORITY + "/whatsnew");
    /**
     * Only delete handles this URI: it rebuilds the database through the helper and reports zero
     * rows; query, insert, update and getType reject it.
     */
    public static final Uri WIPE_URI = Uri.parse("content://" + AUTHORITY + "/wipe");

    // the different types
    private static final int ACCOUNTS = 1;
    /**
     * Match codes returned by URI_MATCHER; the switches in this provider compare them and nothing
     * stores them, so they only need to be distinct from each other and from NO_MATCH (-1).
     */
    private static final int ACCOUNT = 2;
    private static final int FOLDERS = 3;
    private static final int FOLDER = 4;
    private static final int FILES = 5;
    private static final int FILE = 6;
    /**
     * Paired list and single-row codes follow one scheme: the list code covers the table, and the
     * next code adds a numeric id segment read back by getIdFromUri.
     */
    private static final int RECENTS = 7;
    private static final int RECENT = 8;
    private static final int DOWNLOADS = 9;
    private static final int DOWNLOAD = 10;
    private static final int RECENT_MY_FILES = 11;
    private static final int RECENT_NET_FOLDERS = 12;
    private static final int RECENT_SHARED_WITH_ME = 13;
    private static final int RECENT_FILES = 14;
    private static final int RECENT_FILE = 15;
    /**
     * Codes from here on mostly name read-only joins; of them only the no-notify and
     * collection-root list codes accept writes.
     */
    private static final int DOWNLOADS_COMMENTS = 16;
    private static final int COLLECTION_ROOTS = 17;
    private static final int COLLECTION_ROOT = 18;
    private static final int SHARES = 19;
    private static final int SHARE = 20;
    private static final int SHARE_BY_CONTACT = 21;
    private static final int SHARE_WITH_CONTACT = 22;
    private static final int DOWNLOAD_CONTACTS = 23;
    private static final int DOWNLOAD_CONTACT_COMMENT = 24;
    private static final int SHARED_FILES_WITH_ME = 25;
    private static final int SHARED_FOLDERS_WITH_ME = 26;
    /**
     * The no-notify codes share table and branch with FILES, FILE, FOLDERS and FOLDER in delete,
     * insert and update, and differ only in notifyChangeForUri.
     */
    private static final int FILES_NO_NOTIFY = 27;
    private static final int FILE_NO_NOTIFY = 28;
    private static final int FOLDERS_NO_NOTIFY = 29;
    private static final int FOLDER_NO_NOTIFY = 30;
    private static final int FILE_LISTING = 31;
    private static final int SHARED_FILES_BY_ME = 32;
    private static final int SHARED_FOLDERS_BY_ME = 33;
    private static final int COMMENTS = 34;
    private static final int COMMENT = 35;
    private static final int ADDRESSBOOKS = 36;
    private static final int ADDRESSBOOK = 37;
    /**
     * WHATSNEW_CATEGORY gets a MIME type in getType but no branch in query, insert, update or
     * delete.
     */
    private static final int WHATSNEW = 38;
    private static final int WHATSNEW_CATEGORY = 39;
    private static final int RECENT_SHARED_BY_ME = 40;
    private static final int RECENT_PUBLIC = 41;
    /**
     * WIPE appears in delete alone.
     */
    private static final int WIPE = 42;

    /**
     * Assigned in the static block below before any instance can use it; match() returns NO_MATCH
     * (-1) for a URI outside this table, and -1 matches no case in the switches.
     */
    private static UriMatcher URI_MATCHER = null;
    static
    {
        // NO_MATCH as the root code means a URI that fits no pattern yields -1 instead of any real
        // code.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        URI_MATCHER.addURI(AUTHORITY, "account", ACCOUNTS);
        // # accepts a segment of digits, so account/5 maps to ACCOUNT and getIdFromUri later reads
        // the 5 back from the path, while account/abc matches nothing.
        URI_MATCHER.addURI(AUTHORITY, "account/#", ACCOUNT);

        URI_MATCHER.addURI(AUTHORITY, "folder", FOLDERS);
        URI_MATCHER.addURI(AUTHORITY, "folder/#", FOLDER);

        URI_MATCHER.addURI(AUTHORITY, "file", FILES);
        URI_MATCHER.addURI(AUTHORITY, "file/#", FILE);

        URI_MATCHER.addURI(AUTHORITY, "recent", RECENTS);
        URI_MATCHER.addURI(AUTHORITY, "recent/#", RECENT);

        URI_MATCHER.addURI(AUTHORITY, "download", DOWNLOADS);
        URI_MATCHER.addURI(AUTHORITY, "download/#", DOWNLOAD);

        // These literal paths sit beside recent/#; since # accepts digits only, recent/public
        // reaches RECENT_PUBLIC and recent/12 reaches RECENT.
        URI_MATCHER.addURI(AUTHORITY, "recent/my_files", RECENT_MY_FILES);
        URI_MATCHER.addURI(AUTHORITY, "recent/net_folders", RECENT_NET_FOLDERS);
        URI_MATCHER.addURI(AUTHORITY, "recent/shared_with_me", RECENT_SHARED_WITH_ME);
        URI_MATCHER.addURI(AUTHORITY, "recent/shared_by_me", RECENT_SHARED_BY_ME);
        URI_MATCHER.addURI(AUTHORITY, "recent/public", RECENT_PUBLIC);
        // recent_files is its own first segment, so recent_files/3 never collides with the
        // recent/... forms.
        URI_MATCHER.addURI(AUTHORITY, "recent_files", RECENT_FILES);
        URI_MATCHER.addURI(AUTHORITY, "recent_files/#", RECENT_FILE);

        // No id form exists for this view; a download_comment/<n> URI matches nothing.
        URI_MATCHER.addURI(AUTHORITY, "download_comment", DOWNLOADS_COMMENTS);

        URI_MATCHER.addURI(AUTHORITY, "collection_root", COLLECTION_ROOTS);
        URI_MATCHER.addURI(AUTHORITY, "collection_root/#", COLLECTION_ROOT);

        URI_MATCHER.addURI(AUTHORITY, "share", SHARES);
        URI_MATCHER.addURI(AUTHORITY, "share/#", SHARE);
        URI_MATCHER.addURI(AUTHORITY, "share_by_contact", SHARE_BY_CONTACT);
        URI_MATCHER.addURI(AUTHORITY, "share_with_contact", SHARE_WITH_CONTACT);
        URI_MATCHER.addURI(AUTHORITY, "download_contact", DOWNLOAD_CONTACTS);
        URI_MATCHER.addURI(AUTHORITY, "download_contact_comment", DOWNLOAD_CONTACT_COMMENT);
        // Literal segments after file/ and folder/ coexist with file/# and folder/# for the same
        // reason as the recent/... forms.
        URI_MATCHER.addURI(AUTHORITY, "file/shared_with_me", SHARED_FILES_WITH_ME);
        URI_MATCHER.addURI(AUTHORITY, "folder/shared_with_me", SHARED_FOLDERS_WITH_ME);
        URI_MATCHER.addURI(AUTHORITY, "file/shared_by_me", SHARED_FILES_BY_ME);
        URI_MATCHER.addURI(AUTHORITY, "folder/shared_by_me", SHARED_FOLDERS_BY_ME);

        // Same shapes as file, file/#, folder and folder/#, so callers can switch to silent writes
        // by changing only the first segment.
        URI_MATCHER.addURI(AUTHORITY, "file_no_notify", FILES_NO_NOTIFY);
        URI_MATCHER.addURI(AUTHORITY, "file_no_notify/#", FILE_NO_NOTIFY);
        URI_MATCHER.addURI(AUTHORITY, "folder_no_notify", FOLDERS_NO_NOTIFY);
        URI_MATCHER.addURI(AUTHORITY, "folder_no_notify/#", FOLDER_NO_NOTIFY);

        URI_MATCHER.addURI(AUTHORITY, "file_listing", FILE_LISTING);

        // comments/# carries a file id for query, which compares the number with fileid rather
        // than with the comment row _id.
        URI_MATCHER.addURI(AUTHORITY, "comments", COMMENTS);
        URI_MATCHER.addURI(AUTHORITY, "comments/#", COMMENT);

        // contacts/# is compared with contact_id by query but with _id by delete and update.
        URI_MATCHER.addURI(AUTHORITY, "contacts", ADDRESSBOOKS);
        URI_MATCHER.addURI(AUTHORITY, "contacts/#", ADDRESSBOOK);

        URI_MATCHER.addURI(AUTHORITY, "whatsnew", WHATSNEW);
        URI_MATCHER.addURI(AUTHORITY, "whatsnew/#", WHATSNEW_CATEGORY);

        // Registered without an id form; delete accepts only this exact path for a wipe.
        URI_MATCHER.addURI(AUTHORITY, "wipe", WIPE);
    }

    // projection maps
    private static Map<String, String> ACCOUNT_PROJECTION = null;

    /**
     * Each map goes to SQLiteQueryBuilder.setProjectionMap: keys are the column names callers may
     * request, values are the SQL put in the SELECT, often a qualified column with an alias so
     * columns of the same name in joined tables stay apart in the cursor.
     */
    private static Map<String, String> FOLDER_PROJECTION = null;

    private static Map<String, String> FILE_PROJECTION = null;

    /**
     * Used for the FILE_LISTING join, adding the download's _id as downloads_id and its type to
     * the file columns.
     */
    private static Map<String, String> FILE_LISTING_PROJECTION = null;

    private static Map<String, String> RECENTS_PROJECTION = null;

    /**
     * Contains the one aggregate, max(version), which depends on the GROUP BY the DOWNLOADS query
     * sets.
     */
    private static Map<String, String> DOWNLOADS_PROJECTION = null;

    /**
     * Shared by the recent collection codes, RECENT_FILES and RECENT_FILE, all reading the same
     * recents and file_info join.
     */
    private static Map<String, String> RECENT_FILES_PROJECTION = null;

    private static Map<String, String> DOWNLOAD_COMMENTS_PROJECTION = null;

    private static Map<String, String> COLLECTION_ROOT_PROJECTION = null;

    /**
     * Plain share_info columns for SHARES and SHARE, which read the table alone.
     */
    private static Map<String, String> SHARE_PROJECTION = null;

    /**
     * Used by both SHARE_BY_CONTACT and SHARE_WITH_CONTACT, whose joins differ only in which
     * contact they attach.
     */
    private static Map<String, String> SHARE_BY_CONTACT_PROJECTION = null;

    private static Map<String, String> DOWNLOAD_CONTACT_PROJECTION = null;

    private static Map<String, String> DOWNLOAD_CONTACT_COMMENT_PROJECTION = null;

    /**
     * Shared by the files-with-me and files-by-me joins; it carries the share_date and share_count
     * aggregates over each entry_id group.
     */
    private static Map<String, String> SHARED_FILES_PROJECTION = null;

    /**
     * Shared by the folders-with-me and folders-by-me joins, with the same aggregates grouped by
     * the folder id.
     */
    private static Map<String, String> SHARED_FOLDERS_PROJECTION = null;

    private static Map<String, String> COMMENTS_PROJECTION = null;

    private static Map<String, String> ADDRESSBOOK_PROJECTION = null;

    /**
     * Reads the whatsnew table through the whatsnew-qualified names built by qualifyColumn.
     */
    private static Map<String, String> WHATSNEW_PROJECTION = null;

    static
    {
        // The maps are filled in a second static block after their fields are declared;
        // setProjectionMap only reads them, so each shared map keeps the content built here.
        ACCOUNT_PROJECTION = createAccountProjection();
        FOLDER_PROJECTION = createFolderProjection();
        FILE_PROJECTION = createFileProjection();
        FILE_LISTING_PROJECTION = createFileListingProjection();
        RECENTS_PROJECTION = createRecentsProjection();
        DOWNLOADS_PROJECTION = createDownloadsProjection();
        RECENT_FILES_PROJECTION = createRecentFilesProjection();
        DOWNLOAD_COMMENTS_PROJECTION = createDownloadCommentsProjection();
        COLLECTION_ROOT_PROJECTION = createCollectionRootProjection();
        SHARE_PROJECTION = createShareProjection();
        SHARE_BY_CONTACT_PROJECTION = createShareByContactProjection();
        DOWNLOAD_CONTACT_PROJECTION = createDownloadContactProjection();
        DOWNLOAD_CONTACT_COMMENT_PROJECTION = createDownloadContactCommentProjection();
        SHARED_FILES_PROJECTION = createSharedFilesProjection();
        SHARED_FOLDERS_PROJECTION = createSharedFoldersProjection();
        COMMENTS_PROJECTION = createCommentsProjection();
        ADDRESSBOOK_PROJECTION = createAddressBookProjection();
        WHATSNEW_PROJECTION = createWhatsNewProjection();
    }

    // database and helper members
    private SQLiteDatabase database;
    /**
     * With the database field above, which each entry point overwrites with a fresh handle from
     * this helper before use, this helper is the provider's only path to SQLite; it is null until
     * onCreate runs.
     */
    private FilrDatabaseHelper dbHelper;

    /**
     * Application context captured in onCreate; it supplies the content resolver for notifications
     * and cursor notification URIs and the context for the account id in update, while the other
     * methods read the account id through getContext().
     */
    private Context appContext;

    /**
     * Removes rows for the matched URI and returns the count from SQLiteDatabase.delete.
     * Single-row codes put _id=<id> before the caller's where and wrap it in parentheses, so
     * account/4 with where x=? becomes _id=4 AND (x=?). The downloads, collection-root, share,
     * comments, contacts and what's-new branches add the current account id, while the folder and
     * file list branches pass the caller's where as it is. Codes without a case, such as ACCOUNTS,
     * RECENTS or SHARES, throw IllegalArgumentException before any notification.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        int rowsDeleted = 0;

        // The handle is fetched before matching, so even a URI that ends in the default branch
        // opens the database first.
        database = dbHelper.getWritableDatabase();
        switch (URI_MATCHER.match(uri))
        {
            case ACCOUNT:
            {
                String id = getIdFromUri(uri);

                // The parentheses keep an OR in the caller's where from escaping the _id test:
                // _id=4 AND (a=1 OR b=2) stays limited to row 4.
                rowsDeleted = database.delete("account", "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case FOLDERS:
            case FOLDERS_NO_NOTIFY:
            {
                // A null or empty where is passed as "", which SQLiteDatabase.delete treats as no
                // WHERE clause, so every folder_info row is removed, whatever its account_id.
                rowsDeleted = database.delete("folder_info", TextUtils.isEmpty(where) ? "" : where, whereArgs);
                break;
            }
            case FOLDER:
            case FOLDER_NO_NOTIFY:
            {
                String id = getIdFromUri(uri);

                rowsDeleted = database.delete("folder_info", "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case FILES:
            case FILES_NO_NOTIFY:
            {
                // As for folders: an empty where here clears the whole file_info table.
                rowsDeleted = database.delete("file_info", TextUtils.isEmpty(where) ? "" : where, whereArgs);
                break;
            }
            case FILE:
            case FILE_NO_NOTIFY:
            {
                String id = getIdFromUri(uri);

                rowsDeleted = database.delete("file_info", "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case RECENT:
            {
                String id = getIdFromUri(uri);

                rowsDeleted = database.delete("recents", "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case DOWNLOADS:
            {
                // The downloads list is limited to the current account with the caller's where
                // added after it, so for account 2 and where dirty=1 the clause reads <qualified
                // account_id> = 2 AND (dirty=1).
                rowsDeleted =
                    database.delete("downloads", DownloadsColumns.qualify("account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()) + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case DOWNLOAD:
            {
                String id = getIdFromUri(uri);

                // Both the id and the account must match, so a row id belonging to another account
                // removes nothing and the count is 0.
                rowsDeleted =
                    database.delete("downloads", "_id=" + id + " AND "
                        + DownloadsColumns.qualify("account_id") + " = " + FilrPreferences.getAccountId(getContext())
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case COLLECTION_ROOTS:
            {
                // collection_root is a single table here, so its account_id needs no qualifying.
                rowsDeleted =
                    database.delete("collection_root", "account_id = "
                        + FilrPreferences.getAccountId(getContext()) + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case COLLECTION_ROOT:
            {
                String id = getIdFromUri(uri);

                rowsDeleted =
                    database.delete("collection_root", "_id=" + id + " AND "
                        + "account_id = " + FilrPreferences.getAccountId(getContext())
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case SHARE:
            {
                String id = getIdFromUri(uri);

                // share_info names its account column share_account_id, the same column
                // getAccountIdColumn returns for share codes in update.
                rowsDeleted =
                    database.delete("share_info", "_id=" + id + " AND "
                        + ShareInfoColumns.qualify("share_account_id") + " = " + FilrPreferences.getAccountId(getContext())
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case COMMENTS:
            {
                // The account id is written inside single quotes here, comparing
                // comments_account_id with a text literal, unlike the unquoted numbers in the
                // branches above.
                rowsDeleted =
                    database.delete("comments", "comments_account_id = '"
                        + FilrPreferences.getAccountId(getContext()) + "'" + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case ADDRESSBOOK:
            {
                String id = getIdFromUri(uri);

                // The id is compared with the row _id, while query on contacts/<n> compares it
                // with contact_id.
                rowsDeleted =
                    database.delete("addressbook", "_id=" + id + " AND "
                        + "contacts_account_id" + " = '" + FilrPreferences.getAccountId(getContext()) + "'"
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case WHATSNEW:
            {
                // Removes the current account's what's-new rows, narrowed further by the caller's
                // where when one is given.
                rowsDeleted =
                    database.delete("whatsnew", "account_id = '"
                        + FilrPreferences.getAccountId(getContext()) + "'" + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case WIPE:
            {
                // The count stays 0 however many rows existed; recreateDatabase receives the
                // writable handle just fetched, and notifyChangeForUri then notifies only the wipe
                // URI itself, which has no entry in its dependent-view switch.
                rowsDeleted = 0;
                dbHelper.recreateDatabase(database);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // Reached only after a branch completed, so an unknown URI or a SQLite error skips
        // notification; it still runs when zero rows were removed.
        notifyChangeForUri(uri);
        return rowsDeleted;
    }

    /**
     * Maps each match code to a vendor-specific cursor MIME string; every string here uses the
     * vnd.android.cursor.dir prefix, single-row codes such as ACCOUNT or FILE included. Codes
     * without a case, such as the no-notify forms, the shared-with and shared-by views,
     * FILE_LISTING, COLLECTION_ROOTS and WIPE, throw IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri)
    {
        String type = null;

        switch (URI_MATCHER.match(uri))
        {
            case ACCOUNTS:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.accounts";
                break;
            }
            case ACCOUNT:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.account";
                break;
            }
            case FOLDERS:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.folders";
                break;
            }
            case FOLDER:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.folder";
                break;
            }
            case FILES:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.files";
                break;
            }
            case FILE:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.file";
                break;
            }
            case RECENTS:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.recents";
                break;
            }
            case RECENT:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.recent";
                break;
            }
            case DOWNLOADS:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.downloads";
                break;
            }
            case DOWNLOAD:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.download";
                break;
            }
            case RECENT_MY_FILES:
            {
                // RECENT_MY_FILES reports the same string as RECENT_FILES; the other recent/...
                // collection codes have no case here and throw.
                type = "vnd.android.cursor.dir/vnd.novell.filr.recent_files";
                break;
            }
            case RECENT_FILES:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.recent_files";
                break;
            }
            case RECENT_FILE:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.recent_file";
                break;
            }
            case SHARES:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.share";
                break;
            }
            case SHARE:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.shares";
                break;
            }
            case COMMENTS:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.comments";
                break;
            }
            case COMMENT:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.comment";
                break;
            }
            case ADDRESSBOOKS:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.contacts";
                break;
            }
            case ADDRESSBOOK:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.contact";
                break;
            }
            case WHATSNEW:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.whatsnew";
                break;
            }
            case WHATSNEW_CATEGORY:
            {
                type = "vnd.android.cursor.dir/vnd.novell.filr.whatsnewcategory";
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // Never null on return, since every case assigns a string and the default throws.
        return type;
    }

    /**
     * Adds one row and returns its content URI: a base URI chosen per code plus the new row id.
     * FOLDERS_NO_NOTIFY and FILES_NO_NOTIFY write the same tables as FOLDERS and FILES and get the
     * same FOLDER_URI or FILE_URI base back, but notification uses the incoming URI, so those two
     * stay silent. Single-row and joined-view codes have no case and throw
     * IllegalArgumentException. No account id is added here; account columns come only from the
     * ContentValues.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        long rowId;
        String tableName = null;
        Uri returnUri = null;

        // determine the type of uri and set the base uri accordingly
        // and determine table name at the same time
        switch (URI_MATCHER.match(uri))
        {
            case ACCOUNTS:
            {
                returnUri = FilrDatabaseProvider.ACCOUNT_URI;
                tableName = "account";
                break;
            }
            case FOLDERS:
            case FOLDERS_NO_NOTIFY:
            {
                returnUri = FOLDER_URI;
                tableName = "folder_info";
                break;
            }
            case FILES:
            case FILES_NO_NOTIFY:
            {
                returnUri = FILE_URI;
                tableName = "file_info";
                break;
            }
            case RECENTS:
            {
                returnUri = RECENT_URI;
                tableName = "recents";
                break;
            }
            case DOWNLOADS:
            {
                returnUri = DOWNLOAD_URI;
                tableName = "downloads";
                break;
            }
            case COLLECTION_ROOTS:
            {
                returnUri = COLLECTION_ROOT_URI;
                tableName = "collection_root";
                break;
            }
            case SHARES:
            {
                returnUri = SHARE_URI;
                tableName = "share_info";
                break;
            }
            case COMMENTS:
            {
                returnUri = COMMENTS_URI;
                tableName = "comments";
                break;
            }
            case ADDRESSBOOKS:
            {
                returnUri = CONTACTS_URI;
                tableName = "addressbook";
                break;
            }
            case WHATSNEW:
            {
                returnUri = WHATSNEW_URI;
                tableName = "whatsnew";
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // database reference
        database = dbHelper.getWritableDatabase();

        // If no handle comes back, control falls through to the SQLException below.
        if (database != null)
        {
            // insert() reports a constraint or other SQLite error by returning -1 rather than
            // throwing, and with null as the null-column hack an empty ContentValues cannot be
            // stored, which also ends in -1.
            rowId = database.insert(tableName, null, values);
            // if actually inserted then post an update to the supplied URI so changes can be
            // updated
            if (rowId > 0)
            {
                // withAppendedId turns FILE_URI and row 17 into file/17, the single-row form that
                // query, update and delete accept.
                Uri recentUri = ContentUris.withAppendedId(returnUri, rowId);
                // The change is posted on the URI the caller passed, not on the returned one, so
                // observers of a list URI such as FOLDER_URI wake up, while a no-notify URI posts
                // nothing.
                notifyChangeForUri(uri);
                return recentUri;
            }
        }

        // if not inserted, throw an exception
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Runs before the other entry points; it captures the application context and builds the
     * helper without requesting a database handle, leaving that to the first query or write.
     * Returning true tells the platform the provider started.
     */
    @Override
    public boolean onCreate()
    {
        // Throwing here keeps a null out of appContext, which notifications, cursor registration
        // and update read later.
        if (getContext() == null)
        {
            throw new IllegalStateException("No context available");
        }

        // The application context lives as long as the process, so keeping it in a field does not
        // tie the provider to a shorter-lived component.
        appContext = getContext().getApplicationContext();

        dbHelper = new FilrDatabaseHelper(appContext);

        return true;
    }

    /**
     * Builds a SELECT with SQLiteQueryBuilder: the switch sets the table or join text, the
     * projection map and the builder's own where fragments, and may replace orderBy or set
     * groupBy; the builder then ANDs the caller's where after those fragments. The returned cursor
     * is registered for notifications on the requested URI. A null cursor comes back without error
     * when no site configuration is loaded or the signed-out flag is set, unless the code is
     * ACCOUNTS; in that state even an unknown URI returns null instead of throwing.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder)
    {
        // projection is the SELECT [columns] portion of the sql query
        // where is the WHERE [clause] portion, whereArgs are the contents for the "?" in the where
        // string

        Cursor theCursor = null;
        // sql query builder
        SQLiteQueryBuilder sqlQueryBuilder = new SQLiteQueryBuilder();
        // ordering
        String orderBy = null;
        // Stays null except in the DOWNLOADS, SHARE_WITH_CONTACT and four shared-view branches,
        // which set it so each file, folder or share yields one row.
        String groupBy = null;

        // sort order
        if (!TextUtils.isEmpty(sortOrder))
        {
            // A caller's sort order wins; the branches below that set a default replace orderBy
            // only when sortOrder is empty.
            orderBy = sortOrder;
        }

        // make sure we have a session so it's safe to try
        SiteInfo siteInfo = FilrAppState.getInstance().getConfig();

        // Matched before the configuration check, since ACCOUNTS is the one code allowed through
        // without a loaded site configuration.
        int uriType = URI_MATCHER.match(uri);

        // are we signing out?
        boolean signingOut = FilrPreferences.isSignedOut(getContext());

        // if config not available yet or signing out, return null cursor (accounts are always available)
        if ((siteInfo != null && !signingOut) || (uriType == ACCOUNTS))
        {
            // Every branch sets this; the default throws before a null could reach setTables after
            // the switch.
            String tableName = null;

            switch (uriType)
            {
                case ACCOUNTS:
                {
                    tableName = "account";
                    // With a map set, a null projection from the caller selects every expression
                    // in the map, and a requested name missing from the keys is normally rejected
                    // by the builder.
                    sqlQueryBuilder.setProjectionMap(ACCOUNT_PROJECTION);
                    break;
                }
                case ACCOUNT:
                {
                    tableName = "account";
                    sqlQueryBuilder.setProjectionMap(ACCOUNT_PROJECTION);
                    String id = getIdFromUri(uri);
                    // appendWhere adds raw text with no AND of its own; the builder wraps the
                    // collected text in parentheses and ANDs the caller's where after it, so
                    // account/3 with where username=? runs as (_id=3) AND (username=?).
                    sqlQueryBuilder.appendWhere("_id=" + id);
                    break;
                }
                case FOLDERS:
                {
                    tableName = "folder_info";
                    sqlQueryBuilder.setProjectionMap(FOLDER_PROJECTION);
                    // The account filter is literal text, so a caller cannot widen it through
                    // where or whereArgs, and it needs no placeholder, unlike update, which binds
                    // the account id as an argument.
                    sqlQueryBuilder.appendWhere("account_id = " + FilrPreferences.getAccountId(getContext()));
                    break;
                }
                case FOLDER:
                {
                    tableName = "folder_info";
                    sqlQueryBuilder.setProjectionMap(FOLDER_PROJECTION);
                    String id = getIdFromUri(uri);

                    // just get the folder based on id and ignore account id
                    sqlQueryBuilder.appendWhere("_id=" + id);
                    break;
                }
                case FILES:
                {
                    tableName = "file_info";
                    sqlQueryBuilder.setProjectionMap(FILE_PROJECTION);
                    // file_info is the only table in this branch, yet the qualified account_id is
                    // used, matching the qualified expressions FILE_PROJECTION uses for the joined
                    // FILE branch too.
                    sqlQueryBuilder.appendWhere(FileInfoColumns.qualify("account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    break;
                }
                case FILE:
                {
                    // The left outer join keeps the file row even when no download matches its
                    // entry_id; FILE_PROJECTION qualifies _id, account_id and entry_id, names that
                    // downloads also has, so they are not ambiguous here.
                    tableName =
                        "file_info left outer join downloads on "
                            + FileInfoColumns.qualify("entry_id") + " = "
                            + DownloadsColumns.qualify("entry_id");
                    sqlQueryBuilder.setProjectionMap(FILE_PROJECTION);
                    String id = getIdFromUri(uri);

                    // just get the file based on id and ignore account id
                    sqlQueryBuilder.appendWhere(FileInfoColumns.qualify("_id") + "=" + id);
                    break;
                }
                case RECENTS:
                {
                    tableName = "recents";
                    sqlQueryBuilder.setProjectionMap(RECENTS_PROJECTION);
                    sqlQueryBuilder.appendWhere("account_id = " + FilrPreferences.getAccountId(getContext()));
                    break;
                }
                case RECENT:
                {
                    tableName = "recents";
                    sqlQueryBuilder.setProjectionMap(RECENTS_PROJECTION);
                    String id = getIdFromUri(uri);

                    // just get the recent based on id and ignore the account id
                    sqlQueryBuilder.appendWhere("_id=" + id);
                    break;
                }
                case DOWNLOADS:
                {
                    // Downloads attach file details only from the same account, matching on
                    // entry_id and account_id together; a download without a file row keeps null
                    // file_info columns.
                    tableName =
                        "downloads left outer join file_info on "
                            + DownloadsColumns.qualify("entry_id") + " = "
                            + FileInfoColumns.qualify("entry_id") + " AND "
                            + FileInfoColumns.qualify("account_id") + " = "
                            + DownloadsColumns.qualify("account_id");
                    sqlQueryBuilder.setProjectionMap(DOWNLOADS_PROJECTION);
                    // Newest downloads come first unless the caller passes a sort order, for
                    // example file_name.
                    orderBy = TextUtils.isEmpty(sortOrder) ? "timestamp DESC" : sortOrder;
                    sqlQueryBuilder.appendWhere(DownloadsColumns.qualify("account_id") + " = " + FilrPreferences.getAccountId(getContext()));
                    // Grouping by file_info entry_id pairs with max(version) in
                    // DOWNLOADS_PROJECTION: several downloads rows for one file collapse to one
                    // row carrying the highest version, and downloads without file details share
                    // the single null group key.
                    groupBy = FileInfoColumns.qualify("entry_id");
                    break;
                }
                case DOWNLOAD:
                {
                    // One download is read from the downloads table alone, yet
                    // DOWNLOADS_PROJECTION also lists file_info expressions and max(version), so a
                    // caller of this form requests downloads columns only; a null projection would
                    // select names this single-table FROM cannot resolve.
                    tableName = "downloads";
                    sqlQueryBuilder.setProjectionMap(DOWNLOADS_PROJECTION);
                    String id = getIdFromUri(uri);

                    // just get the download based on id and ignore the account id
                    sqlQueryBuilder.appendWhere("_id = " + id);
                    break;
                }
                case COLLECTION_ROOTS:
                {
                    tableName = "collection_root";
                    sqlQueryBuilder.setProjectionMap(COLLECTION_ROOT_PROJECTION);
                    // Collection roots of the current account, in no particular order unless the
                    // caller sorts.
                    sqlQueryBuilder.appendWhere("account_id = " + FilrPreferences.getAccountId(getContext()));
                    break;
                }
                case COLLECTION_ROOT:
                {
                    tableName = "collection_root";
                    sqlQueryBuilder.setProjectionMap(COLLECTION_ROOT_PROJECTION);
                    String id = getIdFromUri(uri);

                    // get the collection root by id within the current account
                    sqlQueryBuilder.appendWhere("_id=" + id);
                    // This fragment starts with AND because appendWhere concatenates raw text: the
                    // two calls together read _id=<id> AND account_id = <account>.
                    sqlQueryBuilder.appendWhere(" AND account_id = " + FilrPreferences.getAccountId(getContext()));
                    break;
                }
                case RECENT_MY_FILES:
                case RECENT_NET_FOLDERS:
                case RECENT_SHARED_WITH_ME:
                case RECENT_FILES:
                case RECENT_SHARED_BY_ME:
                case RECENT_PUBLIC:
                {
                    // The comma form is an inner join whose condition is the file_info_id fragment
                    // below, so a recent whose file row is gone does not appear.
                    tableName = "recents, file_info";
                    sqlQueryBuilder.setProjectionMap(RECENT_FILES_PROJECTION);
                    // need to join recents with file_info
                    orderBy = TextUtils.isEmpty(sortOrder) ? "timestamp DESC" : sortOrder;
                    // The join condition: each recents row points at its file row through
                    // file_info_id.
                    sqlQueryBuilder.appendWhere(RecentsColumns.qualify("file_info_id") + " = "
                        + FileInfoColumns.qualify("_id"));

                    // RECENT_FILES spans every collection; the other five codes add a
                    // collection_type test, for example RECENT_PUBLIC compares it with the ordinal
                    // of FileSection.PUBLIC.
                    if (uriType != RECENT_FILES)
                    {
                        // get specific collection types
                        sqlQueryBuilder.appendWhere(" AND " + RecentsColumns.qualify("collection_type") + " = "
                            + getRecentsCollectionType(uriType));
                    }

                    // The account test uses the recents column, qualified because file_info also
                    // has an account_id.
                    sqlQueryBuilder.appendWhere(" AND " + RecentsColumns.qualify("account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    break;
                }
                case RECENT_FILE:
                {
                    // just a single cursor on the recent file
                    tableName = "recents, file_info";
                    sqlQueryBuilder.setProjectionMap(RECENT_FILES_PROJECTION);
                    String id = getIdFromUri(uri);
                    // Same join as the lists, narrowed to one recents _id of the current account;
                    // no default sort is set for this single row.
                    sqlQueryBuilder.appendWhere(RecentsColumns.qualify("_id") + " = " + id);
                    sqlQueryBuilder.appendWhere(" AND " + RecentsColumns.qualify("file_info_id") + " = "
                        + FileInfoColumns.qualify("_id"));
                    sqlQueryBuilder.appendWhere(" AND " + RecentsColumns.qualify("account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    break;
                }
                case DOWNLOADS_COMMENTS:
                {
                    // A three-way inner join: a download yields one row per comment on its file,
                    // and downloads whose file has no comments are left out.
                    tableName = "downloads, file_info, comments";
                    sqlQueryBuilder.setProjectionMap(DOWNLOAD_COMMENTS_PROJECTION);
                    // need to join downloads, file_info, and comments
                    orderBy = TextUtils.isEmpty(sortOrder) ? DownloadsColumns.qualify("timestamp DESC") : sortOrder;
                    // Downloads link to file details by entry_id, and comments link to the file by
                    // comparing their fileid with that same file_info entry_id.
                    sqlQueryBuilder.appendWhere(DownloadsColumns.qualify("entry_id") + " = "
                        + FileInfoColumns.qualify("entry_id"));
                    sqlQueryBuilder.appendWhere(" AND " + FileInfoColumns.qualify("entry_id") + " = "
                        + CommentsColumns.qualify("fileid"));
                    // Both the download and its file row must belong to the current account.
                    sqlQueryBuilder.appendWhere(" AND " + DownloadsColumns.qualify("account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    sqlQueryBuilder.appendWhere(" AND " + FileInfoColumns.qualify("account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    break;
                }
                case SHARES:
                {
                    // Plain share rows of the current account, with no contact columns.
                    tableName = "share_info";
                    sqlQueryBuilder.setProjectionMap(SHARE_PROJECTION);
                    sqlQueryBuilder.appendWhere("share_account_id = "
                        + FilrPreferences.getAccountId(getContext()));
                    break;
                }
                case SHARE:
                {
                    tableName = "share_info";
                    sqlQueryBuilder.setProjectionMap(SHARE_PROJECTION);
                    String id = getIdFromUri(uri);
                    // One share by id, still limited to the current account, so an id from another
                    // account yields an empty cursor.
                    sqlQueryBuilder.appendWhere("_id=" + id);
                    sqlQueryBuilder.appendWhere(" AND share_account_id = "
                        + FilrPreferences.getAccountId(getContext()));
                    break;
                }
                case DOWNLOAD_CONTACTS:
                {
                    // get a list of files and the contacts that are associated with the files
                    tableName = "downloads, file_info, addressbook";
                    // A contact joins when it created or last modified the file, so one download
                    // can yield two rows when creator and modifier differ, and a file whose
                    // creator and modifier are both absent from the address book drops out.
                    sqlQueryBuilder.setProjectionMap(DOWNLOAD_CONTACT_PROJECTION);
                    // need to join downloads, file_info, and addressbook
                    orderBy = TextUtils.isEmpty(sortOrder) ? DownloadsColumns.qualify("timestamp DESC") : sortOrder;
                    sqlQueryBuilder.appendWhere(DownloadsColumns.qualify("entry_id") + " = "
                        + FileInfoColumns.qualify("entry_id"));
                    // The parenthesis opened here is closed in the next fragment, keeping the OR
                    // inside the group so the account tests that follow apply to both
                    // alternatives.
                    sqlQueryBuilder.appendWhere(" AND (" + FileInfoColumns.qualify("creator_id") + " = "
                        + AddressBookColumns.qualify("contact_id"));
                    sqlQueryBuilder.appendWhere(" OR " + FileInfoColumns.qualify("modifier_id") + " = "
                        + AddressBookColumns.qualify("contact_id") + ")");
                    sqlQueryBuilder.appendWhere(" AND " + DownloadsColumns.qualify("account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    sqlQueryBuilder.appendWhere(" AND " + FileInfoColumns.qualify("account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    sqlQueryBuilder.appendWhere(" AND " + AddressBookColumns.qualify("contacts_account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    break;
                }
                case DOWNLOAD_CONTACT_COMMENT:
                {
                    // get a list of downloaded files with their comments and the commenting contacts
                    tableName = "downloads, file_info, addressbook, comments";
                    // Here the joined contact is the author of each comment, linked through the
                    // comment's creator_id; each of the four tables is filtered by the current
                    // account id.
                    sqlQueryBuilder.setProjectionMap(DOWNLOAD_CONTACT_COMMENT_PROJECTION);
                    // need to join downloads, file_info, addressbook and comments
                    orderBy = TextUtils.isEmpty(sortOrder) ? DownloadsColumns.qualify("timestamp DESC") : sortOrder;
                    sqlQueryBuilder.appendWhere(DownloadsColumns.qualify("entry_id") + " = "
                        + FileInfoColumns.qualify("entry_id"));
                    sqlQueryBuilder.appendWhere(" AND " + FileInfoColumns.qualify("entry_id") + " = "
                        + CommentsColumns.qualify("fileid"));
                    sqlQueryBuilder.appendWhere(" AND " + CommentsColumns.qualify("creator_id") + " = "
                        + AddressBookColumns.qualify("contact_id"));
                    sqlQueryBuilder.appendWhere(" AND " + DownloadsColumns.qualify("account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    sqlQueryBuilder.appendWhere(" AND " + FileInfoColumns.qualify("account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    sqlQueryBuilder.appendWhere(" AND " + AddressBookColumns.qualify("contacts_account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    sqlQueryBuilder.appendWhere(" AND " + CommentsColumns.qualify("comments_account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    break;
                }
                case SHARE_BY_CONTACT:
                {
                    // get the shares made by others together with the sharing contact
                    tableName =
                        "share_info left outer join addressbook on share_by_id = contact_id AND "
                            + ShareInfoColumns.qualify("share_account_id")
                            + " = "
                            + AddressBookColumns.qualify("contacts_account_id");
                    // The join attaches the contact whose contact_id equals share_by_id within the
                    // same account; as an outer join it keeps shares whose sharer is missing from
                    // the address book, with null contact columns.
                    sqlQueryBuilder.setProjectionMap(SHARE_BY_CONTACT_PROJECTION);
                    sqlQueryBuilder.appendWhere(ShareInfoColumns.qualify("share_account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    // siteInfo cannot be null here, since only ACCOUNTS passes the configuration
                    // check without it; shares whose share_by_id equals getSiteId() are excluded.
                    sqlQueryBuilder.appendWhere(" AND share_by_id != " + siteInfo.getSiteId());
                    break;
                }
                // The join picks the recipient contact by share kind: share_info holds the kind as
                // the PrincipalType constant's toString() text in recipeint_type, while
                // addressbook holds it as the ordinal in type. Public and PublicLink shares match
                // contacts of that type alone, ExternalUser shares also need shared_with_email =
                // email, and User and Group shares need share_with_id = contact_id. Reordering the
                // PrincipalType constants changes the ordinals and with them which stored contacts
                // match.
                case SHARE_WITH_CONTACT:
                {
                    // get the shares made by me together with the recipient contact
                    tableName =
                        "share_info left outer join addressbook on ( "
                            + "(recipeint_type = '"
                            + PrincipalType.Public.toString()
                            + "' AND "
                            + AddressBookColumns.qualify("type")
                            + " = "
                            + PrincipalType.Public.ordinal()
                            + ")"
                            + " OR (recipeint_type = '"
                            + PrincipalType.PublicLink.toString()
                            + "' AND "
                            + AddressBookColumns.qualify("type")
                            + " = "
                            + PrincipalType.PublicLink.ordinal()
                            + ")"
                            + " OR (recipeint_type = '"
                            + PrincipalType.ExternalUser.toString()
                            + "' AND "
                            + AddressBookColumns.qualify("type")
                            + " = "
                            + PrincipalType.ExternalUser.ordinal()
                            + " AND shared_with_email = email"
                            + ")"
                            + " OR (recipeint_type = '"
                            + PrincipalType.User.toString()
                            + "' AND "
                            + AddressBookColumns.qualify("type")
                            + " = "
                            + PrincipalType.User.ordinal()
                            + " AND share_with_id = contact_id"
                            + ")"
                            + " OR (recipeint_type = '"
                            + PrincipalType.Group.toString()
                            + "' AND "
                            + AddressBookColumns.qualify("type")
                            + " = "
                            + PrincipalType.Group.ordinal()
                            + " AND share_with_id = contact_id"
                            + ") ) AND "
                            + ShareInfoColumns.qualify("share_account_id")
                            + " = "
                            + AddressBookColumns.qualify("contacts_account_id");
                    // The same projection as SHARE_BY_CONTACT, but here the contact columns
                    // describe the recipient rather than the sharer.
                    sqlQueryBuilder.setProjectionMap(SHARE_BY_CONTACT_PROJECTION);
                    sqlQueryBuilder.appendWhere("share_account_id = " + FilrPreferences.getAccountId(getContext()));
                    // Keeps only shares whose share_by_id equals the configured site id, the
                    // opposite test from SHARE_BY_CONTACT.
                    sqlQueryBuilder.appendWhere(" AND share_by_id = " + siteInfo.getSiteId());
                    // groupby id so only one share for each share id
                    groupBy = ShareInfoColumns.qualify("_id");
                    break;
                }
                // Every file of the account is left-joined to its shares, to the sharing contact
                // and to a download of the same account, then grouped to one row per entry_id,
                // with share_date as the latest share and share_count from the aggregates in
                // SHARED_FILES_PROJECTION.
                case SHARED_FILES_WITH_ME:
                {
                    // get a list of files shared with me
                    tableName =
                        "file_info left outer join share_info on "
                            + FileInfoColumns.qualify("entry_id")
                            + " = "
                            + ShareInfoColumns.qualify("entry_id")
                            + " AND "
                            + FileInfoColumns.qualify("account_id")
                            + " = "
                            + ShareInfoColumns.qualify("share_account_id")
                            + " left outer join addressbook on share_by_id = contact_id AND "
                            + ShareInfoColumns.qualify("share_account_id")
                            + " = "
                            + AddressBookColumns.qualify("contacts_account_id")
                            + " left outer join downloads on "
                            + FileInfoColumns.qualify("entry_id")
                            + " = "
                            + DownloadsColumns.qualify("entry_id")
                            + " AND "
                            + FileInfoColumns.qualify("account_id")
                            + " = "
                            + DownloadsColumns.qualify("account_id");
                    sqlQueryBuilder.setProjectionMap(SHARED_FILES_PROJECTION);
                    sqlQueryBuilder.appendWhere(FileInfoColumns.qualify("account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    // A file with no share has a null share_by_id, and a comparison with null is
                    // not true, so this test also removes unshared files and leaves only files
                    // shared by other ids.
                    sqlQueryBuilder.appendWhere(" AND share_by_id != " + siteInfo.getSiteId());
                    // group by entry id so only one row for each file
                    groupBy = FileInfoColumns.qualify("entry_id");
                    break;
                }
                // Same shape as the files-with-me view, but the contact join looks up the
                // recipient by share kind as in SHARE_WITH_CONTACT, without the PublicLink
                // alternative, and the filter keeps shares made by the configured site id.
                case SHARED_FILES_BY_ME:
                {
                    // get a list of files shared by me
                    tableName =
                        "file_info left outer join share_info on "
                            + FileInfoColumns.qualify("entry_id")
                            + " = "
                            + ShareInfoColumns.qualify("entry_id")
                            + " AND "
                            + FileInfoColumns.qualify("account_id")
                            + " = "
                            + ShareInfoColumns.qualify("share_account_id")
                            + " left outer join addressbook on ( "
                            + "(recipeint_type = '"
                            + PrincipalType.Public.toString()
                            + "' AND "
                            + AddressBookColumns.qualify("type")
                            + " = "
                            + PrincipalType.Public.ordinal()
                            + ")"
                            + " OR (recipeint_type = '"
                            + PrincipalType.ExternalUser.toString()
                            + "' AND "
                            + AddressBookColumns.qualify("type")
                            + " = "
                            + PrincipalType.ExternalUser.ordinal()
                            + " AND shared_with_email = email"
                            + ")"
                            + " OR (recipeint_type = '"
                            + PrincipalType.User.toString()
                            + "' AND "
                            + AddressBookColumns.qualify("type")
                            + " = "
                            + PrincipalType.User.ordinal()
                            + " AND share_with_id = contact_id"
                            + ")"
                            + " OR (recipeint_type = '"
                            + PrincipalType.Group.toString()
                            + "' AND "
                            + AddressBookColumns.qualify("type")
                            + " = "
                            + PrincipalType.Group.ordinal()
                            + " AND share_with_id = contact_id"
                            + ") )"
                            + " AND "
                            + ShareInfoColumns.qualify("share_account_id")
                            + " = "
                            + AddressBookColumns.qualify("contacts_account_id")
                            + " left outer join downloads on "
                            + FileInfoColumns.qualify("entry_id")
                            + " = "
                            + DownloadsColumns.qualify("entry_id")
                            + " AND "
                            + FileInfoColumns.qualify("account_id")
                            + " = "
                            + DownloadsColumns.qualify("account_id");
                    sqlQueryBuilder.setProjectionMap(SHARED_FILES_PROJECTION);
                    sqlQueryBuilder.appendWhere(FileInfoColumns.qualify("account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    // As in the files-with-me view, this equality also drops files that have no
                    // share row at all.
                    sqlQueryBuilder.appendWhere(" AND share_by_id = " + siteInfo.getSiteId());
                    // group by entry id so only one row for each file
                    groupBy = FileInfoColumns.qualify("entry_id");
                    break;
                }
                // Folders join shares through vibe_id, compared with the share's entry_id; the
                // address-book join is an inner join here, so a shared folder whose sharer has no
                // contact row is left out.
                case SHARED_FOLDERS_WITH_ME:
                {
                    // get a list of folder shared with me
                    tableName =
                        "folder_info left outer join share_info on "
                            + FolderInfoColumns.qualify("vibe_id")
                            + "="
                            + ShareInfoColumns.qualify("entry_id")
                            + " AND "
                            + FolderInfoColumns.qualify("account_id")
                            + "="
                            + ShareInfoColumns.qualify("share_account_id")
                            + " join addressbook on share_by_id = contact_id AND "
                            + ShareInfoColumns.qualify("share_account_id")
                            + " = "
                            + AddressBookColumns.qualify("contacts_account_id");
                    sqlQueryBuilder.setProjectionMap(SHARED_FOLDERS_PROJECTION);
                    sqlQueryBuilder.appendWhere(FolderInfoColumns.qualify("account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    // The null share_by_id of unshared folders fails this test too, so only shared
                    // folders remain.
                    sqlQueryBuilder.appendWhere(" AND share_by_id != " + siteInfo.getSiteId());
                    // group by vibe id so only one row for each folder
                    groupBy = FolderInfoColumns.qualify("vibe_id");
                    break;
                }
                // Recipient lookup by share kind as for files shared by me; folders have no
                // downloads join, so SHARED_FOLDERS_PROJECTION has no download columns.
                case SHARED_FOLDERS_BY_ME:
                {
                    // get a list of folder shared by me
                    tableName =
                        "folder_info left outer join share_info on "
                            + FolderInfoColumns.qualify("vibe_id")
                            + "="
                            + ShareInfoColumns.qualify("entry_id")
                            + " AND "
                            + FolderInfoColumns.qualify("account_id")
                            + "="
                            + ShareInfoColumns.qualify("share_account_id")
                            + " left outer join addressbook on ( "
                            + "(recipeint_type = '"
                            + PrincipalType.Public.toString()
                            + "' AND "
                            + AddressBookColumns.qualify("type")
                            + " = "
                            + PrincipalType.Public.ordinal()
                            + ")"
                            + " OR (recipeint_type = '"
                            + PrincipalType.ExternalUser.toString()
                            + "' AND "
                            + AddressBookColumns.qualify("type")
                            + " = "
                            + PrincipalType.ExternalUser.ordinal()
                            + " AND shared_with_email = email"
                            + ")"
                            + " OR (recipeint_type = '"
                            + PrincipalType.User.toString()
                            + "' AND "
                            + AddressBookColumns.qualify("type")
                            + " = "
                            + PrincipalType.User.ordinal()
                            + " AND share_with_id = contact_id"
                            + ")"
                            + " OR (recipeint_type = '"
                            + PrincipalType.Group.toString()
                            + "' AND "
                            + AddressBookColumns.qualify("type")
                            + " = "
                            + PrincipalType.Group.ordinal()
                            + " AND share_with_id = contact_id"
                            + ") )"
                            + " AND "
                            + ShareInfoColumns.qualify("share_account_id")
                            + " = "
                            + AddressBookColumns.qualify("contacts_account_id");
                    sqlQueryBuilder.setProjectionMap(SHARED_FOLDERS_PROJECTION);
                    sqlQueryBuilder.appendWhere(FolderInfoColumns.qualify("account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    sqlQueryBuilder.appendWhere(" AND share_by_id = " + siteInfo.getSiteId());
                    // group by vibe id so only one row for each folder
                    groupBy = FolderInfoColumns.qualify("vibe_id");
                    break;
                }
                case FILE_LISTING:
                {
                    // The listing attaches a matching download of the same account, exposing its
                    // _id as downloads_id and its type, so a list can mark downloaded files; rows
                    // without a download carry nulls in those two columns.
                    tableName =
                        "file_info left outer join downloads on "
                            + FileInfoColumns.qualify("entry_id") + " = "
                            + DownloadsColumns.qualify("entry_id") + " AND "
                            + FileInfoColumns.qualify("account_id") + " = "
                            + DownloadsColumns.qualify("account_id");
                    sqlQueryBuilder.setProjectionMap(FILE_LISTING_PROJECTION);
                    sqlQueryBuilder.appendWhere(FileInfoColumns.qualify("account_id") + " = " + FilrPreferences.getAccountId(getContext()));
                    break;
                }
                case COMMENT:
                {
                    // The id from comments/<n> is compared with fileid, so comments/42 returns the
                    // comments whose fileid is 42, each with its author's contact columns when one
                    // is found.
                    tableName = "comments LEFT OUTER JOIN addressbook ON creator_id = contact_id";
                    sqlQueryBuilder.setProjectionMap(COMMENTS_PROJECTION);
                    String id = getIdFromUri(uri);
                    sqlQueryBuilder.appendWhere("fileid=" + id);
                    sqlQueryBuilder.appendWhere(" AND comments_account_id = "
                        + FilrPreferences.getAccountId(getContext()));
                    // Comparing the two account columns in the WHERE makes comments without a
                    // matching contact drop out, since the null left by the outer join fails the
                    // test; the contacts kept come from the comment's own account.
                    sqlQueryBuilder.appendWhere(" AND comments_account_id = contacts_account_id");
                    break;
                }
                case ADDRESSBOOKS:
                {
                    tableName = "addressbook";
                    sqlQueryBuilder.setProjectionMap(ADDRESSBOOK_PROJECTION);
                    sqlQueryBuilder.appendWhere(AddressBookColumns.qualify("contacts_account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    break;
                }
                case ADDRESSBOOK:
                {
                    tableName = "addressbook";
                    sqlQueryBuilder.setProjectionMap(ADDRESSBOOK_PROJECTION);
                    String id = getIdFromUri(uri);
                    // The number from contacts/<n> is compared with contact_id here, not with the
                    // _id column that delete and update use for the same URI form.
                    sqlQueryBuilder.appendWhere("contact_id=" + id);
                    sqlQueryBuilder.appendWhere(" AND " + AddressBookColumns.qualify("contacts_account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    break;
                }
                case WHATSNEW:
                {
                    // qualifyColumn builds names such as whatsnew.entry_id; the left join brings
                    // in a download of the same account so the projection can expose downloads_id
                    // and type.
                    tableName =
                        "whatsnew left outer join downloads on "
                            + qualifyColumn("whatsnew", "entry_id") + " = "
                            + DownloadsColumns.qualify("entry_id") + " AND "
                            + qualifyColumn("whatsnew", "account_id") + " = "
                            + DownloadsColumns.qualify("account_id");
                    sqlQueryBuilder.setProjectionMap(WHATSNEW_PROJECTION);
                    sqlQueryBuilder.appendWhere(qualifyColumn("whatsnew", "account_id") + " = "
                        + FilrPreferences.getAccountId(getContext()));
                    break;
                }
                default:
                    // Reached only while the configuration check passes; the same unknown URI
                    // returns null when signed out.
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

            // set the table in the builder
            sqlQueryBuilder.setTables(tableName);

            // database reference
            database = dbHelper.getReadableDatabase();

            // The field is overwritten here as in the write paths; getReadableDatabase can hand
            // back the same writable database they use.
            if (database != null)
            {
                // The builder assembles SELECT <mapped projection> FROM <tables> WHERE (<appended
                // fragments>) AND (<where>) GROUP BY <groupBy> ORDER BY <orderBy>, binding
                // whereArgs to the caller's placeholders; HAVING is always passed as null.
                theCursor = sqlQueryBuilder.query(database, projection, where, whereArgs, groupBy, null, orderBy);

                if (theCursor != null)
                {
                    // The cursor re-queries when a change is posted on this URI; writes to base
                    // tables reach the joined view URIs through the extra notifications sent by
                    // notifyChangeForUri.
                    theCursor.setNotificationUri(appContext.getContentResolver(), uri);
                }
            }
            else
            {
                // Thrown only when the helper returns no handle; the signed-out path returns
                // before reaching this branch.
                throw new SQLException("Couldn't get a database");
            }
        }

        // null here means the configuration check failed; otherwise it is the cursor from the
        // builder.
        return theCursor;
    }

    /**
     * Changes rows and returns the count from SQLiteDatabase.update. For every code other than
     * ACCOUNT and ACCOUNTS the caller's where is first narrowed to the current account with a
     * bound placeholder: where size > ? with args [100] and account 3 becomes (size > ?) AND
     * account_id=? with [100, 3], and single-row codes then put _id=<id> AND (...) in front. Codes
     * getAccountIdColumn does not know, an unmatched URI included, throw IllegalArgumentException
     * from it before the switch.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        int updatedItems = 0;
        // The handle is fetched and the code matched before any check, so a rejected URI still
        // opens the database.
        database = dbHelper.getWritableDatabase();
        int uriType = URI_MATCHER.match(uri);

        // Account rows carry no account-id column of their own, so these two codes skip the
        // scoping below.
        if ((uriType != ACCOUNT) && (uriType != ACCOUNTS))
        {
            // Turned into text below because whereArgs are bound as strings.
            long accountId = FilrPreferences.getAccountId(appContext);

            // The account placeholder becomes the last ? in the rebuilt where, which is why its
            // argument is appended after the caller's arguments below.
            String accountIdColumn = getAccountIdColumn(uriType) + "=?";
            String[] accountIdColumnWhereArgs;

            // With no caller arguments, the account id is the only bound value.
            if (whereArgs == null)
            {
                // if where args not set then set to account id
                accountIdColumnWhereArgs = new String[]
                { String.valueOf(accountId) };
            }
            else
            {
                // add account id to whereArgs and set where
                List<String> newWhereArgs = new ArrayList<String>();

                // Copying into a new list leaves the caller's array untouched while the account id
                // is appended at the end.
                Collections.addAll(newWhereArgs, whereArgs);

                newWhereArgs.add(String.valueOf(accountId));

                accountIdColumnWhereArgs = newWhereArgs.toArray(new String[newWhereArgs.size()]);
            }

            // A null or empty where becomes just the account test, so an unconstrained update
            // still changes only the current account's rows.
            if (TextUtils.isEmpty(where))
            {
                // if where is empty, set it to the account id portion
                where = accountIdColumn;
                whereArgs = accountIdColumnWhereArgs;
            }
            else
            {
                where = "(" + where + ")" + " AND " + accountIdColumn;
                // The caller's clause is wrapped in parentheses above so an OR inside it cannot
                // bypass the account test.
                whereArgs = accountIdColumnWhereArgs;
            }
        }

        switch (uriType)
        {
            case ACCOUNTS:
            {
                // Account updates skip the scoping, so where and whereArgs reach SQLite as sent;
                // an empty where updates every account row.
                updatedItems = database.update("account", values, where, whereArgs);
                break;
            }
            case ACCOUNT:
            {
                String id = getIdFromUri(uri);

                // For account/2 with where url=? the clause is _id=2 AND (url=?).
                updatedItems = database.update("account", values, "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case FOLDERS:
            case FOLDERS_NO_NOTIFY:
            {
                // where already ends with the account test here, for example (parent_folder_id=?)
                // AND account_id=?.
                updatedItems = database.update("folder_info", values, where, whereArgs);
                break;
            }
            case FOLDER:
            case FOLDER_NO_NOTIFY:
            {
                String id = getIdFromUri(uri);

                updatedItems = database.update("folder_info", values, "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case FILES:
            case FILES_NO_NOTIFY:
            {
                updatedItems = database.update("file_info", values, where, whereArgs);
                break;
            }
            case FILE:
            case FILE_NO_NOTIFY:
            {
                // update a single file
                String id = getIdFromUri(uri);

                // For file/7 with where size>? and account 3 the final clause is _id=7 AND
                // ((size>?) AND account_id=?), with 3 bound last.
                updatedItems = database.update("file_info", values, "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case RECENTS:
            {
                updatedItems = database.update("recents", values, where, whereArgs);
                break;
            }
            case RECENT:
            {
                String id = getIdFromUri(uri);

                updatedItems = database.update("recents", values, "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case DOWNLOADS:
            {
                // The bound account test matches the account_id column of downloads, the column
                // getAccountIdColumn gives for download codes.
                updatedItems = database.update("downloads", values, where, whereArgs);
                break;
            }
            case DOWNLOAD:
            {
                String id = getIdFromUri(uri);

                updatedItems = database.update("downloads", values, "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case COLLECTION_ROOT:
            {
                String id = getIdFromUri(uri);

                // Unlike delete and query, the collection-root account test here comes from the
                // bound placeholder rather than a literal.
                updatedItems = database.update("collection_root", values, "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case SHARES:
            {
                // The account test added above names share_account_id for share codes.
                updatedItems = database.update("share_info", values, where, whereArgs);
                break;
            }
            case SHARE:
            {
                String id = getIdFromUri(uri);

                updatedItems = database.update("share_info", values, "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case COMMENTS:
            {
                // The account test added above names comments_account_id for this code.
                updatedItems = database.update("comments", values, where, whereArgs);
                break;
            }
            case ADDRESSBOOKS:
            {
                updatedItems = database.update("addressbook", values, where, whereArgs);
                break;
            }
            case ADDRESSBOOK:
            {
                String id = getIdFromUri(uri);

                // Besides the bound contacts_account_id test from above, this branch adds the same
                // account as a quoted literal, and the row is chosen by _id, not by contact_id as
                // in query.
                updatedItems = database.update("addressbook", values, "_id=" + id + " AND "
                    + "contacts_account_id" + " = '" + FilrPreferences.getAccountId(getContext()) + "'"
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            }
            case WHATSNEW:
            {
                updatedItems = database.update("whatsnew", values, where, whereArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reached only after a branch ran; it is called even when zero rows changed.
        notifyChangeForUri(uri);
        return updatedItems;
    }

    /**
     * An identity map of account columns: keys and expressions are equal, so requested names pass
     * through unchanged, and a column not listed here is normally refused through the account
     * URIs.
     */
    private static Map<String, String> createAccountProjection()
    {
        Map<String, String> accountProjectionMap = new HashMap<String, String>();

        accountProjectionMap.put("_id", "_id");
        accountProjectionMap.put("username", "username");
        accountProjectionMap.put("password", "password");
        accountProjectionMap.put("url", "url");
        accountProjectionMap.put("root_json", "root_json");
        accountProjectionMap.put("self_json", "self_json");
        accountProjectionMap.put("certificate", "certificate");
        accountProjectionMap.put("sync_time", "sync_time");
        accountProjectionMap.put("new_shares", "new_shares");
        accountProjectionMap.put("release_json", "release_json");
        accountProjectionMap.put("zonecfg_json", "zonecfg_json");

        return accountProjectionMap;
    }

    /**
     * Identity entries only, since the FOLDERS and FOLDER queries read folder_info alone with no
     * join to disambiguate.
     */
    private static Map<String, String> createFolderProjection()
    {
        Map<String, String> folderProjectionMap = new HashMap<String, String>();

        folderProjectionMap.put("_id", "_id");
        folderProjectionMap.put("folder_name", "folder_name");
        folderProjectionMap.put("files_url", "files_url");
        folderProjectionMap.put("folders_url", "folders_url");
        folderProjectionMap.put("created_date", "created_date");
        folderProjectionMap.put("creator_id", "creator_id");
        folderProjectionMap.put("last_modified", "last_modified");
        folderProjectionMap.put("modifier_id", "modifier_id");

        folderProjectionMap.put("search_url", "search_url");

        folderProjectionMap.put("vibe_id", "vibe_id");
        folderProjectionMap.put("entry_id_url", "entry_id_url");
        folderProjectionMap.put("parent_folder_id", "parent_folder_id");
        folderProjectionMap.put("account_id", "account_id");
        folderProjectionMap.put("creator_url", "creator_url");
        folderProjectionMap.put("modifier_url", "modifier_url");

        folderProjectionMap.put("mirrored", "mirrored");
        folderProjectionMap.put("allow_sync", "allow_sync");

        folderProjectionMap.put("files_url_lm", "files_url_lm");
        folderProjectionMap.put("folders_url_lm", "folders_url_lm");

        folderProjectionMap.put("path", "path");

        folderProjectionMap.put("files_count", "files_count");
        folderProjectionMap.put("folders_count", "folders_count");

        folderProjectionMap.put("shares_url", "shares_url");

        folderProjectionMap.put("title_url", "title_url");
        folderProjectionMap.put("parent_binder_url", "parent_binder_url");

        folderProjectionMap.put("access_url", "access_url");
        folderProjectionMap.put("access_json", "access_json");

        folderProjectionMap.put("children_url", "children_url");

        folderProjectionMap.put("download_state", "download_state");
        folderProjectionMap.put("parent_download", "parent_download");
        folderProjectionMap.put("change_url", "change_url");

        return folderProjectionMap;
    }

    /**
     * Used for file_info alone by FILES and for the file and downloads join by FILE; the qualified
     * _id, account_id and entry_id keep their bare names as aliases, so a cursor reads _id either
     * way.
     */
    private static Map<String, String> createFileProjection()
    {
        Map<String, String> fileProjectionMap = new HashMap<String, String>();

        fileProjectionMap.put("_id", FileInfoColumns.qualify("_id") + " as _id");
        fileProjectionMap.put("account_id", FileInfoColumns.qualify("account_id") + " as account_id");

        fileProjectionMap.put("file_name", "file_name");
        fileProjectionMap.put("content_url", "content_url");

        fileProjectionMap.put("created_date", "created_date");

        fileProjectionMap.put("creator_id", "creator_id");

        fileProjectionMap.put("entry_id", FileInfoColumns.qualify("entry_id") + " as entry_id");
        fileProjectionMap.put("entry_id_url", "entry_id_url");
        fileProjectionMap.put("folder_id_path", "folder_id_path");

        fileProjectionMap.put("last_modified", "last_modified");

        fileProjectionMap.put("modifier_url", "modifier_url");

        fileProjectionMap.put("modifier_id", "modifier_id");

        fileProjectionMap.put("path", "path");

        fileProjectionMap.put("size", "size");

        fileProjectionMap.put("folder_info_id", "folder_info_id");
        fileProjectionMap.put("vibe_file_id", "vibe_file_id");

        // Unlike the entries around it, the key itself is the qualified name, so a caller requests
        // the qualified form to receive this column, which the alias still labels creator_url.
        fileProjectionMap.put(FileInfoColumns.qualify("creator_url"), FileInfoColumns.qualify("creator_url") + " as creator_url");

        fileProjectionMap.put("md5", "md5");

        fileProjectionMap.put("version", "version");

        fileProjectionMap.put("ancestry_url", "ancestry_url");
        fileProjectionMap.put("folder_entry_id", "folder_entry_id");

        fileProjectionMap.put("shares_url", "shares_url");

        fileProjectionMap.put("name_url", "name_url");
        fileProjectionMap.put("parent_folder_url", "parent_folder_url");

        fileProjectionMap.put("access_url", "access_url");
        fileProjectionMap.put("access_json", "access_json");

        fileProjectionMap.put("metadata_url", "metadata_url");

        return fileProjectionMap;
    }

    /**
     * Used by the FILE_LISTING join alone; the keys for _id, entry_id and creator_url are the
     * qualified names, while the download's columns come out as downloads_id and type.
     */
    private static Map<String, String> createFileListingProjection()
    {
        Map<String, String> fileListingProjectionMap = new HashMap<String, String>();

        fileListingProjectionMap.put(FileInfoColumns.qualify("_id"), FileInfoColumns.qualify("_id") + " as _id");
        fileListingProjectionMap.put("file_name", "file_name");
        fileListingProjectionMap.put("content_url", "content_url");

        fileListingProjectionMap.put("created_date", "created_date");

        fileListingProjectionMap.put("creator_id", "creator_id");

        fileListingProjectionMap.put(FileInfoColumns.qualify("entry_id"), FileInfoColumns.qualify("entry_id") + " as entry_id");
        fileListingProjectionMap.put("entry_id_url", "entry_id_url");
        fileListingProjectionMap.put("folder_id_path", "folder_id_path");

        fileListingProjectionMap.put("last_modified", "last_modified");

        fileListingProjectionMap.put("modifier_url", "modifier_url");

        fileListingProjectionMap.put("modifier_id", "modifier_id");

        fileListingProjectionMap.put("path", "path");

        fileListingProjectionMap.put("size", "size");

        fileListingProjectionMap.put("folder_info_id", "folder_info_id");
        fileListingProjectionMap.put("vibe_file_id", "vibe_file_id");

        fileListingProjectionMap.put(FileInfoColumns.qualify("creator_url"),
            FileInfoColumns.qualify("creator_url") + " as creator_url");

        fileListingProjectionMap.put("md5", "md5");

        fileListingProjectionMap.put("version", "version");

        fileListingProjectionMap.put("ancestry_url", "ancestry_url");
        fileListingProjectionMap.put("folder_entry_id", "folder_entry_id");

        fileListingProjectionMap.put("shares_url", "shares_url");

        fileListingProjectionMap.put("name_url", "name_url");
        fileListingProjectionMap.put("parent_folder_url", "parent_folder_url");

        fileListingProjectionMap.put("access_url", "access_url");
        fileListingProjectionMap.put("access_json", "access_json");

        fileListingProjectionMap.put("metadata_url", "metadata_url");

        // The downloads_id alias keeps the download's _id apart from the file's _id in the cursor;
        // it is null for a file with no download.
        fileListingProjectionMap.put(DownloadsColumns.qualify("_id"), DownloadsColumns.qualify("_id") + " as downloads_id");

        fileListingProjectionMap.put(DownloadsColumns.qualify("type"), DownloadsColumns.qualify("type") + " as type");
        return fileListingProjectionMap;
    }

    /**
     * Identity map for the single-table collection_root queries.
     */
    private static Map<String, String> createCollectionRootProjection()
    {
        Map<String, String> collectionRootProjectionMap = new HashMap<String, String>();

        collectionRootProjectionMap.put("_id", "_id");
        collectionRootProjectionMap.put("folder_info_id", "folder_info_id");
        collectionRootProjectionMap.put("collection_type", "collection_type");
        collectionRootProjectionMap.put("account_id", "account_id");

        return collectionRootProjectionMap;
    }

    /**
     * Identity map for the single-table RECENTS and RECENT queries; joined recent views use
     * RECENT_FILES_PROJECTION instead.
     */
    private static Map<String, String> createRecentsProjection()
    {
        Map<String, String> recentsProjectionMap = new HashMap<String, String>();

        recentsProjectionMap.put("_id", "_id");
        recentsProjectionMap.put("file_info_id", "file_info_id");
        recentsProjectionMap.put("timestamp", "timestamp");
        recentsProjectionMap.put("account_id", "account_id");
        recentsProjectionMap.put("collection_type", "collection_type");

        return recentsProjectionMap;
    }

    /**
     * Built for the downloads and file_info join of DOWNLOADS: download columns keep their own
     * names, and clashing file_info ones get a file_info_ prefix (file_info__id,
     * file_info_account_id, file_info_entry_id), so _id, entry_id and account_id in the cursor are
     * the download's.
     */
    private static Map<String, String> createDownloadsProjection()
    {
        Map<String, String> downloadsProjectionMap = new HashMap<String, String>();

        downloadsProjectionMap.put(DownloadsColumns.qualify("_id"), DownloadsColumns.qualify("_id") + " as _id");
        downloadsProjectionMap.put(DownloadsColumns.qualify("entry_id"), DownloadsColumns.qualify("entry_id") + " as entry_id");
        downloadsProjectionMap.put(DownloadsColumns.qualify("timestamp"), DownloadsColumns.qualify("timestamp") + " as timestamp");
        downloadsProjectionMap.put(DownloadsColumns.qualify("account_id"), DownloadsColumns.qualify("account_id") + " as account_id");
        downloadsProjectionMap.put(DownloadsColumns.qualify("fs_path"), DownloadsColumns.qualify("fs_path") + " as fs_path");
        downloadsProjectionMap.put(DownloadsColumns.qualify("dirty"), DownloadsColumns.qualify("dirty") + " as dirty");
        downloadsProjectionMap.put(DownloadsColumns.qualify("type"), DownloadsColumns.qualify("type") + " as type");
        downloadsProjectionMap.put(DownloadsColumns.qualify("modified_time"), DownloadsColumns.qualify("modified_time") + " as modified_time");
        downloadsProjectionMap.put(DownloadsColumns.qualify("downloaded_version"), DownloadsColumns.qualify("downloaded_version") + " as downloaded_version");
        downloadsProjectionMap.put(DownloadsColumns.qualify("parent_download"), DownloadsColumns.qualify("parent_download") + " as parent_download");
        downloadsProjectionMap.put(DownloadsColumns.qualify("download_state"), DownloadsColumns.qualify("download_state") + " as download_state");
        
        // The file's own _id and account_id stay readable under the prefixed aliases even when the
        // download's columns use the bare names.
        downloadsProjectionMap.put(FileInfoColumns.qualify("_id"), FileInfoColumns.qualify("_id") + " as file_info__id");
        downloadsProjectionMap.put(FileInfoColumns.qualify("account_id"), FileInfoColumns.qualify("account_id") + " as file_info_account_id");
        downloadsProjectionMap.put(FileInfoColumns.qualify("file_name"), FileInfoColumns.qualify("file_name") + " as file_name");
        downloadsProjectionMap.put(FileInfoColumns.qualify("content_url"), FileInfoColumns.qualify("content_url") + " as content_url");
        downloadsProjectionMap.put(FileInfoColumns.qualify("created_date"), FileInfoColumns.qualify("created_date") + " as created_date");
        downloadsProjectionMap.put(FileInfoColumns.qualify("creator_id"), FileInfoColumns.qualify("creator_id") + " as creator_id");
        downloadsProjectionMap.put(FileInfoColumns.qualify("entry_id"), FileInfoColumns.qualify("entry_id") + " as file_info_entry_id");
        downloadsProjectionMap.put(FileInfoColumns.qualify("entry_id_url"), FileInfoColumns.qualify("entry_id_url") + " as entry_id_url");
        downloadsProjectionMap.put(FileInfoColumns.qualify("last_modified"), FileInfoColumns.qualify("last_modified") + " as last_modified");
        downloadsProjectionMap.put(FileInfoColumns.qualify("modifier_url"), FileInfoColumns.qualify("modifier_url") + " as modifier_url");
        downloadsProjectionMap.put(FileInfoColumns.qualify("modifier_id"), FileInfoColumns.qualify("modifier_id") + " as modifier_id");
        downloadsProjectionMap.put(FileInfoColumns.qualify("path"), FileInfoColumns.qualify("path") + " as path");
        downloadsProjectionMap.put(FileInfoColumns.qualify("size"), FileInfoColumns.qualify("size") + " as size");
        downloadsProjectionMap.put(FileInfoColumns.qualify("folder_info_id"), FileInfoColumns.qualify("folder_info_id") + " as folder_info_id");
        downloadsProjectionMap.put(FileInfoColumns.qualify("vibe_file_id"), FileInfoColumns.qualify("vibe_file_id") + " as vibe_file_id");
        downloadsProjectionMap.put(FileInfoColumns.qualify("creator_url"), FileInfoColumns.qualify("creator_url") + " as creator_url");

        // Bare names such as md5 and shares_url are written unqualified and resolve to whichever
        // joined table holds them.
        downloadsProjectionMap.put("md5", "md5");

        downloadsProjectionMap.put("shares_url", "shares_url");

        downloadsProjectionMap.put("name_url", "name_url");
        downloadsProjectionMap.put("parent_folder_url", "parent_folder_url");

        downloadsProjectionMap.put("access_url", "access_url");
        downloadsProjectionMap.put("access_json", "access_json");

        downloadsProjectionMap.put("metadata_url", "metadata_url");
        // The one aggregate in the map: with the GROUP BY on file_info entry_id, max() reports the
        // highest version in each group, while SQLite takes the other, non-aggregated columns from
        // a row of that group.
        downloadsProjectionMap.put("version", "max(" + FileInfoColumns.qualify("version") + ") as version");
        downloadsProjectionMap.put("ancestry_url", "ancestry_url");
        downloadsProjectionMap.put("folder_entry_id", "folder_entry_id");
        
        return downloadsProjectionMap;
    }

    /**
     * Follows the downloads naming for the downloads, file_info and comments join, with comment
     * columns renamed only where they would clash: comments__id and comments_creator_id.
     */
    private static Map<String, String> createDownloadCommentsProjection()
    {
        Map<String, String> downloadsCommentsProjectionMap = new HashMap<String, String>();

        downloadsCommentsProjectionMap.put(DownloadsColumns.qualify("_id"), DownloadsColumns.qualify("_id") + " as _id");
        downloadsCommentsProjectionMap.put(DownloadsColumns.qualify("entry_id"), DownloadsColumns.qualify("entry_id") + " as entry_id");
        downloadsCommentsProjectionMap.put(DownloadsColumns.qualify("timestamp"), DownloadsColumns.qualify("timestamp") + " as timestamp");
        downloadsCommentsProjectionMap.put(DownloadsColumns.qualify("account_id"), DownloadsColumns.qualify("account_id") + " as account_id");
        downloadsCommentsProjectionMap.put(DownloadsColumns.qualify("fs_path"), DownloadsColumns.qualify("fs_path") + " as fs_path");
        downloadsCommentsProjectionMap.put(DownloadsColumns.qualify("downloaded_version"), DownloadsColumns.qualify("downloaded_version") + " as downloaded_version");

        downloadsCommentsProjectionMap.put(CommentsColumns.qualify("_id"), CommentsColumns.qualify("_id") + " as comments__id");
        downloadsCommentsProjectionMap.put(CommentsColumns.qualify("comment_depth"), CommentsColumns.qualify("comment_depth") + " as comment_depth");
        downloadsCommentsProjectionMap.put(CommentsColumns.qualify("comment_id"), CommentsColumns.qualify("comment_id") + " as comment_id");
        downloadsCommentsProjectionMap.put(CommentsColumns.qualify("creation_time"), CommentsColumns.qualify("creation_time") + " as creation_time");
        downloadsCommentsProjectionMap.put(CommentsColumns.qualify("creator_id"), CommentsColumns.qualify("creator_id") + " as comments_creator_id");
        // The comment's creator_url and, further down, the file's creator_url both carry the alias
        // creator_url; a caller picks one by requesting its qualified key.
        downloadsCommentsProjectionMap.put(CommentsColumns.qualify("creator_url"), CommentsColumns.qualify("creator_url") + " as creator_url");
        downloadsCommentsProjectionMap.put(CommentsColumns.qualify("fileid"), CommentsColumns.qualify("fileid") + " as fileid");
        downloadsCommentsProjectionMap.put(CommentsColumns.qualify("message_text"), CommentsColumns.qualify("message_text") + " as message_text");
        downloadsCommentsProjectionMap.put(CommentsColumns.qualify("reply_url"), CommentsColumns.qualify("reply_url") + " as reply_url");
        downloadsCommentsProjectionMap.put(CommentsColumns.qualify("top_id"), CommentsColumns.qualify("top_id") + " as top_id");
        downloadsCommentsProjectionMap.put(CommentsColumns.qualify("top_url"), CommentsColumns.qualify("top_url") + " as top_url");

        // The file's ids use the same file_info_ prefixes as in DOWNLOADS_PROJECTION, so cursor
        // code can read both views by the same names.
        downloadsCommentsProjectionMap.put(FileInfoColumns.qualify("_id"), FileInfoColumns.qualify("_id") + " as file_info__id");
        downloadsCommentsProjectionMap.put(FileInfoColumns.qualify("account_id"),
            FileInfoColumns.qualify("account_id") + " as file_info_account_id");
        downloadsCommentsProjectionMap.put(FileInfoColumns.qualify("file_name"), FileInfoColumns.qualify("file_name") + " as file_name");
        downloadsCommentsProjectionMap.put(FileInfoColumns.qualify("content_url"), FileInfoColumns.qualify("content_url")
            + " as content_url");
        downloadsCommentsProjectionMap.put(FileInfoColumns.qualify("created_date"), FileInfoColumns.qualify("created_date")
            + " as created_date");
        downloadsCommentsProjectionMap.put(FileInfoColumns.qualify("creator_id"), FileInfoColumns.qualify("creator_id")
            + " as creator_id");
        downloadsCommentsProjectionMap.put(FileInfoColumns.qualify("entry_id"), FileInfoColumns.qualify("entry_id")
            + " as file_info_entry_id");
        downloadsCommentsProjectionMap.put(FileInfoColumns.qualify("entry_id_url"), FileInfoColumns.qualify("entry_id_url")
            + " as entry_id_url");
        downloadsCommentsProjectionMap.put(FileInfoColumns.qualify("folder_id_path"), FileInfoColumns.qualify("folder_id_path")
            + " as folder_id_path");
        downloadsCommentsProjectionMap.put(FileInfoColumns.qualify("last_modified"), FileInfoColumns.qualify("last_modified")
            + " as last_modified");
        downloadsCommentsProjectionMap.put(FileInfoColumns.qualify("modifier_url"), FileInfoColumns.qualify("modifier_url")
            + " as modifier_url");
        downloadsCommentsProjectionMap.put(FileInfoColumns.qualify("modifier_id"), FileInfoColumns.qualify("modifier_id")
            + " as modifier_id");
        downloadsCommentsProjectionMap.put(FileInfoColumns.qualify("path"), FileInfoColumns.qualify("path") + " as path");
        downloadsCommentsProjectionMap.put(FileInfoColumns.qualify("size"), FileInfoColumns.qualify("size") + " as size");
        downloadsCommentsProjectionMap.put(FileInfoColumns.qualify("folder_info_id"), FileInfoColumns.qualify("folder_info_id")
            + " as folder_info_id");
        downloadsCommentsProjectionMap.put(FileInfoColumns.qualify("vibe_file_id"), FileInfoColumns.qualify("vibe_file_id")
            + " as vibe_file_id");
        downloadsCommentsProjectionMap.put(FileInfoColumns.qualify("creator_url"), FileInfoColumns.qualify("creator_url")
            + " as creator_url");

        downloadsCommentsProjectionMap.put("md5", "md5");
        downloadsCommentsProjectionMap.put("version", "version");
        downloadsCommentsProjectionMap.put("ancestry_url", "ancestry_url");
        downloadsCommentsProjectionMap.put("folder_entry_id", "folder_entry_id");

        downloadsCommentsProjectionMap.put("shares_url", "shares_url");

        downloadsCommentsProjectionMap.put("name_url", "name_url");
        downloadsCommentsProjectionMap.put("parent_folder_url", "parent_folder_url");

        downloadsCommentsProjectionMap.put("access_url", "access_url");
        downloadsCommentsProjectionMap.put("access_json", "access_json");

        downloadsCommentsProjectionMap.put("metadata_url", "metadata_url");

        return downloadsCommentsProjectionMap;
    }

    /**
     * Recent columns keep their names, while clashing file_info ones get the file_info_ prefix;
     * entry_id comes out bare because only file_info supplies it in this map.
     */
    private static Map<String, String> createRecentFilesProjection()
    {
        Map<String, String> recentFilesProjectionMap = new HashMap<String, String>();

        recentFilesProjectionMap.put(RecentsColumns.qualify("_id"), RecentsColumns.qualify("_id") + " as _id");
        recentFilesProjectionMap.put(RecentsColumns.qualify("file_info_id"), RecentsColumns.qualify("file_info_id") + " as file_info_id");
        recentFilesProjectionMap.put(RecentsColumns.qualify("timestamp"), RecentsColumns.qualify("timestamp") + " as timestamp");
        recentFilesProjectionMap.put(RecentsColumns.qualify("account_id"), RecentsColumns.qualify("account_id") + " as account_id");
        recentFilesProjectionMap.put(RecentsColumns.qualify("collection_type"), RecentsColumns.qualify("collection_type") + " as collection_type");

        recentFilesProjectionMap.put(FileInfoColumns.qualify("_id"), FileInfoColumns.qualify("_id") + " as file_info__id");
        recentFilesProjectionMap.put(FileInfoColumns.qualify("account_id"), FileInfoColumns.qualify("account_id") + " as file_info_account_id");
        recentFilesProjectionMap.put(FileInfoColumns.qualify("file_name"), FileInfoColumns.qualify("file_name") + " as file_name");
        recentFilesProjectionMap.put(FileInfoColumns.qualify("content_url"), FileInfoColumns.qualify("content_url") + " as content_url");
        recentFilesProjectionMap.put(FileInfoColumns.qualify("created_date"), FileInfoColumns.qualify("created_date") + " as created_date");
        recentFilesProjectionMap.put(FileInfoColumns.qualify("creator_id"), FileInfoColumns.qualify("creator_id") + " as creator_id");
        recentFilesProjectionMap.put(FileInfoColumns.qualify("entry_id"), FileInfoColumns.qualify("entry_id") + " as entry_id");
        recentFilesProjectionMap.put(FileInfoColumns.qualify("entry_id_url"), FileInfoColumns.qualify("entry_id_url") + " as entry_id_url");
        recentFilesProjectionMap.put(FileInfoColumns.qualify("folder_id_path"), FileInfoColumns.qualify("folder_id_path") + " as folder_id_path");
        recentFilesProjectionMap.put(FileInfoColumns.qualify("last_modified"), FileInfoColumns.qualify("last_modified") + " as last_modified");
        recentFilesProjectionMap.put(FileInfoColumns.qualify("modifier_url"), FileInfoColumns.qualify("modifier_url") + " as modifier_url");
        recentFilesProjectionMap.put(FileInfoColumns.qualify("modifier_id"), FileInfoColumns.qualify("modifier_id") + " as modifier_id");
        recentFilesProjectionMap.put(FileInfoColumns.qualify("path"), FileInfoColumns.qualify("path") + " as path");
        recentFilesProjectionMap.put(FileInfoColumns.qualify("size"), FileInfoColumns.qualify("size") + " as size");
        recentFilesProjectionMap.put(FileInfoColumns.qualify("folder_info_id"), FileInfoColumns.qualify("folder_info_id") + " as folder_info_id");
        recentFilesProjectionMap.put(FileInfoColumns.qualify("vibe_file_id"), FileInfoColumns.qualify("vibe_file_id") + " as vibe_file_id");
        recentFilesProjectionMap.put(FileInfoColumns.qualify("creator_url"), FileInfoColumns.qualify("creator_url") + " as creator_url");

        recentFilesProjectionMap.put("md5", "md5");
        recentFilesProjectionMap.put("version", "version");
        recentFilesProjectionMap.put("ancestry_url", "ancestry_url");
        recentFilesProjectionMap.put("folder_entry_id", "folder_entry_id");

        recentFilesProjectionMap.put("shares_url", "shares_url");

        recentFilesProjectionMap.put("name_url", "name_url");
        recentFilesProjectionMap.put("parent_folder_url", "parent_folder_url");

        recentFilesProjectionMap.put("access_url", "access_url");
        recentFilesProjectionMap.put("access_json", "access_json");

        recentFilesProjectionMap.put("metadata_url", "metadata_url");

        return recentFilesProjectionMap;
    }

    /**
     * Identity map for the single-table SHARES and SHARE queries.
     */
    private static Map<String, String> createShareProjection()
    {
        Map<String, String> shareProjectionMap = new HashMap<String, String>();

        shareProjectionMap.put("_id", "_id");
        shareProjectionMap.put("share_account_id", "share_account_id");

        shareProjectionMap.put("can_share", "can_share");
        shareProjectionMap.put("can_share_external", "can_share_external");
        shareProjectionMap.put("can_share_public", "can_share_public");
        shareProjectionMap.put("can_share_public_link", "can_share_public_link");

        shareProjectionMap.put("modified_state", "modified_state");
        shareProjectionMap.put("entry_id", "entry_id");

        shareProjectionMap.put("expiration_date", "expiration_date");
        shareProjectionMap.put("note", "note");

        shareProjectionMap.put("recipeint_type", "recipeint_type");

        shareProjectionMap.put("role", "role");
        shareProjectionMap.put("max_role", "max_role");

        shareProjectionMap.put("share_by_id", "share_by_id");
        shareProjectionMap.put("share_date", "share_date");
        shareProjectionMap.put("share_with_id", "share_with_id");

        shareProjectionMap.put("share_by_url", "share_by_url");
        shareProjectionMap.put("share_with_url", "share_with_url");

        shareProjectionMap.put("url", "url");

        shareProjectionMap.put("expire_type", "expire_type");

        shareProjectionMap.put("filr_id", "filr_id");

        shareProjectionMap.put("shared_with_email", "shared_with_email");

        shareProjectionMap.put("share_download_link_url", "share_download_link_url");
        shareProjectionMap.put("share_view_link_url", "share_view_link_url");

        return shareProjectionMap;
    }

    /**
     * Serves the grouped files-with-me and files-by-me joins; file ids come out under file_info_
     * prefixes, and share columns appear either as aggregates or bare.
     */
    private static Map<String, String> createSharedFilesProjection()
    {
        Map<String, String> sharedFilesProjectionMap = new HashMap<String, String>();

        sharedFilesProjectionMap.put(FileInfoColumns.qualify("_id"), FileInfoColumns.qualify("_id") + " as file_info__id");
        sharedFilesProjectionMap.put(FileInfoColumns.qualify("account_id"),
            FileInfoColumns.qualify("account_id") + " as file_info_account_id");
        sharedFilesProjectionMap.put(FileInfoColumns.qualify("file_name"), FileInfoColumns.qualify("file_name") + " as file_name");
        sharedFilesProjectionMap.put(FileInfoColumns.qualify("content_url"), FileInfoColumns.qualify("content_url")
            + " as content_url");
        sharedFilesProjectionMap.put(FileInfoColumns.qualify("created_date"), FileInfoColumns.qualify("created_date")
            + " as created_date");
        sharedFilesProjectionMap.put(FileInfoColumns.qualify("creator_id"), FileInfoColumns.qualify("creator_id")
            + " as creator_id");
        sharedFilesProjectionMap.put(FileInfoColumns.qualify("entry_id"), FileInfoColumns.qualify("entry_id") + " as entry_id");
        sharedFilesProjectionMap.put(FileInfoColumns.qualify("entry_id_url"), FileInfoColumns.qualify("entry_id_url")
            + " as entry_id_url");
        sharedFilesProjectionMap.put(FileInfoColumns.qualify("folder_id_path"), FileInfoColumns.qualify("folder_id_path")
            + " as folder_id_path");
        sharedFilesProjectionMap.put(FileInfoColumns.qualify("last_modified"), FileInfoColumns.qualify("last_modified")
            + " as last_modified");
        sharedFilesProjectionMap.put(FileInfoColumns.qualify("modifier_url"), FileInfoColumns.qualify("modifier_url")
            + " as modifier_url");
        sharedFilesProjectionMap.put(FileInfoColumns.qualify("modifier_id"), FileInfoColumns.qualify("modifier_id")
            + " as modifier_id");
        sharedFilesProjectionMap.put(FileInfoColumns.qualify("path"), FileInfoColumns.qualify("path") + " as path");
        sharedFilesProjectionMap.put(FileInfoColumns.qualify("size"), FileInfoColumns.qualify("size") + " as size");
        sharedFilesProjectionMap.put(FileInfoColumns.qualify("folder_info_id"), FileInfoColumns.qualify("folder_info_id")
            + " as folder_info_id");
        sharedFilesProjectionMap.put(FileInfoColumns.qualify("vibe_file_id"), FileInfoColumns.qualify("vibe_file_id")
            + " as vibe_file_id");
        sharedFilesProjectionMap.put(FileInfoColumns.qualify("creator_url"), FileInfoColumns.qualify("creator_url")
            + " as creator_url");

        sharedFilesProjectionMap.put("md5", "md5");
        sharedFilesProjectionMap.put("version", "version");
        sharedFilesProjectionMap.put("ancestry_url", "ancestry_url");
        sharedFilesProjectionMap.put("folder_entry_id", "folder_entry_id");

        sharedFilesProjectionMap.put("shares_url", "shares_url");

        sharedFilesProjectionMap.put("name_url", "name_url");
        sharedFilesProjectionMap.put("parent_folder_url", "parent_folder_url");

        sharedFilesProjectionMap.put("access_url", "access_url");
        sharedFilesProjectionMap.put("access_json", "access_json");

        sharedFilesProjectionMap.put("metadata_url", "metadata_url");

        // specific shared projection stuff to be added
        sharedFilesProjectionMap.put("share_date", "max(" + ShareInfoColumns.qualify("share_date") + ") as share_date");
        sharedFilesProjectionMap.put("share_count", "count(" + ShareInfoColumns.qualify("_id") + ") as share_count");

        sharedFilesProjectionMap.put("expiration_date", "expiration_date");
        sharedFilesProjectionMap.put("expire_type", "expire_type");

        sharedFilesProjectionMap.put("shared_with_email", "shared_with_email");

        sharedFilesProjectionMap.put("share_download_link_url", "share_download_link_url");
        sharedFilesProjectionMap.put("share_view_link_url", "share_view_link_url");

        sharedFilesProjectionMap.put("recipeint_type", "recipeint_type");

        // The download's _id and type, null when the file has no download of this account.
        sharedFilesProjectionMap.put(DownloadsColumns.qualify("_id"), DownloadsColumns.qualify("_id") + " as downloads_id");

        sharedFilesProjectionMap.put(DownloadsColumns.qualify("type"), DownloadsColumns.qualify("type") + " as type");
        
        // The display name of whichever contact the query's join attached, the sharer or the
        // recipient, renamed so it cannot clash with other display_name columns.
        sharedFilesProjectionMap.put("share_display_name", AddressBookColumns.qualify("display_name") + " as share_display_name");

        return sharedFilesProjectionMap;
    }

    /**
     * Serves the grouped folders-with-me and folders-by-me joins, carrying the same share_date and
     * share_count aggregates as the shared-file map over each folder group.
     */
    private static Map<String, String> createSharedFoldersProjection()
    {
        Map<String, String> sharedFoldersProjectionMap = new HashMap<String, String>();

        sharedFoldersProjectionMap.put(FolderInfoColumns.qualify("_id"), FolderInfoColumns.qualify("_id"));

        sharedFoldersProjectionMap.put("folder_name", "folder_name");
        sharedFoldersProjectionMap.put("files_url", "files_url");
        sharedFoldersProjectionMap.put("folders_url", "folders_url");
        sharedFoldersProjectionMap.put("created_date", "created_date");
        sharedFoldersProjectionMap.put("creator_id", "creator_id");
        // Qualified because addressbook also has a last_modified column, which would make the bare
        // name ambiguous in the shared-folder joins.
        sharedFoldersProjectionMap.put(FolderInfoColumns.qualify("last_modified"), FolderInfoColumns.qualify("last_modified") + " as last_modified");
        sharedFoldersProjectionMap.put("modifier_id", "modifier_id");

        sharedFoldersProjectionMap.put("search_url", "search_url");

        sharedFoldersProjectionMap.put("vibe_id", "vibe_id");
        sharedFoldersProjectionMap.put("parent_folder_id", "parent_folder_id");
        sharedFoldersProjectionMap.put("account_id", "account_id");
        sharedFoldersProjectionMap.put("creator_url", "creator_url");
        sharedFoldersProjectionMap.put("modifier_url", "modifier_url");

        sharedFoldersProjectionMap.put("mirrored", "mirrored");
        sharedFoldersProjectionMap.put("allow_sync", "allow_sync");

        sharedFoldersProjectionMap.put("files_url_lm", "files_url_lm");
        sharedFoldersProjectionMap.put("folders_url_lm", "folders_url_lm");

        sharedFoldersProjectionMap.put("shares_url", "shares_url");

        sharedFoldersProjectionMap.put("title_url", "title_url");
        sharedFoldersProjectionMap.put("parent_binder_url", "parent_binder_url");

        sharedFoldersProjectionMap.put("access_url", "access_url");
        sharedFoldersProjectionMap.put("access_json", "access_json");

        sharedFoldersProjectionMap.put("entry_id_url", "entry_id_url");

        sharedFoldersProjectionMap.put("children_url", "children_url");

        sharedFoldersProjectionMap.put("share_download_link_url", "share_download_link_url");
        sharedFoldersProjectionMap.put("share_view_link_url", "share_view_link_url");

        sharedFoldersProjectionMap.put("recipeint_type", "recipeint_type");

        sharedFoldersProjectionMap.put("change_url", "change_url");

        // specific shared projection stuff to be added
        sharedFoldersProjectionMap.put("share_date", "max(" + ShareInfoColumns.qualify("share_date") + ") as share_date");
        sharedFoldersProjectionMap.put("share_count", "count(" + ShareInfoColumns.qualify("_id") + ") as share_count");

        sharedFoldersProjectionMap.put("expiration_date", "expiration_date");
        sharedFoldersProjectionMap.put("expire_type", "expire_type");

        sharedFoldersProjectionMap.put("shared_with_email", "shared_with_email");
        
        sharedFoldersProjectionMap.put("share_display_name", AddressBookColumns.qualify("display_name") + " as share_display_name");
        
        return sharedFoldersProjectionMap;
    }

    /**
     * Serves both contact joins on share_info: the share _id stays _id, while the contact's _id
     * and contacts_account_id are renamed addressbook__id and addressbook_contacts_account_id.
     */
    private static Map<String, String> createShareByContactProjection()
    {
        Map<String, String> shareProjectionMap = new HashMap<String, String>();

        shareProjectionMap.put(ShareInfoColumns.qualify("_id"), ShareInfoColumns.qualify("_id") + " as _id");
        shareProjectionMap.put("can_share", "can_share");
        shareProjectionMap.put("can_share_external", "can_share_external");
        shareProjectionMap.put("can_share_public", "can_share_public");
        shareProjectionMap.put("can_share_public_link", "can_share_public_link");

        shareProjectionMap.put("modified_state", "modified_state");
        shareProjectionMap.put("entry_id", "entry_id");

        shareProjectionMap.put("expiration_date", "expiration_date");
        shareProjectionMap.put("note", "note");

        shareProjectionMap.put("recipeint_type", "recipeint_type");

        shareProjectionMap.put("role", "role");
        shareProjectionMap.put("max_role", "max_role");

        shareProjectionMap.put("share_by_id", "share_by_id");
        shareProjectionMap.put("share_date", "share_date");
        shareProjectionMap.put("share_with_id", "share_with_id");

        shareProjectionMap.put("share_by_url", "share_by_url");
        shareProjectionMap.put("share_with_url", "share_with_url");

        shareProjectionMap.put("url", "url");

        shareProjectionMap.put("share_account_id", "share_account_id");

        shareProjectionMap.put("expire_type", "expire_type");

        shareProjectionMap.put("filr_id", "filr_id");

        shareProjectionMap.put("shared_with_email", "shared_with_email");

        shareProjectionMap.put("share_download_link_url", "share_download_link_url");
        shareProjectionMap.put("share_view_link_url", "share_view_link_url");

        shareProjectionMap.put(AddressBookColumns.qualify("_id"), AddressBookColumns.qualify("_id")
            + " as addressbook__id");
        shareProjectionMap.put("contact_id", "contact_id");
        shareProjectionMap.put("firstname", "firstname");
        shareProjectionMap.put("lastname", "lastname");
        shareProjectionMap.put("display_name", "display_name");
        shareProjectionMap.put("email", "email");
        shareProjectionMap.put("avatar", "avatar");
        // The contact type that the SHARE_WITH_CONTACT join compares with PrincipalType ordinals.
        shareProjectionMap.put("type", "type");

        shareProjectionMap.put(AddressBookColumns.qualify("contacts_account_id"), AddressBookColumns.qualify("contacts_account_id")
            + " as addressbook_contacts_account_id");

        return shareProjectionMap;
    }

    /**
     * For the downloads, file_info and addressbook join: download columns keep their names, the
     * contact's _id and account column get addressbook_ prefixes, and clashing file columns get
     * file_info_ prefixes.
     */
    private static Map<String, String> createDownloadContactProjection()
    {
        Map<String, String> downloadProjectionMap = new HashMap<String, String>();

        downloadProjectionMap.put(DownloadsColumns.qualify("_id"), DownloadsColumns.qualify("_id") + " as _id");
        downloadProjectionMap.put(DownloadsColumns.qualify("entry_id"), DownloadsColumns.qualify("entry_id") + " as entry_id");
        downloadProjectionMap.put(DownloadsColumns.qualify("timestamp"), DownloadsColumns.qualify("timestamp") + " as timestamp");
        downloadProjectionMap.put(DownloadsColumns.qualify("account_id"), DownloadsColumns.qualify("account_id") + " as account_id");
        downloadProjectionMap.put(DownloadsColumns.qualify("fs_path"), DownloadsColumns.qualify("fs_path") + " as fs_path");

        downloadProjectionMap.put(AddressBookColumns.qualify("_id"), AddressBookColumns.qualify("_id")
            + " as addressbook__id");
        downloadProjectionMap.put("contact_id", "contact_id");
        downloadProjectionMap.put("firstname", "firstname");
        downloadProjectionMap.put("lastname", "lastname");
        downloadProjectionMap.put("display_name", "display_name");
        downloadProjectionMap.put("email", "email");
        downloadProjectionMap.put("avatar", "avatar");

        downloadProjectionMap.put(AddressBookColumns.qualify("contacts_account_id"), AddressBookColumns.qualify("contacts_account_id")
            + " as addressbook_contacts_account_id");

        downloadProjectionMap.put(FileInfoColumns.qualify("_id"), FileInfoColumns.qualify("_id") + " as file_info__id");
        downloadProjectionMap.put(FileInfoColumns.qualify("account_id"),
            FileInfoColumns.qualify("account_id") + " as file_info_account_id");
        downloadProjectionMap.put(FileInfoColumns.qualify("file_name"), FileInfoColumns.qualify("file_name") + " as file_name");
        downloadProjectionMap.put(FileInfoColumns.qualify("content_url"), FileInfoColumns.qualify("content_url")
            + " as content_url");
        downloadProjectionMap.put(FileInfoColumns.qualify("created_date"), FileInfoColumns.qualify("created_date")
            + " as created_date");
        downloadProjectionMap.put(FileInfoColumns.qualify("creator_id"), FileInfoColumns.qualify("creator_id")
            + " as creator_id");
        downloadProjectionMap.put(FileInfoColumns.qualify("entry_id"), FileInfoColumns.qualify("entry_id")
            + " as file_info_entry_id");
        downloadProjectionMap.put(FileInfoColumns.qualify("entry_id_url"), FileInfoColumns.qualify("entry_id_url")
            + " as entry_id_url");
        downloadProjectionMap.put(FileInfoColumns.qualify("folder_id_path"), FileInfoColumns.qualify("folder_id_path")
            + " as folder_id_path");
        downloadProjectionMap.put(FileInfoColumns.qualify("last_modified"), FileInfoColumns.qualify("last_modified")
            + " as last_modified");
        downloadProjectionMap.put(FileInfoColumns.qualify("modifier_url"), FileInfoColumns.qualify("modifier_url")
            + " as modifier_url");
        downloadProjectionMap.put(FileInfoColumns.qualify("modifier_id"), FileInfoColumns.qualify("modifier_id")
            + " as modifier_id");
        downloadProjectionMap.put(FileInfoColumns.qualify("path"), FileInfoColumns.qualify("path") + " as path");
        downloadProjectionMap.put(FileInfoColumns.qualify("size"), FileInfoColumns.qualify("size") + " as size");
        downloadProjectionMap.put(FileInfoColumns.qualify("folder_info_id"), FileInfoColumns.qualify("folder_info_id")
            + " as folder_info_id");
        downloadProjectionMap.put(FileInfoColumns.qualify("vibe_file_id"), FileInfoColumns.qualify("vibe_file_id")
            + " as vibe_file_id");
        downloadProjectionMap.put(FileInfoColumns.qualify("creator_url"), FileInfoColumns.qualify("creator_url")
            + " as creator_url");

        downloadProjectionMap.put("md5", "md5");
        downloadProjectionMap.put("version", "version");
        downloadProjectionMap.put("ancestry_url", "ancestry_url");
        downloadProjectionMap.put("folder_entry_id", "folder_entry_id");

        downloadProjectionMap.put("shares_url", "shares_url");

        downloadProjectionMap.put("name_url", "name_url");
        downloadProjectionMap.put("parent_folder_url", "parent_folder_url");

        downloadProjectionMap.put("access_url", "access_url");
        downloadProjectionMap.put("access_json", "access_json");

        downloadProjectionMap.put("metadata_url", "metadata_url");

        return downloadProjectionMap;
    }

    /**
     * For the four-table join of downloads, file_info, addressbook and comments, combining the
     * renaming used by the download-comment and download-contact maps.
     */
    private static Map<String, String> createDownloadContactCommentProjection()
    {
        Map<String, String> downloadContactsProjectionMap = new HashMap<String, String>();

        downloadContactsProjectionMap.put(DownloadsColumns.qualify("_id"), DownloadsColumns.qualify("_id") + " as _id");
        downloadContactsProjectionMap.put(DownloadsColumns.qualify("entry_id"), DownloadsColumns.qualify("entry_id") + " as entry_id");
        downloadContactsProjectionMap.put(DownloadsColumns.qualify("timestamp"), DownloadsColumns.qualify("timestamp") + " as timestamp");
        downloadContactsProjectionMap.put(DownloadsColumns.qualify("account_id"), DownloadsColumns.qualify("account_id") + " as account_id");
        downloadContactsProjectionMap.put(DownloadsColumns.qualify("fs_path"), DownloadsColumns.qualify("fs_path") + " as fs_path");

        downloadContactsProjectionMap.put(CommentsColumns.qualify("_id"), CommentsColumns.qualify("_id") + " as comments__id");
        downloadContactsProjectionMap.put(CommentsColumns.qualify("comment_depth"), CommentsColumns.qualify("comment_depth") + " as comment_depth");
        downloadContactsProjectionMap.put(CommentsColumns.qualify("comment_id"), CommentsColumns.qualify("comment_id") + " as comment_id");
        downloadContactsProjectionMap.put(CommentsColumns.qualify("creation_time"), CommentsColumns.qualify("creation_time") + " as creation_time");
        downloadContactsProjectionMap.put(CommentsColumns.qualify("creator_id"), CommentsColumns.qualify("creator_id") + " as comments_creator_id");
        downloadContactsProjectionMap.put(CommentsColumns.qualify("creator_url"), CommentsColumns.qualify("creator_url") + " as creator_url");
        downloadContactsProjectionMap.put(CommentsColumns.qualify("fileid"), CommentsColumns.qualify("fileid") + " as fileid");
        downloadContactsProjectionMap.put(CommentsColumns.qualify("message_text"), CommentsColumns.qualify("message_text") + " as message_text");
        downloadContactsProjectionMap.put(CommentsColumns.qualify("reply_url"), CommentsColumns.qualify("reply_url") + " as reply_url");
        downloadContactsProjectionMap.put(CommentsColumns.qualify("top_id"), CommentsColumns.qualify("top_id") + " as top_id");
        downloadContactsProjectionMap.put(CommentsColumns.qualify("top_url"), CommentsColumns.qualify("top_url") + " as top_url");

        downloadContactsProjectionMap.put(AddressBookColumns.qualify("_id"), AddressBookColumns.qualify("_id")
            + " as addressbook__id");
        downloadContactsProjectionMap.put("contact_id", "contact_id");
        downloadContactsProjectionMap.put("firstname", "firstname");
        downloadContactsProjectionMap.put("lastname", "lastname");
        downloadContactsProjectionMap.put("display_name", "display_name");
        downloadContactsProjectionMap.put("email", "email");
        downloadContactsProjectionMap.put("avatar", "avatar");

        downloadContactsProjectionMap.put(AddressBookColumns.qualify("contacts_account_id"), AddressBookColumns.qualify("contacts_account_id")
            + " as addressbook_contacts_account_id");

        downloadContactsProjectionMap.put(FileInfoColumns.qualify("_id"), FileInfoColumns.qualify("_id") + " as file_info__id");
        downloadContactsProjectionMap.put(FileInfoColumns.qualify("account_id"),
            FileInfoColumns.qualify("account_id") + " as file_info_account_id");
        downloadContactsProjectionMap.put(FileInfoColumns.qualify("file_name"), FileInfoColumns.qualify("file_name") + " as file_name");
        downloadContactsProjectionMap.put(FileInfoColumns.qualify("content_url"), FileInfoColumns.qualify("content_url")
            + " as content_url");
        downloadContactsProjectionMap.put(FileInfoColumns.qualify("created_date"), FileInfoColumns.qualify("created_date")
            + " as created_date");
        downloadContactsProjectionMap.put(FileInfoColumns.qualify("creator_id"), FileInfoColumns.qualify("creator_id")
            + " as creator_id");
        downloadContactsProjectionMap.put(FileInfoColumns.qualify("entry_id"), FileInfoColumns.qualify("entry_id")
            + " as file_info_entry_id");
        downloadContactsProjectionMap.put(FileInfoColumns.qualify("entry_id_url"), FileInfoColumns.qualify("entry_id_url")
            + " as entry_id_url");
        downloadContactsProjectionMap.put(FileInfoColumns.qualify("folder_id_path"), FileInfoColumns.qualify("folder_id_path")
            + " as folder_id_path");
        downloadContactsProjectionMap.put(FileInfoColumns.qualify("last_modified"), FileInfoColumns.qualify("last_modified")
            + " as last_modified");
        downloadContactsProjectionMap.put(FileInfoColumns.qualify("modifier_url"), FileInfoColumns.qualify("modifier_url")
            + " as modifier_url");
        downloadContactsProjectionMap.put(FileInfoColumns.qualify("modifier_id"), FileInfoColumns.qualify("modifier_id")
            + " as modifier_id");
        downloadContactsProjectionMap.put(FileInfoColumns.qualify("path"), FileInfoColumns.qualify("path") + " as path");
        downloadContactsProjectionMap.put(FileInfoColumns.qualify("size"), FileInfoColumns.qualify("size") + " as size");
        downloadContactsProjectionMap.put(FileInfoColumns.qualify("folder_info_id"), FileInfoColumns.qualify("folder_info_id")
            + " as folder_info_id");
        downloadContactsProjectionMap.put(FileInfoColumns.qualify("vibe_file_id"), FileInfoColumns.qualify("vibe_file_id")
            + " as vibe_file_id");
        downloadContactsProjectionMap.put(FileInfoColumns.qualify("creator_url"), FileInfoColumns.qualify("creator_url")
            + " as creator_url");

        downloadContactsProjectionMap.put("md5", "md5");
        downloadContactsProjectionMap.put("version", "version");
        downloadContactsProjectionMap.put("ancestry_url", "ancestry_url");
        downloadContactsProjectionMap.put("folder_entry_id", "folder_entry_id");

        downloadContactsProjectionMap.put("shares_url", "shares_url");

        downloadContactsProjectionMap.put("name_url", "name_url");
        downloadContactsProjectionMap.put("parent_folder_url", "parent_folder_url");

        downloadContactsProjectionMap.put("access_url", "access_url");
        downloadContactsProjectionMap.put("access_json", "access_json");

        downloadContactsProjectionMap.put("metadata_url", "metadata_url");

        return downloadContactsProjectionMap;
    }

    /**
     * For the comments and addressbook join of COMMENT: the comment's _id stays _id and the
     * contact's _id becomes cont_id.
     */
    private static Map<String, String> createCommentsProjection()
    {
        Map<String, String> commentsProjectionMap = new HashMap<String, String>();

        commentsProjectionMap.put(CommentsColumns.qualify("_id"), CommentsColumns.qualify("_id") + " as _id");
        commentsProjectionMap.put("fileid", "fileid");
        commentsProjectionMap.put("comment_depth", "comment_depth");
        commentsProjectionMap.put("creation_time", "creation_time");
        commentsProjectionMap.put("message_text", "message_text");
        commentsProjectionMap.put("reply_url", "reply_url");
        commentsProjectionMap.put("creator_id", "creator_id");
        commentsProjectionMap.put("creator_url", "creator_url");
        commentsProjectionMap.put("comment_id", "comment_id");
        commentsProjectionMap.put("Lineage", "Lineage");
        commentsProjectionMap.put("comments_account_id", "comments_account_id");

        commentsProjectionMap.put("display_name", "display_name");
        commentsProjectionMap.put(AddressBookColumns.qualify("_id"), AddressBookColumns.qualify("_id")
            + " as cont_id");

        return commentsProjectionMap;
    }

    /**
     * Identity map for the single-table addressbook queries.
     */
    private static Map<String, String> createAddressBookProjection()
    {
        Map<String, String> addressbookProjectionMap = new HashMap<String, String>();

        addressbookProjectionMap.put("_id", "_id");
        addressbookProjectionMap.put("contact_id", "contact_id");
        addressbookProjectionMap.put("firstname", "firstname");
        addressbookProjectionMap.put("lastname", "lastname");
        addressbookProjectionMap.put("display_name", "display_name");
        addressbookProjectionMap.put("email", "email");
        addressbookProjectionMap.put("avatar", "avatar");
        addressbookProjectionMap.put("avatar_url", "avatar_url");
        addressbookProjectionMap.put("contacts_account_id", "contacts_account_id");
        addressbookProjectionMap.put("last_modified", "last_modified");
        addressbookProjectionMap.put("last_sync", "last_sync");
        addressbookProjectionMap.put("type", "type");

        return addressbookProjectionMap;
    }

    /**
     * The keys borrow FileInfoColumns' qualified names for _id, entry_id and account_id, but the
     * expressions read the whatsnew table through qualifyColumn, for example whatsnew.entry_id as
     * entry_id, so callers request those three by the file_info-qualified key.
     */
    private static Map<String, String> createWhatsNewProjection()
    {
        Map<String, String> whatsnewProjectionMap = new HashMap<String, String>();

        whatsnewProjectionMap.put(FileInfoColumns.qualify("_id"), qualifyColumn("whatsnew", "_id") + " as _id");

        whatsnewProjectionMap.put("file_name", "file_name");
        whatsnewProjectionMap.put("category", "category");
        whatsnewProjectionMap.put("content_url", "content_url");

        whatsnewProjectionMap.put("created_date", "created_date");

        whatsnewProjectionMap.put("creator_id", "creator_id");

        whatsnewProjectionMap.put(FileInfoColumns.qualify("entry_id"), qualifyColumn("whatsnew", "entry_id") + " as entry_id");
        whatsnewProjectionMap.put("entry_id_url", "entry_id_url");
        whatsnewProjectionMap.put("folder_id_path", "folder_id_path");

        whatsnewProjectionMap.put("last_modified", "last_modified");

        whatsnewProjectionMap.put("modifier_url", "modifier_url");

        whatsnewProjectionMap.put("modifier_id", "modifier_id");

        whatsnewProjectionMap.put("path", "path");

        whatsnewProjectionMap.put("size", "size");

        whatsnewProjectionMap.put("folder_info_id", "folder_info_id");
        
        // Aliased whatsnew_account_id, while _id and entry_id keep bare aliases.
        whatsnewProjectionMap.put(FileInfoColumns.qualify("account_id"), qualifyColumn("whatsnew", "account_id") + " as whatsnew_account_id");

        whatsnewProjectionMap.put("vibe_file_id", "vibe_file_id");

        whatsnewProjectionMap.put("creator_url", "creator_url");

        whatsnewProjectionMap.put("reply_count", "reply_count");

        // The joined download's _id and type, null for entries with no download of the same
        // account.
        whatsnewProjectionMap.put(DownloadsColumns.qualify("_id"), DownloadsColumns.qualify("_id") + " as downloads_id");

        whatsnewProjectionMap.put(DownloadsColumns.qualify("type"), DownloadsColumns.qualify("type") + " as type");

        return whatsnewProjectionMap;
    }

    /**
     * Posts a change on the URI the write used, then on joined views built from the same table, so
     * cursors registered on those view URIs re-query. A folder-list change refreshes the
     * shared-with-me folder view; file and single-folder changes refresh the file listing, both
     * shared-file views and the downloads list; download changes refresh the listing,
     * shared-with-me files and what's new; share changes refresh every shared view and the
     * share-with-contact list.
     */
    private void notifyChangeForUri(Uri uri)
    {
        int uriType = URI_MATCHER.match(uri);

        // the no-notify uris never trigger change notifications
        if (uriType != FILES_NO_NOTIFY && uriType != FILE_NO_NOTIFY && uriType != FOLDERS_NO_NOTIFY && uriType != FOLDER_NO_NOTIFY)
        {
            ContentResolver contentResolver = appContext.getContentResolver();
            // A null observer means every registered observer is told, including the one that made
            // the change.
            contentResolver.notifyChange(uri, null);

            // also notify the joined views that depend on the changed table
            switch (uriType)
            {
                case FOLDERS:
                {
                    contentResolver.notifyChange(FOLDER_SHARED_WITH_ME_URI, null);
                    break;
                }
                // FOLDER shares the file branch, not the FOLDERS one, so a single-folder write
                // refreshes the file views.
                case FOLDER:
                case FILES:
                case FILE:
                {
                    contentResolver.notifyChange(FILE_LISTING_URI, null);
                    contentResolver.notifyChange(FILE_SHARED_WITH_ME_URI, null);
                    contentResolver.notifyChange(FILE_SHARED_BY_ME_URI, null);
                    // DOWNLOAD_URI is notified because the downloads list joins file_info for its
                    // file details.
                    contentResolver.notifyChange(DOWNLOAD_URI, null);
                    break;
                }
                case DOWNLOADS:
                {
                    contentResolver.notifyChange(FILE_LISTING_URI, null);
                    contentResolver.notifyChange(FILE_SHARED_WITH_ME_URI, null);
                    // What's new depends on downloads through the left join that supplies
                    // downloads_id and type.
                    contentResolver.notifyChange(WHATSNEW_URI, null);
                    break;
                }
                case DOWNLOAD:
                {
                    contentResolver.notifyChange(FILE_LISTING_URI, null);
                    contentResolver.notifyChange(FILE_SHARED_WITH_ME_URI, null);
                    contentResolver.notifyChange(WHATSNEW_URI, null);
                    break;
                }
                case SHARES:
                case SHARE:
                {
                    contentResolver.notifyChange(FILE_SHARED_WITH_ME_URI, null);
                    contentResolver.notifyChange(FOLDER_SHARED_WITH_ME_URI, null);
                    contentResolver.notifyChange(FILE_SHARED_BY_ME_URI, null);
                    contentResolver.notifyChange(FOLDER_SHARED_BY_ME_URI, null);
                    contentResolver.notifyChange(SHARE_WITH_CONTACT_URI, null);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Translates a recent/... code into the FileSection ordinal stored in collection_type; query
     * writes the number straight into SQL, so RECENT_NET_FOLDERS becomes collection_type =
     * <NET_FOLDERS ordinal>. Any other code yields -1, RECENT_FILES never calls this, and
     * reordering FileSection would change which stored rows each URI returns.
     */
    private int getRecentsCollectionType(int uriType)
    {
        int recentsCollectionType = -1;

        if (uriType == RECENT_MY_FILES)
        {
            recentsCollectionType = FileSection.MY_FILES.ordinal();
        }
        else if (uriType == RECENT_NET_FOLDERS)
        {
            recentsCollectionType = FileSection.NET_FOLDERS.ordinal();
        }
        else if (uriType == RECENT_SHARED_WITH_ME)
        {
            recentsCollectionType = FileSection.SHARED_WITH_ME.ordinal();
        }
        else if (uriType == RECENT_SHARED_BY_ME)
        {
            recentsCollectionType = FileSection.SHARED_BY_ME.ordinal();
        }
        else if (uriType == RECENT_PUBLIC)
        {
            recentsCollectionType = FileSection.PUBLIC.ordinal();
        }

        return recentsCollectionType;
    }

    // name of the column holding the account id for the given uri type
    private String getAccountIdColumn(int uriType)
    {
        // Three tables name the column differently: share_info uses share_account_id, comments
        // comments_account_id and addressbook contacts_account_id, while the rest use account_id.
        // Codes absent here, such as COLLECTION_ROOTS, the joined views and NO_MATCH, throw, which
        // is how update rejects them.
        String accountIdColumn;

        switch (uriType)
        {
            case FOLDERS:
            case FOLDER:
            case FOLDERS_NO_NOTIFY:
            case FOLDER_NO_NOTIFY:
            {
                accountIdColumn = "account_id";
                break;
            }
            case FILES:
            case FILE:
            case FILES_NO_NOTIFY:
            case FILE_NO_NOTIFY:
            {
                accountIdColumn = "account_id";
                break;
            }
            case RECENTS:
            case RECENT:
            {
                accountIdColumn = "account_id";
                break;
            }
            case DOWNLOADS:
            case DOWNLOAD:
            {
                accountIdColumn = "account_id";
                break;
            }
            case COLLECTION_ROOT:
            {
                accountIdColumn = "account_id";
                break;
            }
            case SHARES:
            case SHARE:
            {
                accountIdColumn = "share_account_id";
                break;
            }
            case COMMENTS:
            {
                accountIdColumn = "comments_account_id";
                break;
            }
            case ADDRESSBOOKS:
            case ADDRESSBOOK:
            {
                accountIdColumn = "contacts_account_id";
                break;
            }
            case WHATSNEW:
            {
                accountIdColumn = "account_id";
                break;
            }
            default:
            {
                // The message carries the integer code rather than the URI, for example Unknown
                // URI -1 for an unmatched URI.
                throw new IllegalArgumentException("Unknown URI " + uriType);
            }
        }

        return accountIdColumn;
    }

    private String getIdFromUri(Uri uri)
    {
        // for the URIS that contain an "_id" get the value because it will be
        // used in a distinct query on the database
        List<String> pathSegments = uri.getPathSegments();

        // getPathSegments leaves out the authority, so folder/12 gives [folder, 12] and the id is
        // index 1; each caller sits in a branch whose pattern ends in #, so the segment is the
        // matched digits and the exception is not reached from those paths.
        if (pathSegments == null || pathSegments.size() < 2)
        {
            throw new IllegalStateException("Id expected in cotent URI");
        }

        return pathSegments.get(1);
    }

    static String qualifyColumn(String table, String column)
    {
        // Package-private and static, so other classes of the package can build the same form;
        // qualifyColumn("whatsnew", "_id") returns whatsnew._id.
        return table + "." + column;
    }
}
