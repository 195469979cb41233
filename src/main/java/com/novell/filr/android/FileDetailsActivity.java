/*
 * Shows details for one item in a FileDetailsFragment and offers share, delete and rename from the
 * options menu. Each onResume either sends an unconfigured app to login, or re-reads the item from
 * the intent, titles the action bar by file or folder, passes the item to the fragment and
 * requests its access settings. AccessCallback stores those settings on the item and, if the
 * activity is still live, invalidates the menu so onCreateOptionsMenu rebuilds it with the right
 * entries. Delete and rename dialogs report back through onDialogPositive, which starts the
 * matching service call with callbacks hosted on a retained fragment.
 */
package com.novell.filr.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.ShareRole;
import com.novell.filr.android.service.ShareSettings;
import com.novell.filr.android.util.BrandingUtil;
import com.novell.filr.android.util.FilrUtils;

public class FileDetailsActivity extends BaseFilrActivity implements DialogResultListener
{

	private FileDetailsFragment detailsFragment;
	private FilrItem item;
	private Menu optionsMenu;
	/**
	 * Created lazily by getFragment and then reused, so every callback shares one host.
	 */
	private RetainedFragment callbackHandler;
	
	/**
	 * Runs on every resume. The intent's item overwrites the field, and if the intent carries no
	 * item, the activity finishes before any request, even when an item was restored from saved
	 * state.
	 */
	private void launchCameraUpload()
	{
		Intent intent = getIntent();
		if( intent != null )
		{
			item = (FilrItem) intent.getParcelableExtra( "item" );
			
			if( item != null )
			{
				ActionBar actionBar = getSupportActionBar();
				
				if( item.isFolder() )
					actionBar.setTitle( getString( R.string.folder_details_title ) );
				else
					actionBar.setTitle( getString( R.string.file_details_title ) );
				
				if( detailsFragment != null )
					detailsFragment.setItem( item );
			}
		}
		
		if( item == null )
		{
			finish();
			return;
		}
		
		// The callback is hosted on the retained fragment, and its result reaches updateItem
		// through getHost().
		FilrRestService.requestAccess( this, item, new AccessCallback(item, getFragment()) );

	}
	
	private static class AccessCallback extends TaskCallback<ShareSettings>
	{
		private FilrItem fileItem;
		
		public AccessCallback(FilrItem fileItem, RetainedFragment host)
		{
			super(host);
			
			this.fileItem = fileItem;
		}

		@Override
		public void onError(int errorId, Throwable error)
		{
			Log.e("FileDetailsActivity", "Failed to get access object (" + errorId + ").", error);
		}

		@Override
		public void onResult( ShareSettings result )
		{
			fileItem.setAccess(result);
			// The activity is fetched from the host when the result arrives and skipped if it is
			// gone or finishing, since the request can outlive it.
			FileDetailsActivity activity = (FileDetailsActivity) getHost().getSherlockActivity();
			if (activity != null && !activity.isFinishing())
			{
				activity.updateItem(fileItem);
			}
		}
	}
	
	private void updateItem(FilrItem item)
	{
		this.item = item;
		// Invalidating the menu makes onCreateOptionsMenu run again with the item's new access
		// settings.
		ActivityCompat.invalidateOptionsMenu(this);
	}
	
	/**
	 * Looks up the tagged fragment first, so a recreated activity reuses the one already in the
	 * FragmentManager instead of adding a second. Being synchronized, concurrent first calls
	 * create only one.
	 */
	@Override
	public synchronized RetainedFragment getFragment()
	{
		FragmentManager fm = getSupportFragmentManager();
		if (callbackHandler == null)
		{
			callbackHandler = (RetainedFragment) fm.findFragmentByTag("FileDetailsActivityCallbackHandlerFragment");
			if (callbackHandler == null)
			{
				callbackHandler = new RetainedFragment();
				fm.beginTransaction().add(callbackHandler, "FileDetailsActivityCallbackHandlerFragment").commit();
			}
		}
		return callbackHandler;
	}

