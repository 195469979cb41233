/*
 * Shows the comment thread of one item as an overlay panel and lets the user post a new top-level
 * comment or a reply to an existing one. showItem records the item and the screen state, starts a
 * server fetch through refreshComments and restarts the cursor loader, whose results reach
 * showCursor and fill the list adapter. setViewType switches between the list, loading and edit
 * screens, and bindSendButton wires the matching send button to FilrRestService.replyToComment
 * with addCommentCallback, whose success path fetches again. The editMode flag is shared by these
 * paths so that fetch and load results don't pull the user out of a form mid-edit, and
 * onSaveInstanceState and onCreateView carry the same fields across recreation.
 */
package com.novell.filr.android;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.NetworkMonitor;
import com.novell.filr.android.service.RemoteFileFetcher;
import com.novell.filr.android.service.ResultCallback;
import com.novell.filr.android.util.BrandingUtil;
import com.novell.filr.android.util.FilrUtils;

public class CommentsViewFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks {
	/**
	 * Every send button hands this to replyToComment. It is built in onCreateView. On success it updates
	 * the reply count and refreshes the thread; on error it turns the status code into a login
	 * screen or a toast.
	 */
	protected ResultCallback<Long> addCommentCallback;

	/**
	 * Primary screen state for setViewType: 1 is the list, 5 is loading, 2 is an edit form. It is
	 * saved and restored across recreation.
	 */
	private int viewType;
	/**
	 * Only read when viewType is 2: 4 selects the reply form, and any other value selects the
	 * new-comment form (the new-comment button passes 3).
	 */
	private int secondViewType;

	/**
	 * Set in onCreateView, so showItem, which restarts the loader through it, must not run before
	 * the view exists.
	 */
	private LoaderManager loaderManager = null;
	private RelativeLayout commentsHeaderView;
	private LinearLayout commentsListView;
	private LinearLayout newCommentView;
	private View replyCommentView;
	private LinearLayout commentsLoadingView;
	private TextView loadingTextView;
	private TextView commentsTitleView;
	private TextView newCommentTitleView;
	private EditText replyEditText;
	private EditText newCommentEditText;
	private ImageButton newCommentImageButton;
	private Button replyButton;
	private Button newCommentButton;
	private ListView commentsList;
	private ListCursorAdapter commentsAdapter;

	/**
	 * The item whose comments are shown; its entry id keys both the loader URI and the remote
	 * fetch. While it is null, onCreateLoader returns null and refreshComments does nothing.
	 */
	private FilrItem currentItem;
	/**
	 * True in the list and loading states. showCursor only updates the title while it is true, and
	 * onHiddenChanged treats false as an open form.
	 */
	private boolean inCommentsView = true;
    /**
     * Id of the comment to select once the cursor loads. showCursor only selects when it is above
     * 0, so -1 means no selection; it is set by showItem and by a successful post.
     */
    private long currentCommentId = -1L;
    private ImageView replyUserIcon;
    
    private TextView replyOriginalMessageView;
    private TextView replyDateView;
    private TextView replyUserNameView;
    /**
     * Draft reply text that setViewType puts back into the reply box. showReply clears it so a new
     * reply starts empty, and restoring from saved state refills it.
     */
    private String replyMessage	= "";

    /**
     * Draft new-comment text, handled like replyMessage; the new-comment button clears it before
     * opening the form.
     */
    private String newMessage	= "";
    /**
     * URL a reply is posted to. setViewType rebinds the reply button to it each time the reply
     * form opens.
     */
    private String replyCommentUrl;
    
    //when true it prevents the UI from restoring itself to the non edit mode (default).
    private boolean editMode = false;
    
