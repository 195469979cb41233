package com.novell.filr.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.service.FileManager;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.SiteInfo;
import com.novell.filr.android.util.BrandingUtil;
import com.novell.filr.android.util.DownloadUtils;
import com.novell.filr.android.util.FilrUtils;

public class FileViewActivity extends BaseFilrActivity {
    private MenuItem downloadItem;
    private FileViewFragment fileFragment;
    private FilrItem item;

    private boolean commentsShowing;
    private Menu optionsMenu;

    private void unregisterStatusReceiver() {
    }


    /**
     * Shows "remove from downloads" when the item is already downloaded, "add to downloads" when
     * it can be downloaded, and hides the entry otherwise. This does nothing until
     * onCreateOptionsMenu has set downloadItem.
     */
    public void updateDownloadMenu(FilrItem item, FileManager fileManager) {
        if (downloadItem != null) {
            boolean visible = false;
            if (DownloadUtils.isDownloadBlocked(getApplicationContext(), fileManager, item)) {
                downloadItem.setIcon(R.drawable.ic_download_deselect);
                downloadItem.setTitle(R.string.remove_from_downloads);
                visible = true;
            } else if (DownloadUtils.shouldDownload(getApplicationContext(), fileManager, item)) {
                downloadItem.setIcon(R.drawable.ic_download_select);
                downloadItem.setTitle(R.string.add_to_downloads);
                visible = true;
            }

            downloadItem.setVisible(visible);
        }
    }

