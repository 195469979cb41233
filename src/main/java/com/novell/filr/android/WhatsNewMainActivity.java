/*
 * Hosts a screen of folder list, file list, file view and comments fragments, laid out for phone,
 * wide or tablet widths. onCreate picks the layout by width in dp and hides the file view, and
 * also hides the comments unless they were saved as showing. showFileView swaps the file list for
 * the file view through a FILEVIEW back stack entry, and unregisterStatusReceiver slides the
 * folder list in or out. Visibility of all three is saved in onSaveInstanceState and reapplied in
 * onCreate and onRestoreInstanceState. onResume sends an unconfigured app to login and otherwise
 * refreshes the folder list's offline view.
 */
package com.novell.filr.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.util.BrandingUtil;
import com.novell.filr.android.util.FilrUtils;

public class WhatsNewMainActivity extends BaseFilrActivity
{
	/*
	 * The file list and the file view share one pane; showing the file view
	 * hides the file list.
	 */

	private boolean isWideLayout;
	/**
	 * Restored from the saved state in onCreate; it is false on a fresh start, so the comments
	 * fragment starts hidden.
	 */
	private boolean commentsShowing;

	private Fragment findFragment( int fragmentId )
	{
		FragmentManager fm = getSupportFragmentManager();
		return fm.findFragmentById( fragmentId );
	}
	
	/**
	 * Width in dp is pixels divided by density: 1080 px at density 3.0 gives 360 dp and false,
	 * while 1600 px at 2.0 gives 800 dp and true. The 533 dp threshold matches the one onCreate
	 * uses for the wide layout.
	 */
	public static boolean isWideScreen(Context ctx)
	{
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        int dpiWidth = (int)(metrics.widthPixels / metrics.density); 
        return (dpiWidth >= 533);
	}
	
	/**
	 * False both for a missing fragment and for one added in code rather than declared in the
	 * layout.
	 */
	private static boolean isFragmentInLayout( Fragment f )
	{
		return f != null && f.isInLayout();
	}
	
	/**
	 * Only refreshes the folder list's offline view; nothing happens if that fragment is not in
	 * the current layout.
	 */
	private void reloadFolderList()
	{
		launchCameraUpload();
	}

	public void showFileView( FilrItem item, boolean show )
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations( android.R.anim.fade_in, android.R.anim.fade_out );
		FileViewFragment fileFragment = (FileViewFragment) fm.findFragmentById( R.id.fileViewFragment );
		WhatsNewFileListFragment listFragment = (WhatsNewFileListFragment) fm.findFragmentById( R.id.whatsNewFileListFragment );

		// The file view is shown only when it exists, is currently hidden and show is true; the
		// hide, the show and the back stack entry go into one transaction, so back undoes them
		// together.
		if( fileFragment != null && fileFragment.isHidden() && show )
		{
			ft.hide( listFragment );
			ft.show( fileFragment );
			
			if( item != null )
			{
				fileFragment.showItem( item );
			}
			
			ft.addToBackStack( "FILEVIEW" );
		}
		else
		{
			// Every other case pops back to and including the FILEVIEW entry, reversing the
			// earlier hide and show; with no such entry nothing is popped, and the empty
			// transaction below is still committed.
			fm.popBackStack( "FILEVIEW", FragmentManager.POP_BACK_STACK_INCLUSIVE );			
		}
		