	/**
	 * Inside the two what's-new activities the title is the item name, two spaces, the short
	 * comments label and the count, for example "<name>  <label> (3)". It stays empty if there is
	 * no item. Everywhere else, including when getActivity() is null, it is the given title plus
	 * the count, such as "Comments (3)".
	 */
	private String buildTitle(String title, int count) {
		String result = "";
		FragmentActivity a = getActivity();
		if (a != null && (a instanceof WhatsNewMainActivity || a instanceof WhatsNewFileListActivity)) {
			if (currentItem != null) {
				result = currentItem.getName() + "  " + getString(R.string.small_coments_title) + " (" + count + ")";
			}
		} else {
			result = title + " (" + count + ")";
		}
		return result;
	}
	/**
	 * Each button is enabled only when its own box holds something other than whitespace, so "   "
	 * leaves it disabled. This runs on every text change in either box.
	 */
	private void updateSendButtons(){
		replyButton.setEnabled(false);
		newCommentButton.setEnabled(false);
		if( ! TextUtils.isEmpty( replyEditText.getText().toString().trim() ) ){
			replyButton.setEnabled(true);
		}
		if( ! TextUtils.isEmpty( newCommentEditText.getText().toString().trim() ) ){
			newCommentButton.setEnabled(true);
		}
	}
	private void setViewType(int type, int secondType) {
		this.viewType = type;
		this.secondViewType = secondType;

		switch (type) {
		case 1: // comments list
			inCommentsView = true;
			commentsLoadingView.setVisibility(View.INVISIBLE);
			commentsHeaderView.setVisibility(View.VISIBLE);
			commentsListView.setVisibility(View.VISIBLE);
			newCommentView.setVisibility(View.INVISIBLE);
			replyCommentView.setVisibility(View.INVISIBLE);
			// Relies on the loading text view having a left compound drawable at index 0.
			loadingTextView.getCompoundDrawables()[0].setVisible(false, false);
			break;

		case 5: // loading
			inCommentsView = true;
			commentsHeaderView.setVisibility(View.VISIBLE);
			commentsListView.setVisibility(View.INVISIBLE);
			commentsLoadingView.setVisibility(View.VISIBLE);
			loadingTextView.setText(R.string.loading);
			loadingTextView.getCompoundDrawables()[0].setVisible(true, true);
			newCommentView.setVisibility(View.INVISIBLE);
			replyCommentView.setVisibility(View.INVISIBLE);
			break;

		case 2: // new comment or reply
			inCommentsView = false;
			commentsHeaderView.setVisibility(View.INVISIBLE);
			commentsListView.setVisibility(View.INVISIBLE);
			commentsLoadingView.setVisibility(View.INVISIBLE);
			if (secondViewType == 4) { // reply to a comment
				newCommentView.setVisibility(View.INVISIBLE);
				replyCommentView.setVisibility(View.VISIBLE);
				replyEditText.requestFocus();
				// Binding the send button also sets editMode to true, so fetch and load callbacks
				// that arrive later leave this form on screen.
				bindSendButton(replyCommentUrl, false);
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(replyEditText, InputMethodManager.SHOW_IMPLICIT);
				// A draft survives a return to this form, for example after recreation. Callers
				// that open a fresh form clear the draft first, so the box starts empty.
				if (replyMessage != null && replyMessage.length() > 0) {
					replyEditText.setText(replyMessage);
				} else {
					replyEditText.setText("");
				}
			}
			else {
				newCommentView.setVisibility(View.VISIBLE);
				replyCommentView.setVisibility(View.INVISIBLE);
				newCommentEditText.requestFocus();
				if (currentItem != null) {
					newCommentTitleView.setText(getString(R.string.new_comment_title) + " " + currentItem.getName());
					// The new-comment button is only rebound when an item is present; otherwise it
					// keeps whatever listener it had before.
					bindSendButton(currentItem.getEntryUrl(),true);
				}
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(newCommentEditText, InputMethodManager.SHOW_IMPLICIT);
				if (newMessage != null && newMessage.length() > 0) {
					newCommentEditText.setText(newMessage);
				} else {
					newCommentEditText.setText("");
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows or hides the panel with a fade. Showing a hidden panel pushes a "COMMENTS" back-stack
	 * entry so Back hides it again, and hiding pops that entry inclusively. If the panel is
	 * already in the requested state, an empty transaction is committed. Nothing happens when no
	 * fragment sits at that id.
	 */
	public static void setCommentsVisible(FragmentActivity a, boolean vis) {
		FragmentManager fm = a.getSupportFragmentManager();
		CommentsViewFragment f = (CommentsViewFragment) fm
				.findFragmentById(R.id.commentsViewFragment);
		if (f != null) {
			FragmentManager fragmentManager = a.getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			if (f.isHidden()) {
				if (vis) {
					fragmentTransaction.show(f);
					fragmentTransaction.addToBackStack("COMMENTS");
				}
			} else if (vis == false) {
				fragmentTransaction.hide(f);
				fm.popBackStack("COMMENTS", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			// Allows the call after the activity has saved its state, for example from async
			// callbacks, accepting that the change may not survive a restore.
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Picks the button and text box for the form and replaces the button's click listener. The URL
	 * and the new-comment flag are fixed at bind time. On click, editMode is cleared, the trimmed
	 * text is sent through replyToComment, and the panel returns to the list before the result
	 * arrives at addCommentCallback.
	 */
	private void bindSendButton(final String url, final boolean isNewComment) {

		Button b;
		EditText edit;
		if (isNewComment) {
			b = newCommentButton;
			edit = newCommentEditText;
		} else {
			b = replyButton;
			edit = replyEditText;
		}

		if ((b != null) && (edit != null)) {
			editMode = true;
			final EditText input = edit;
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					editMode = false;
					String comment = "";
					if ((input.getText() != null)) {
						comment = input.getText().toString().trim();
					}
					FilrUtils.hideKeyboard(getActivity(), v);
					setViewType(1,0);
					// currentItem and addCommentCallback are read when the button is clicked, not
					// when it is bound.
					FilrRestService.replyToComment(getActivity()
							.getApplicationContext(), url,
							currentItem.getName(), comment,
							isNewComment, addCommentCallback);
				}

			});
		}
	}
	/**
	 * True only when the fragment exists, was placed through the layout, and is not hidden.
	 */
	public static boolean isCommentsVisible(FragmentActivity a){
		FragmentManager fm = a.getSupportFragmentManager();
		CommentsViewFragment f = (CommentsViewFragment) fm.findFragmentById(R.id.commentsViewFragment);
		if(f != null && f.isInLayout() && !f.isHidden()){
			return true;
		}
		return false;
	}
	/**
	 * Asks RemoteFileFetcher to pull this item's comments from the server. Both callbacks ignore
	 * the result and only switch to the list unless the user is editing; the rows themselves reach
	 * the list through the loader and showCursor.
	 */
	private void refreshComments(){
		if (currentItem != null) 
		{
			RemoteFileFetcher fileFetcher = new RemoteFileFetcher(
					getActivity().getApplicationContext());
			fileFetcher.fetchRemote(currentItem.getEntryId(), currentItem
					.getEntryUrl(), new ResultCallback<Integer>() {

				public void onError(int statusCode, Throwable t) {
					FragmentActivity a = getActivity();
					// The fetch may finish after the fragment has detached or the activity is
					// finishing, in which case the screen is left alone.
					if (a == null || a.isFinishing()) {
						return;
					}
					if(!editMode){
						setViewType(1,0);
					}
					
				}

				public void onSuccess(Integer id) {
					FragmentActivity a = getActivity();
					if (a == null || a.isFinishing()) {
						return;
					}
					//if we are not in edit mode set the right view by default.
					if(!editMode){
						setViewType(1,0);
					}
				}

			});
		}
	}
	/**
	 * Fills the reply form with the original comment's author, date and text, then opens it.
	 * editMode is set and the draft cleared before setViewType(2, 4), so the form opens empty and
	 * stays open. A null or zero-height icon leaves the previous image in place.
	 */
	public void showReply(Bitmap icon, String originalMessage,String date, String displayName, String url) 
	{
		editMode = true;
		replyMessage = "";
		replyCommentUrl = url;
		if(icon != null && icon.getHeight() > 0){
			replyUserIcon.setImageBitmap(icon);
		}
		replyOriginalMessageView.setText(originalMessage);
		replyDateView.setText(date);
		replyUserNameView.setText(displayName);
		setViewType(2, 4);
		bindSendButton(url,false);
	}
	/**
	 * The title and the switch to the list happen only for a non-empty cursor while in the list
	 * state. Every cursor, even an empty or null one, is still swapped into the adapter. After a
	 * post, currentCommentId holds the new comment's id, so its row is selected; the bound check
	 * skips positions at or beyond the list's count.
	 */
	public void showCursor(android.support.v4.content.Loader<Cursor> loader, Cursor data) 
	{
		if(data !=null && data.getCount() > 0 && inCommentsView){
			commentsTitleView.setText(buildTitle(getString( R.string.coments_title), data.getCount()));
			if(!editMode){
				setViewType(1,0);
			}
		}
		commentsAdapter.changeCursor(data);
		if(currentCommentId > 0){
			int pos = commentsAdapter.findPositionById(currentCommentId);
			if(pos < commentsList.getCount())
				commentsList.setSelection(pos);
		}
	}
	/**
	 * Entry point for showing an item. reload=true clears editMode so the fetch result can return
	 * to the list. The title shows a count of 0 until a cursor arrives. The new-comment button
	 * appears only while the app state is configured and active. A fetch runs only for the list
	 * and loading states, but the loader is always restarted under id 0 so onCreateLoader builds
	 * the URI for the new item.
	 */
	public void showItem(FilrItem parentItem,long pId, int firstViewType,int secondViewType,boolean reload){
		this.currentCommentId = pId;
		this.currentItem = parentItem;
		if(reload){
			this.editMode = false;
		}
		setViewType(firstViewType, secondViewType);
		commentsTitleView.setText(buildTitle(getString( R.string.coments_title), 0));
		if( FilrAppState.getInstance().isConfigured() && FilrAppState.getInstance().isActive() ){
			newCommentImageButton.setVisibility(View.VISIBLE);
		}else{
			newCommentImageButton.setVisibility(View.GONE);
		}
		if(firstViewType == 1 || firstViewType == 5){
			refreshComments();
		}
		loaderManager.restartLoader(0, null,this);
	}
	/**
	 * Loads the comment rows stored for the current item from the provider's comments URI with the
	 * entry id appended, ordered ascending by the Lineage column.
	 */
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Uri commentsUri;
		if( currentItem != null){
			commentsUri = Uri.withAppendedPath(FilrDatabaseProvider.COMMENTS_URI, String.valueOf(currentItem.getEntryId()));
			return(new android.support.v4.content.CursorLoader(getActivity(), commentsUri, null, null, null, "Lineage ASC"));
		}else{
			return null;
		}
			
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
	{
	
		View v = inflater.inflate(R.layout.comments_view_fragment, null);
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
		       //we just return the state, which is true in order to disable any interaction with the views below
				return true;
			}
		});
		loaderManager = getLoaderManager();
		commentsHeaderView = (RelativeLayout) v.findViewById(R.id.commentsViewHeader);
		//Assign dynamic drawable for the header.
		commentsHeaderView.setBackground(BrandingUtil.getViewHeaderDrawable(getActivity()));
		commentsListView = (LinearLayout) v.findViewById(R.id.commentsListView);
		newCommentView = (LinearLayout) v.findViewById(R.id.newCommentView);
		newCommentView.setBackgroundColor(BrandingUtil.getFormBackgroundColor(getActivity()));
		replyCommentView = (View) v.findViewById(R.id.replyCommentView);
		replyCommentView.setBackgroundColor(BrandingUtil.getFormBackgroundColor(getActivity()));
		replyButton = (Button) v.findViewById(R.id.reply_comment_button);
		newCommentButton = (Button) v.findViewById(R.id.new_comment_add_button);
		newCommentTitleView = (TextView)v.findViewById(R.id.newCommentTitle);
		replyEditText = (EditText) v.findViewById(R.id.replyCommentEditText);
		newCommentEditText = (EditText) v.findViewById(R.id.newComentEditText);
		commentsTitleView = (TextView) v.findViewById(R.id.commentsTitleView);
		commentsList = (ListView) v.findViewById(R.id.comments_tree_list);
		commentsLoadingView = (LinearLayout) v.findViewById(R.id.commentsListLoadingView);
		loadingTextView = (TextView) v.findViewById(R.id.commentsloadingTextView);
		replyUserIcon = (ImageView)v.findViewById(R.id.reply_comment_user_Icon);
	    replyOriginalMessageView = (TextView) v.findViewById(R.id.replyCommentOriginalMsg);
	    replyDateView = (TextView)v.findViewById(R.id.replyCommentDate);
	    replyUserNameView = (TextView)v.findViewById(R.id.replyCommentToID);
		ImageButton button = (ImageButton) v.findViewById(R.id.comments_slideButton);
		button.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View pView) 
			{
				setCommentsVisible(getActivity(),false);
			}
		});
		newCommentImageButton = (ImageButton) v.findViewById(R.id.newCommentButton);
		newCommentImageButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View pView) 
			{
				newMessage = "";
				setViewType(2, 3);
			}
		});
		// The adapter starts without a cursor; showCursor and onLoaderReset swap cursors in and
		// out.
		commentsAdapter = new ListCursorAdapter(getActivity(), null, 2, this);
		commentsList.setAdapter(commentsAdapter);
		commentsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);        
		commentsList.setSelector(R.drawable.highlight);
		commentsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> l, View view, int pos, long id) 
			{
			}
		});
		//if we have to enable/disable the reply/add comment button.
		TextWatcher textWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				updateSendButtons();
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		};
		replyEditText.addTextChangedListener(textWatcher);
		newCommentEditText.addTextChangedListener(textWatcher);
		
		// Reads back the fields written by onSaveInstanceState, then replays showItem. Because the
		// restored editMode is passed as reload, an open edit is first set to false; for view type
		// 2, setViewType's bindSendButton sets it back to true.
		if (savedInstanceState != null) {
			currentItem = savedInstanceState.getParcelable("currentItem");
			viewType = savedInstanceState.getInt("viewType");
			secondViewType = savedInstanceState.getInt("secondViewType");
			newMessage = savedInstanceState.getString("newMessage");
			replyMessage = savedInstanceState.getString("replyMessage");
			replyCommentUrl = savedInstanceState.getString("replyCommentUrl");
			currentCommentId = savedInstanceState.getLong("currentCommentId");
			editMode = savedInstanceState.getBoolean("editMode");
			Bitmap bm = savedInstanceState.getParcelable("userBitmap");
			if(bm !=null){
				replyUserIcon.setImageBitmap(bm);
			} 
			replyOriginalMessageView.setText(savedInstanceState.getString("replyCommentMessage"));
			replyDateView.setText(savedInstanceState.getString("dateText"));
			replyUserNameView.setText(savedInstanceState.getString("userNameText"));
			if(currentItem!= null){
				showItem(currentItem, currentCommentId, viewType, secondViewType,editMode);
			}
		}
		// Sets the buttons for the initial box contents. Later changes reach updateSendButtons
		// through the text watcher.
		updateSendButtons();
		// Created after the restored showItem runs; this is still in time, because the send
		// listeners read this field only when clicked.
		addCommentCallback = new ResultCallback<Long>() {

			public void onError(int statusCode, Throwable t) {
				FragmentActivity activity = getActivity();
				if (activity == null || activity.isFinishing()) {
					return;
				}
				Log.e("CommentsViewFragment", "Error adding comment: " + statusCode, t);
				
				String toastMsg;
				// 401 opens the login screen with no toast. 403 and 404 get their own messages,
				// and any other positive status is shown in the generic message (500 gives the
				// failure text with 500). A status of 0 or below means no HTTP status, so the
				// message reports no connection when offline and a plain failure otherwise.
				switch (statusCode) {
					case 401:
						FilrUtils.startLoginActivity(activity);
						return;
					case 403:
						toastMsg = activity.getString(R.string.insufficient_rights);
						break;
					case 404:
						toastMsg = activity.getString(R.string.file_not_found);
						break;
					default:
						if(statusCode > 0){
							toastMsg = activity.getString(R.string.failed_to_add_comment, statusCode);
						}else if(!NetworkMonitor.getInstance(activity).isConnected()) {
							toastMsg = activity.getString(R.string.error_no_connection);
						}else{
							toastMsg = activity.getString(R.string.failed_to_add_comment);
						}
						break;
				}
				Context context = getActivity().getApplicationContext();
				Toast.makeText(context, toastMsg,Toast.LENGTH_SHORT).show();
			}
			// Inside the what's-new activities, the item's reply count is raised by one (2 becomes
			// 3) and stored. The new comment's id is then kept so showCursor selects it after the
			// refresh.
			public void onSuccess(Long id) {
				Activity p = getActivity();
				if (p != null && !p.isFinishing()){
					//Update the reply count of the item
					if((p instanceof WhatsNewMainActivity) || (p instanceof WhatsNewFileListActivity)){
						if (currentItem != null) {
							currentItem.setReplyCount(currentItem.getReplyCount()+1);
							FilrDatabaseHelper.updateWhatsNewReplyCount(p.getApplicationContext(),
							currentItem);
						}
					}
					currentCommentId = id;
					refreshComments();
				}
			}
		};
		return v;
	}
	/**
	 * If the panel is hidden while a form is open, it is shown again and switched to the list, so
	 * leaving a form returns to the thread rather than closing the panel.
	 */
	public void onHiddenChanged(boolean hidden){
		if(hidden && !inCommentsView){
			setCommentsVisible(getActivity(),true);
			setViewType(1, 0);
		}
		super.onHiddenChanged(hidden);
	}
	public void onLoadFinished(android.support.v4.content.Loader loader, Object data){
		showCursor(loader, (Cursor)data);
	}
	public void onLoaderReset(android.support.v4.content.Loader loader) {
		// Drops the adapter's cursor so it no longer holds the one the loader is releasing.
		commentsAdapter.changeCursor(null);
	}
	public void onResume(){
		super.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("currentItem", currentItem);
		outState.putInt("viewType", viewType);
		outState.putInt("secondViewType", secondViewType);
		outState.putString("replyMessage", replyEditText.getText().toString());
		outState.putString("replyCommentUrl", replyCommentUrl);
		outState.putString("newMessage", newCommentEditText.getText().toString());
		outState.putBoolean("inCommentsView", inCommentsView);
		outState.putLong("currentCommentId",currentCommentId);
		outState.putBoolean("editMode", editMode);
		outState.putParcelable("userBitmap",((BitmapDrawable)replyUserIcon.getDrawable()).getBitmap());
		outState.putString("replyCommentMessage",replyOriginalMessageView.getText().toString());
		outState.putString("dateText",replyDateView.getText().toString());
		outState.putString("userNameText",replyUserNameView.getText().toString());
		
	}
}