    // On Android 6.0+ the storage permission is checked at runtime. If it has not been granted yet,
    // it is requested and false is returned so the caller does not carry out the operation now.
    public boolean launchCameraUpload() {
        boolean isAndroid6Plus = false;
        int checkPermission = PackageManager.PERMISSION_DENIED;
        boolean showPermAlert = false;

        // Runtime permissions exist only from API 23. Below that the install-time grant applies
        // and true is returned at once.
        if (Build.VERSION.SDK_INT >= 23) {
            isAndroid6Plus = true;
        }
        if (isAndroid6Plus) {
            checkPermission = this.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                showPermAlert = true;
            }
            String[] requiredPermissions = {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            if (isAndroid6Plus && showPermAlert) {
                // When the user grants the permission, onRequestPermissionsResult starts the
                // download, so the menu click that led here does not have to be repeated.
                requestPermissions(requiredPermissions, 1);
                return false;
            }
        }
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 5, result code 3 closes this viewer. Result code 4 with data carries a
        // new name under "FILE_NAME", which is applied to the item, the fragment and the title.
        switch (requestCode) {
            case 5:
                if (resultCode == 3) {
                    finish();
                } else if (resultCode == 4 && data != null) {
                    // Renaming the file
                    String newFileName = data.getStringExtra("FILE_NAME");
                    item.setName(newFileName);
                    fileFragment.showItem(item);
                    setTitle(item.getName());
                }
                break;
            default:
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is read before the layout is set, so commentsShowing is known when the comments
        // fragment may need to be hidden below. The saved item replaces the launch intent, which
        // the system hands back unchanged when it recreates the activity.
        if (savedInstanceState != null) {
            commentsShowing = savedInstanceState.getBoolean("comments_showing");
            item = savedInstanceState.getParcelable("item");
            if (item != null) {
                setIntent(null);
                setTitle(item.getName());
            }
        }

        setContentView(R.layout.file_view_activity);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(BrandingUtil.getViewHeaderDrawable(this));
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(BrandingUtil.getMainPageLogo(this));

        // The fragment comes from the layout, and the code below still checks it for null before
        // most uses.
        fileFragment = (FileViewFragment) getSupportFragmentManager().findFragmentById(R.id.fileViewFragment);

        // If the view was restored and the comments view was already hidden, we need to hide it again (to account for differing
        // activity instances).
        if (!commentsShowing) {
            CommentsViewFragment commentsFragment = (CommentsViewFragment) getSupportFragmentManager().findFragmentById(R.id.commentsViewFragment);
            if (commentsFragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(commentsFragment);
                transaction.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.file_view_menu, menu);

        downloadItem = menu.findItem(R.id.download);
        SubMenu subMenu = menu.findItem(R.id.more).getSubMenu();
        // Hide download button when screen capture is not allowed.
        SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
        // A missing site config counts as screen capture not allowed.
        if (siteInfo == null || !siteInfo.getAllowScreenCapture()) {
            subMenu.removeItem(R.id.download);
        }

        if (FilrAppState.getInstance().isSecurityOff()) {
            menu.removeItem(R.id.openExternal);
        }

        // Show the share action item if the operation is supported by the site.
        if (!FeatureSupport.isSupported(FeatureSupport.Sharing) || !item.hasAccessRights()) {
            subMenu.removeItem(R.id.share);
        }

        // Kept so the menu key in onKeyUp can trigger the "more" action.
        optionsMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Menu key press should open overflow options menu
     * by selection of 'more' menu item.
     * @param keyCode
     * @param event
     * @return true on handling using 'more' item or propagate to super class
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (optionsMenu == null) {
                openOptionsMenu();
            }
            //select overflow menu by clicking 'more' item
            if (optionsMenu != null) {
                optionsMenu.performIdentifierAction(R.id.more, 0);
            }
            handled = true;
        }
        else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every explicit case reports the selection as consumed; only the default case defers to
        // the superclass.
        boolean handled = true;

        SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.share:
                FilrMainActivity.shareItem(this, fileFragment.getCurrentItem(), null);
                break;

            case R.id.openExternal:
                // start open in external app
                if (FilrAppState.getInstance().isSecurityOff()) {
                } else {
                    if (fileFragment != null) {
                        fileFragment.onExternalOpenClicked();
                    }
                }
                break;

            case R.id.download:
                // Screen capture is checked again here because the config is read at click time.
                // launchCameraUpload returns false while the permission is pending; the download
                // then starts from onRequestPermissionsResult.
                if (siteInfo != null && siteInfo.getAllowScreenCapture()) {
                    if (fileFragment != null && launchCameraUpload()) {
                        fileFragment.onDownloadClicked();
                    }
                }
                break;

            case R.id.details:
                FilrMainActivity.showFileDetails(this, -1, fileFragment.getCurrentItem());
                break;

            case R.id.settings:
                Intent prefsActivity = new Intent(this, FilrPreferences.class);
                startActivity(prefsActivity);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;

        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(fileFragment != null) {
            // Runs before each display of the menu so the download entry's icon and title match
            // the current download state.
            fileFragment.refreshDownloadButton();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is ever requested, so only the first result is checked. The request
        // code is not checked.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            fileFragment.onDownloadClicked();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Even when login is started, the item check below still runs.
        if (!FilrAppState.getInstance().isConfigured()) {
            FilrUtils.startLoginActivity(this);
        } else {
            unregisterStatusReceiver();
        }

        // Show then clear the file that was set to be open in the intent. The activity can be recreated by the system, but
        // the intent won't be changed, so we need to find out manually whether there were new extras since the activity was last paused.
        Intent intent = getIntent();
        if (intent != null) {
            item = intent.getParcelableExtra("ITEM");
            FilrItem commentItem = intent.getParcelableExtra("COMMENTS_ITEM");

            if (item != null) {
                setTitle(item.getName());
                if (fileFragment != null) {
                    fileFragment.showItem(item);
                }
            }

            // If a comments item was passed, open the comments fragment with it.
            if (item != null && commentItem != null) {
                CommentsViewFragment commentsFragment = (CommentsViewFragment) getSupportFragmentManager().findFragmentById(R.id.commentsViewFragment);
                if (commentsFragment != null) {
                    commentsFragment.showItem(item, commentItem.getReplyId(), 5, 0, true);
                    CommentsViewFragment.setCommentsVisible(this, true);
                }
            }

            // Clearing the intent lets later resumes keep the current item, including a name
            // changed in onActivityResult, instead of reloading the original extra.
            setIntent(null);
        }

        // The item must come from the intent or the saved state. The menu and rename handling
        // dereference it, so a missing item fails here.
        if (item == null) {
            throw new IllegalStateException("Item can't be null");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Visibility is saved as CommentsViewFragment reports it; onCreate reads it back to hide
        // the comments fragment again.
        outState.putBoolean("comments_showing", CommentsViewFragment.isCommentsVisible(this));
        outState.putParcelable("item", item);
        super.onSaveInstanceState(outState);
    }

}