		ft.commit();
	}
	
	public void launchCameraUpload()
	{
		WhatsNewFolderListFragment folderListFragment = (WhatsNewFolderListFragment) getSupportFragmentManager().findFragmentById( R.id.whatsNewFolderListFragment );
		if( folderListFragment != null ) {
			folderListFragment.updateOfflineView();
		}
	}
	
	/**
	 * Toggles the folder list with a slide animation, showing it when hidden and hiding it when
	 * shown, and tells the file list and file view slide icons the new state. The folder list must
	 * exist in the layout, since isHidden is called on it directly.
	 */
	protected void unregisterStatusReceiver()
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		WhatsNewFolderListFragment folderListFragment = (WhatsNewFolderListFragment) findFragment( R.id.whatsNewFolderListFragment );
		WhatsNewFileListFragment fileListFragment = (WhatsNewFileListFragment) findFragment( R.id.whatsNewFileListFragment );
		FileViewFragment fileViewFragment = (FileViewFragment) findFragment( R.id.fileViewFragment );
		
		ft.setCustomAnimations( 
			R.anim.slide_in_left, 
			R.anim.slide_out_left );

		if( folderListFragment.isHidden() )
		{
			ft.show( folderListFragment );

			if( isFragmentInLayout( fileListFragment ) )
			{
				fileListFragment.updateSlideIcon( true );
			}

			if( isFragmentInLayout( fileViewFragment ) )
			{
				fileViewFragment.setSlideIcon( true );
			}
		}
		else
		{
			ft.hide( folderListFragment );

			if( isFragmentInLayout( fileListFragment ) )
			{
				fileListFragment.updateSlideIcon( false );
			}

			if( isFragmentInLayout( fileViewFragment ) )
			{
				fileViewFragment.setSlideIcon( false );
			}
		}
		ft.commit();
	}
	
	@Override
	public void onBackPressed() 		
	{
		super.onBackPressed();
		
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	        
		// The layout is chosen by width in dp: 800 and above gets the tablet layout, 533 to 799
		// the wide one, and anything narrower the phone one. For example, 600 dp gives
		// whats_new_wide with isWideLayout true.
		int dpiWidth = (int)(getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density); 

		if( dpiWidth >= 800 )
		{
			setContentView( R.layout.whats_new_tablet );
			isWideLayout = true;
		}
		else if( dpiWidth >= 533 )
		{
			setContentView( R.layout.whats_new_wide );
			isWideLayout = true;
		}
		else
		{
			setContentView( R.layout.whats_new_phone );
			isWideLayout = false;
		}

		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable( BrandingUtil.getMainHeaderDrawable( this ) );
		bar.setStackedBackgroundDrawable( BrandingUtil.getMainHeaderDrawable( this ) );
		bar.setDisplayShowTitleEnabled( false );
		bar.setDisplayHomeAsUpEnabled( true );
		bar.setDisplayUseLogoEnabled( true );
		bar.setLogo( BrandingUtil.getMainPageLogo( this ) );
		
	        FileViewFragment fileViewFragment = (FileViewFragment) getSupportFragmentManager().findFragmentById(  R.id.fileViewFragment );
	
		// The file view always starts hidden, which lets the isHidden check in showFileView pass
		// the first time a file is opened.
		if( fileViewFragment != null )
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide( fileViewFragment );
			ft.commit();
		}

		/*
		 * Hide the comments fragment unless it was showing before.
		 */
		if( savedInstanceState != null )
		{
			commentsShowing = savedInstanceState.getBoolean( "commentsShowing" );
		}
			
		if( !commentsShowing )
		{
			CommentsViewFragment commentsViewFragment = (CommentsViewFragment) getSupportFragmentManager().findFragmentById(  R.id.commentsViewFragment );
		
			if( commentsViewFragment != null )
			{
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.hide( commentsViewFragment );
				ft.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = new MenuInflater( this );
		inflater.inflate( R.menu.whatsnew, menu );

		return( super.onCreateOptionsMenu( menu ) );
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		boolean result = super.onKeyDown( keyCode, event );

		return result;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean result = true;
		Intent intent;

		switch( item.getItemId() )
		{
		// FLAG_ACTIVITY_CLEAR_TOP returns to an existing home activity instance and closes the
		// activities above it, this one included.
		case android.R.id.home:
		{
			intent = new Intent( this, FilrHomePagerActivity.class );
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			startActivity( intent );
			break;
		}
		case R.id.settings:
			startActivity( new Intent( this, FilrPreferences.class ) );
			break;
		default:
			result = super.onOptionsItemSelected( item );	
		}
		
		return result;
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
		
		// This runs after onCreate has hidden the file view, so a saved true shows it again
		// without an item, while false pops any FILEVIEW entry.
		boolean fileViewActive = savedInstanceState.getBoolean( "fileViewShowing", false );	
		showFileView( null, fileViewActive );
		
		boolean listClosed = savedInstanceState.getBoolean( "folderListClosed", false );	
		// A closed folder list is hidden again only in the wide and tablet layouts; on phones the
		// saved flag is ignored.
		if( listClosed && isWideLayout )
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			WhatsNewFolderListFragment folderListFragment = (WhatsNewFolderListFragment) findFragment( R.id.whatsNewFolderListFragment );
			WhatsNewFileListFragment fileListFragment = (WhatsNewFileListFragment) findFragment( R.id.whatsNewFileListFragment );
			FileViewFragment fileViewFragment = (FileViewFragment) findFragment( R.id.fileViewFragment );
			ft.hide( folderListFragment );

			if( fileListFragment != null && fileListFragment.isInLayout() )
			{
				fileListFragment.updateSlideIcon( false );
			}
			if( fileViewFragment != null && fileViewFragment.isInLayout() )
			{
				fileViewFragment.setSlideIcon( false );
			}
			ft.commit();
		}	
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	        
		 if( !FilrAppState.getInstance().isConfigured() )
	        {
			// Force user to re-login before reloading file list
			FilrUtils.startLoginActivity( this );
		}
		else
		{
			reloadFolderList();
		}
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		
		WhatsNewFolderListFragment folderListFragment = (WhatsNewFolderListFragment) findFragment( R.id.whatsNewFolderListFragment );
		// A folder list that is missing counts as closed.
		outState.putBoolean( "folderListClosed", folderListFragment == null || folderListFragment.isHidden() );
		
		FileViewFragment fileViewFragment = (FileViewFragment) findFragment( R.id.fileViewFragment);
		outState.putBoolean( "fileViewShowing", ( fileViewFragment != null && !fileViewFragment.isHidden() ) );
		// Read back in onCreate, which keeps the comments fragment visible only when this was
		// true.
		outState.putBoolean( "commentsShowing", CommentsViewFragment.isCommentsVisible( this ) );
	}
	
}
