/*
 * Shows one "what's new" file section in a list fragment and sets that section's label as the
 * action bar title. The section ordinal comes from saved state if one was kept, or else from the
 * launching intent. It is saved again, along with whether comments are visible. Each resume sends
 * the user to login if the app is not configured; otherwise it refreshes the fragment's offline
 * view.
 */
package com.novell.filr.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.util.BrandingUtil;
import com.novell.filr.android.util.FilrUtils;

public class WhatsNewFileListActivity extends BaseFilrActivity {

  private MenuItem downloadItem;
  private WhatsNewFileListFragment listFragment;
  private boolean commentsShowing;
  /**
   * The FileSection ordinal; -1 means no section is known yet.
   */
  private int whatsNewType = -1;

  /**
   * Its only action is to refresh the list fragment's offline view through launchCameraUpload.
   */
  private void unregisterStatusReceiver()
  {
    launchCameraUpload();
  }

  public void launchCameraUpload()
  {
    WhatsNewFileListFragment fragment =
        (WhatsNewFileListFragment)getSupportFragmentManager().findFragmentById(R.id.whatsNewFileListFragment);
    if(fragment != null)
      fragment.updateOfflineView();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.whats_new_file_list_activity);
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setBackgroundDrawable(BrandingUtil.getMainHeaderDrawable(this));
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setLogo(BrandingUtil.getMainPageLogo(this));

    listFragment = (WhatsNewFileListFragment)getSupportFragmentManager().findFragmentById(R.id.whatsNewFileListFragment);

    if (savedInstanceState != null) {
      whatsNewType = savedInstanceState.getInt("whats_new_type_arg", -1);
      // A saved -1 fails this test, so the section is then taken from the intent below.
      if (whatsNewType >= 0) {
        FileSection section = FileSection.fromOrdinal(whatsNewType);
        actionBar.setTitle(FileSection.getLabel(section, this));
        if (listFragment != null)
          listFragment.loadCollection(section, true, false);
      }
    }

    // The intent is read only when no section came from saved state. This path also sets the
    // action bar title.
    if (whatsNewType < 0) {
      Intent intent = getIntent();
      if (intent != null) {
        int section = intent.getIntExtra("whats_new_type_arg", -1);
        if (section >= 0) {
          whatsNewType = section;
          actionBar.setTitle(FileSection.getLabel(FileSection.fromOrdinal(section), this));
          if (listFragment != null)
            listFragment.loadCollection(FileSection.fromOrdinal(section), true, true);
        }
      }
    }

    // Comments start hidden unless saved state says they were visible, because commentsShowing
    // defaults to false.
    if (savedInstanceState != null)
      commentsShowing = savedInstanceState.getBoolean("comments_showing");

    if (!commentsShowing) {
      CommentsViewFragment cvf = (CommentsViewFragment)getSupportFragmentManager().findFragmentById(R.id.commentsViewFragment);

      if (cvf != null) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(cvf);
        ft.commit();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater inflater = new MenuInflater(this);
    inflater.inflate(R.menu.blank_menu, menu);
    // A handle to the download entry is kept from the inflated menu.
    downloadItem = menu.findItem(R.id.download);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      // The Up button just finishes this activity.
      finish();
      return true;

    case R.id.settings:
      Intent intent = new Intent(this, FilrPreferences.class);
      startActivity(intent);
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // If the app is not configured, the login screen is started and the offline-view refresh is
    // skipped.
    if(!FilrAppState.getInstance().isConfigured())
    {
      FilrUtils.startLoginActivity(this);
      return;
    }

    unregisterStatusReceiver();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // This may store -1 if no section was ever set, and onCreate then reads the intent again.
    outState.putInt("whats_new_type_arg", whatsNewType);
    outState.putBoolean("comments_showing", CommentsViewFragment.isCommentsVisible(this));
  }

}
