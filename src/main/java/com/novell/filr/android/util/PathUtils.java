/*
 * Builds display paths of the form "/Root/Folder/" for items and section roots, and deletes local
 * files through the media store, their content provider or the file system. getEntryPath prefers
 * the item's server path and otherwise walks local folder rows through getFolderRowPath, whose
 * results are cached in folderPaths until clearAllCaches. Both sources yield a path that starts
 * and ends with "/", and getEntryPathInFolder depends on that trailing "/".
 */
package com.novell.filr.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Display paths of entries and the deletion of local files. Paths have the form
 * "/My Files/Docs/": a leading "/", the section root, the folders, and a trailing "/".
 */
public class PathUtils {

	private static final String TAG = "PathUtils";

	/**
	 * Paths of local folder rows built from the database, keyed by folder row id. Sync clears it
	 * through clearAllCaches, because folders may have moved or been renamed.
	 */
	private static final Map<Long, String> folderPaths = new HashMap<Long, String>();

	/**
	 * The path of the folder that holds the entry, ending in "/", so the entry's name can be
	 * appended. The server sends a file's path as its parent folder's path and a folder's path as
	 * its own, so the folder's last segment is dropped. Without a server path the path is built
	 * from the local folder rows.
	 */
	public static String getEntryPath(Context context, FilrItem item) {
		String path = item.getPath();
		// A null or empty server path falls back to the path built from local rows.
		if (TextUtils.isEmpty(path)) {
			return getFolderRowPath(context, item.getParentFolderId());
		}
		if (item.isFolder()) {
			// For example, the folder path "/My Files/Docs" becomes "/My Files" and then "/My
			// Files/"; "/My Files" becomes "" and then "/", as does a path with no "/" at all,
			// because max clamps -1 to 0.
			path = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
		}
		// A file path "/My Files/Docs" becomes "/My Files/Docs/".
		return path.endsWith("/") ? path : path + "/";
	}

	/**
	 * The path of the folder that holds the entry, without the trailing "/". Inside a section the
	 * section root is left out, so an entry directly under that root gives "".
	 */
	public static String getEntryPathInFolder(Context context, FilrItem item, FileSection section) {
		String path = getEntryPath(context, item);
		// getEntryPath always ends in "/", so this drops exactly that character: "/" becomes "".
		path = path.substring(0, path.length() - 1);
		if (section != null) {
			// With the section label "My Files", "/My Files/Docs/" becomes "Docs", and "/My
			// Files/" becomes ""; a path under another root is returned whole, without its
			// trailing "/".
			String root = "/" + FileSection.getLabel(section, context);
			if (path.equals(root)) {
				return "";
			}
			if (path.startsWith(root + "/")) {
				return path.substring(root.length() + 1);
			}
		}
		return path;
	}

	/**
	 * A collection root has no local parent row, and its server path has one segment at most.
	 */
	public static boolean hasNoParent(FilrItem item) {
		// Any positive parent row id means a local parent exists.
		if (item.getParentFolderId() > 0) {
			return false;
		}
		String path = item.getPath();
		// "/My Files" has its last "/" at index 0 and so counts as a root, while "/My Files/Docs"
		// does not.
		return TextUtils.isEmpty(path) || path.lastIndexOf('/') <= 0;
	}

	/**
	 * The path of a section root, such as "/My Files".
	 */
	public static String buildRootFolderPath(Context context, FileSection section) {
		if (section == null) {
			// Without a section the root path is just "/".
			return "/";
		}
		return "/" + FileSection.getLabel(section, context);
	}

	/**
	 * Removes the file from the media store and from the disk.
	 */
	public static boolean deleteMediaFile(Context context, Uri fileUri) {
		int rows = 0;
		String path = fileUri.getPath();
		if (path != null) {
			// The media store refuses (SecurityException) an entry that it lacks or that another
			// app owns; the file itself is deleted either way.
			try {
				// Matches rows whose DATA column equals the uri's path in the external files
				// table.
				rows = context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
						MediaStore.MediaColumns.DATA + " = ?", new String[] { path });
			} catch (SecurityException e) {
				Log.w(TAG, "Media store did not delete " + path, e);
			}
		}
		boolean deleted = deleteFile(context, fileUri);
		// The call succeeds when either the media store row or the file itself was removed.
		return rows > 0 || deleted;
	}

	/**
	 * Deletes a content uri through its provider, or a file uri from the disk.
	 */
	public static boolean deleteFile(Context context, Uri uri) {
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			// A content uri is deleted only through its provider, and succeeds when at least one
			// row went.
			return context.getContentResolver().delete(uri, null, null) > 0;
		}
		String path = uri.getPath();
		if (path == null) {
			return false;
		}
		File file = new File(path);
		// A missing file counts as a failure and is logged like a failed delete.
		boolean deleted = file.exists() && file.delete();
		if (!deleted) {
			Log.w(TAG, "Could not delete " + path);
		}
		return deleted;
	}

	public static void clearAllCaches() {
		synchronized (folderPaths) {
			// Clearing forces every later lookup to walk the database again.
			folderPaths.clear();
		}
	}

	/**
	 * Walks the local folder rows from the given row up to the root and joins their names, root
	 * first. A row that is not found ends the walk, so an unknown row gives "/".
	 */
	private static String getFolderRowPath(Context context, long folderRowId) {
		synchronized (folderPaths) {
			// The lock is released while the database is walked, so two threads may build the same
			// path at once; both store the same string.
			String cached = folderPaths.get(folderRowId);
			if (cached != null) {
				return cached;
			}
		}
		StringBuilder path = new StringBuilder("/");
		long rowId = folderRowId;
		// A row id of zero or less skips the walk and gives "/".
		while (rowId > 0) {
			FilrItem folder = FilrDatabaseHelper.findFileById(context, rowId);
			if (folder == null) {
				break;
			}
			// Each ancestor's name is put in front, so the chain Docs then My Files builds
			// "/Docs/" and then "/My Files/Docs/".
			path.insert(0, "/" + folder.getName());
			// A row that names itself as parent would loop forever, so its own id ends the walk.
			rowId = folder.getParentFolderId() != rowId ? folder.getParentFolderId() : -1;
		}
		String result = path.toString();
		synchronized (folderPaths) {
			// The result is stored even when the walk stopped early at a missing row, and stays
			// until clearAllCaches.
			folderPaths.put(folderRowId, result);
		}
		return result;
	}
}