	@Override
	public void onDialogPositive( SherlockDialogFragment df, int id )
	{
		// Id 4 deletes the dialog's item, and id 5 renames it.
		if ( 4 == id )
		{
			// Both branches cast the dialog to InputDialogFragment to get the item it was opened
			// for.
			FilrItem item = ((InputDialogFragment) df).getFileItem();
			FilrRestService.deleteFile(this, item, new FilrMainActivity.DeleteFileCallback(getFragment(), item));
		}
		else if ( 5 == id )
		{
			FilrItem item = ((InputDialogFragment) df).getFileItem();

			FilrRestService.renameItem(this, item, new FilrMainActivity.RenameFileCallback(getFragment(), item) );
		}
	}

	@Override
	public void onDialogNegative( SherlockDialogFragment df, int id )
	{
		// No-op
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		if( savedInstanceState != null )
		{
			item = (FilrItem) savedInstanceState.getParcelable( "item" );
		}

		setContentView( R.layout.file_details_activity );
		
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setBackgroundDrawable(BrandingUtil.getViewHeaderDrawable(this));
	    actionBar.setDisplayShowTitleEnabled(true);
	    actionBar.setHomeButtonEnabled(true);
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setLogo( BrandingUtil.getMainPageLogo(this) );

	    detailsFragment = (FileDetailsFragment) getSupportFragmentManager().findFragmentById( R.id.fileDetailsFragment );
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.file_details_menu, menu);
		
		boolean isModifiableFile = true;

		// Needs a non-null item. The share entry is kept only when the sharing feature is
		// supported and the item reports access rights.
		if( !FeatureSupport.isSupported(FeatureSupport.Sharing) || !item.hasAccessRights())
		{
			menu.removeItem( R.id.share );
		}
		
		FilrItem parentEntry  = FilrDatabaseHelper.getParentEntry(this, item);
		
		ShareSettings access = item.getAccess();
		
		if (parentEntry != null) 
		{
			long parentId = parentEntry.getEntryId();
			// Negative ids mark the virtual top-level folders
			if( parentId == -103L || 
				parentId == -101L || 
				parentId == -104L ||
				(access != null && access.getRole() == ShareRole.Viewer) )
			{
				isModifiableFile = false;
			}
		}
		
		// When no parent entry is found, "more" is kept even for a Viewer role, because the role
		// is only checked inside the parent branch.
		if (!isModifiableFile) 
		{
			menu.removeItem( R.id.more );
		}
		
		optionsMenu = menu;
		return super.onCreateOptionsMenu( menu );
	}

	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Handle the hardware "menu" key
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// The menu may not have been created yet
			if (optionsMenu == null)
			{
				openOptionsMenu();
			}
			if (optionsMenu != null)
			{
				optionsMenu.performIdentifierAction(R.id.more, 0);
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean rval = true;
		
		switch( item.getItemId() )
		{
			case android.R.id.home:
				// Home just finishes the activity. The other actions use the fragment's item, not
				// this.item.
				finish();
				break;
			case R.id.share:
				if( FeatureSupport.isSupported( FeatureSupport.Sharing ) )
				{
					FilrMainActivity.shareItem(this, detailsFragment.getItem(), null);
				}
				break;
			case R.id.delete:
				FilrMainActivity.showDeleteDialog(this, detailsFragment.getItem());
				break;
			case R.id.rename:
				FilrMainActivity.showRenameDialog(this, detailsFragment.getItem());
				break;
			default:
				rval = super.onOptionsItemSelected( item );
				break;
		}
		
		return rval;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		if( ! FilrAppState.getInstance().isConfigured() )
		{
			FilrUtils.startLoginActivity(this);
		}
		else
		{
			launchCameraUpload();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState( outState );
		// Restored in onCreate, then overwritten from the intent in onResume.
		outState.putParcelable( "item", this.item );
	}
}
