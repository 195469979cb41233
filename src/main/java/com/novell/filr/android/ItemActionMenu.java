/*
 * Builds and shows a quick-action popup for one file or folder. Which actions it offers depends on
 * the item's access settings, its parent folder, whether the app is active, and which features are
 * enabled. The constructor builds the menu at once, and setTargetItem clears it and rebuilds it
 * for another item. show installs a click handler that maps each numeric action id to a
 * FilrMainActivity or DownloadUtils call, then displays the popup. menuShowing becomes true in
 * show and false in the dismiss listener.
 */
package com.novell.filr.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.service.FileManager;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.ShareRole;
import com.novell.filr.android.service.ShareSettings;
import com.novell.filr.android.service.SyncIntentService;
import com.novell.filr.android.util.DownloadUtils;
import com.novell.filr.android.util.FilrUtils;

import java.io.IOException;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class ItemActionMenu {
    private Context context;

    private QuickAction menu;
    private Resources resources;
    private FilrItem targetItem;
    private boolean menuShowing = false;
    private FileSection location;

    /**
     * The context must be a FragmentActivity because getActivity casts it. The location passed
     * here is kept in a field and later decides whether folders get a download action.
     */
    public ItemActionMenu(FragmentActivity context, FilrItem item, FileSection location) {
        FilrAppState.getInstance().getConfig();
        resources = context.getResources();
        this.context = context;
        this.targetItem = item;
        this.location = location;

        menu = new QuickAction(this.context);

        // Must run after resources, context, targetItem and menu are set, because buildMenu reads
        // all of them.
        buildMenu();
        menu.setOnDismissListener(new QuickAction.OnDismissListener() {

            @Override
            public void onDismiss() {
                menuShowing = false;
            }
        });
    }

    /**
     * Counts every descendant of a folder in the local database, files and subfolders alike, by
     * adding the child count to the running total and recursing into each subfolder. Callers pass
     * 0. Example: 3 children, one of them a folder holding 2 items, gives 3 + 2 = 5.
     */
    public static int countFiles(Context ctx, FilrItem item, int count) {
        List<FilrItem> items = FilrDatabaseHelper.getFolderChildren(
                ctx, FilrDatabaseHelper.findFolderRowIdByVibeId(ctx, item.getEntryId()));

        count = count + items.size();
        Log.d("FilrSyncJobService", "getFilesCount: " + count + " " + item.getName());

        for (FilrItem fileItem : items) { // recursive
            if (fileItem.isFolder())
                count = countFiles(ctx, fileItem, count);
        }

        return count;
    }

    /**
     * Removes the old actions first so rebuilding does not add them a second time.
     */
    private void refreshMenu() {
        menu.removeAllItems();
        buildMenu();
    }

    /**
     * Chooses the actions for targetItem. Details always comes first. When the app is not active,
     * the only other action that can appear is removing the item from downloads.
     */
    private void buildMenu() {
        FilrItem parentItem = FilrDatabaseHelper.getParentEntry(context, targetItem);
        ShareSettings settings = targetItem.getAccess();
        boolean isActive = FilrAppState.getInstance().isActive();
        int shareCount = FilrDatabaseHelper.getSharesForEntry(context, targetItem.getEntryId()).size();
        boolean canUpdate;
        boolean isSharedWithMe;

        // With no parent entry, the item may be renamed, deleted and moved, and it is not treated
        // as shared with me.
        if (parentItem != null) {

            long entryId = parentItem.getEntryId();
            // This local shadows the location field only inside this block; the download check
            // further down reads the field.
            FileSection location = FilrDatabaseHelper.getCollectionType(
                    getActivity(), parentItem.getParentFolderId());

            // items whose parent is one of the top level folders (ids -101, -103, -104)
            // and items the user can only view can't be renamed, deleted or moved
            canUpdate = entryId != -103L && entryId != -104L && entryId != -101L
                    && settings.getRole() != ShareRole.Viewer;
            // Move is withheld for items shared with me: those whose parent has id -101 or whose
            // parent's collection is SHARED_WITH_ME.
            isSharedWithMe = entryId == -101L || location == FileSection.SHARED_WITH_ME;
        } else {
            isSharedWithMe = false;
            canUpdate = true;
        }

        // manager stays null when FileManager.getInstance throws, and that null is passed on to
        // the DownloadUtils checks below.
        FileManager manager = null;
        try {
            manager = FileManager.getInstance(getActivity());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // startup the details activity

        ActionItem action = new ActionItem(14,
                resources.getString(R.string.details),
                resources.getDrawable(R.drawable.ic_action_details));
        menu.addActionItem(action);

        // when not active only details and removing from downloads are offered

        if (isActive) {
            if (DownloadUtils.shouldDownload(context, manager, targetItem)) {
                // Files can always be downloaded here, but folders only when the menu's location
                // field is MY_FILES or SHARED_WITH_ME.
                if (!targetItem.isFolder() ||
                        (targetItem.isFolder() &&
                                (location == FileSection.MY_FILES ||
                                location == FileSection.SHARED_WITH_ME ))) {
                    action = new ActionItem(12,
                        resources.getString(R.string.download),
                        resources.getDrawable(R.drawable.ic_downloaded));
                    menu.addActionItem(action);
                }
            }
            if (DownloadUtils.isDownloadBlocked(context, manager, targetItem)) {
                action = new ActionItem(13,
                        resources.getString(R.string.remove_from_downloads),
                        resources.getDrawable(R.drawable.ic_remove_from_download));
                menu.addActionItem(action);
            }

            // Secure editing applies only to files, and only when the database reports it enabled.
            if (!targetItem.isFolder() && FilrDatabaseHelper.isSecureEditingEnabled(context)) {
                action = new ActionItem(15, resources.getString(R.string.secure_editing),
                        resources.getDrawable(R.drawable.se_icon));
                menu.addActionItem(action);
            }

            if (FeatureSupport.isSupported(FeatureSupport.Sharing) && settings.isShared()) {
                action = new ActionItem(1,
                        resources.getString(R.string.share),
                        resources.getDrawable(R.drawable.ic_action_share));
                menu.addActionItem(action);
            }
            // unshare only when the item has shares
            if ((FeatureSupport.isSupported(FeatureSupport.Sharing) && settings.isShared() && shareCount != 0)) {
                action = new ActionItem(11,
                        resources.getString(R.string.unshare),
                        resources.getDrawable(R.drawable.ic_action_unshare));
                menu.addActionItem(action);
            }
            // folders can't be sent as a link
            if (!targetItem.isFolder() && FeatureSupport.isSupported(FeatureSupport.SendLink) && settings.isPublicLink()) {
                action = new ActionItem(9, resources.getString(R.string.file_action_sendLink),
                        resources.getDrawable(R.drawable.ic_action_sendlink));
                menu.addActionItem(action);
            }

            // Rename and delete share one condition, so they appear or disappear together.
            if (canUpdate) {
                action = new ActionItem(3, resources.getString(R.string.file_action_rename),
                        resources.getDrawable(R.drawable.ic_action_edit));
                menu.addActionItem(action);

                action = new ActionItem(2, resources.getString(R.string.file_action_delete),
                        resources.getDrawable(R.drawable.ic_action_delete));
                menu.addActionItem(action);
            }

            // Copy needs only the feature. Move also needs canUpdate and the item not being shared
            // with me.
            if (FeatureSupport.isSupported(FeatureSupport.CopyMove)) {
                action = new ActionItem(6, resources.getString(R.string.file_action_copy),
                        resources.getDrawable(R.drawable.ic_action_copy));
                menu.addActionItem(action);

                if (canUpdate && !isSharedWithMe) {
                    action = new ActionItem(7, resources.getString(R.string.file_action_move),
                            resources.getDrawable(R.drawable.ic_action_move));
                    menu.addActionItem(action);
                }
            }

            // Send-to and print are for files only and are offered only when isSecurityOff returns
            // false. Print additionally needs an iPrint share target for the file's MIME type.
            if (!targetItem.isFolder()) {
                if (!FilrAppState.getInstance().isSecurityOff()) {
                    action = new ActionItem(4, resources.getString(R.string.menu_send_to),
                            resources.getDrawable(R.drawable.ic_action_open_in));
                    menu.addActionItem(action);

                    if (FilrUtils.isIPrintShareAvailable(context,
                            FilrUtils.getMimeType(targetItem.getName()))) {
                        action = new ActionItem(8,
                                resources.getString(R.string.file_action_iprint),
                                resources.getDrawable(
                                        R.drawable.ic_action_print));
                        menu.addActionItem(action);
                    }
                }
            } else if (settings.getRole() == ShareRole.Contributor) {
                action = new ActionItem(5, resources.getString(R.string.file_action_newFolder),
                        resources.getDrawable(R.drawable.ic_action_new_folder));
                menu.addActionItem(action);

                action = new ActionItem(10, resources.getString(R.string.upload_file),
                        resources.getDrawable(R.drawable.ic_action_upload_file));
                menu.addActionItem(action);
            }
        } else if (DownloadUtils.isDownloadBlocked(context, manager, targetItem)) {
            action = new ActionItem(13,
                    resources.getString(R.string.remove_from_downloads),
                    resources.getDrawable(R.drawable.ic_remove_from_download));
            menu.addActionItem(action);
        }

    }

    private FragmentActivity getActivity() {
        return (FragmentActivity) context;
    }

    /**
     * The click listener is replaced on every call so it captures this position, which the details
     * action passes on.
     */
    public void show(View view, final int position) {
        menu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // Ids match those given to the ActionItems in buildMenu; an unknown id does
                // nothing.
                switch (actionId) {
                case 1:
                    FilrMainActivity.shareItem(getActivity(), targetItem, null);
                    break;
                case 2:
                    FilrMainActivity.showDeleteDialog(getActivity(), targetItem);
                    break;
                case 3:
                    FilrMainActivity.showRenameDialog(getActivity(), targetItem);
                    break;
                case 4:
                    FilrMainActivity.sendTo(getActivity(), targetItem);
                    break;
                case 5:
                    FilrMainActivity.showNewFolderDialog(getActivity(), targetItem);
                    break;
                case 6:
                    FilrMainActivity.copyItem(getActivity(), targetItem);
                    break;
                case 7:
                    FilrMainActivity.moveItem(getActivity(), targetItem);
                    break;
                case 8:
                    FilrMainActivity.printItem(getActivity(), targetItem);
                    break;
                case 9:
                    FilrMainActivity.shareLink(getActivity(), targetItem);
                    break;
                case 10:
                    FilrMainActivity.chooseFilesFromDevice(getActivity(), targetItem);
                    break;
                case 11:
                    FilrMainActivity.showUnshareDialog((Activity)getActivity(), (FilrItem)targetItem);
                    break;
                case 12:
                    //prevent downloading of folders over 100 files
                    if (targetItem.isFolder()) {
                        // A folder holding more than 100 descendants, e.g. 101, gets a toast
                        // instead of a download, while exactly 100 downloads.
                        if (ItemActionMenu.countFiles(getActivity(), targetItem, 0) > 100) {
                            Toast.makeText(getActivity(), R.string.Folder_contains_too_many_files, Toast.LENGTH_SHORT).show();
                        }
                        else
                            DownloadUtils.startDownload(getActivity(), targetItem, true);
                    }
                    else
                        DownloadUtils.startDownload(getActivity(), targetItem, true);
                    break;
                case 13:
                    // The same call as download but with false, used for removing the item from
                    // downloads.
                    DownloadUtils.startDownload(getActivity(), targetItem, false);
                    break;
                case 14:
                    FilrMainActivity.showFileDetails(getActivity(), position, targetItem);
                    break;
                case 15:
                    FilrMainActivity.editOnline(getActivity(), targetItem);
                    break;
                default:
                    break;
                }
            }
        });

        menu.show(view);
        // Cleared again by the dismiss listener set in the constructor.
        menuShowing = true;
    }

    /**
     * Rebuilds the actions from the new item's settings; the location field stays as given to the
     * constructor.
     */
    public void setTargetItem(FilrItem item) {
        this.targetItem = item;
        refreshMenu();
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public FilrItem getTargetItem() {
        return targetItem;
    }
}
