/*
 * Shows one FilrItem's details in a PopupWindow, placed either beside an anchor view or centred on
 * screen. The constructor builds a FileDetailsView from the popup layout, binds the item and
 * installs it as the content. show runs prepareWindow to configure the window, then works out a
 * screen position. A touch outside the window and the view's close button both go through dismiss,
 * which releases the details view and clears the content. After dismiss, contentView and
 * detailsView are null, so a later show throws from prepareWindow and setFile no longer rebinds.
 */
package com.novell.filr.android;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.util.BrandingUtil;

public class FileDetailsPopup {

	/**
	 * Null selects the centred placement in show.
	 */
	protected final View anchorView;
	private final PopupWindow popupWindow;
	private final WindowManager windowManager;
	private FileDetailsView detailsView;
	private FilrItem file;
	private View contentView;
	private FragmentActivity activity;
	
	/**
	 * No method here assigns this private field, so prepareWindow always takes the empty
	 * BitmapDrawable branch.
	 */
	private Drawable background = null;

	public FileDetailsPopup(FragmentActivity activity, FilrItem file, View anchor) {
		this.activity = activity;
		anchorView = anchor;
		popupWindow = new PopupWindow(activity);
		this.file = file;
		
		// ACTION_OUTSIDE events dismiss the popup and are consumed; returning false for every
		// other event lets the popup handle its own touches.
		popupWindow.setTouchInterceptor(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE ) {
					dismiss();
					return true;
				}
				return false;
			}
		});
		
		windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		// Runs last because it needs activity and file already assigned; it also sets contentView
		// through setContentView.
		initDetailsView(); 
	}
	
	/**
	 * Sets up the popup
	 * Assumes content view has already been set 
	 */
	private void prepareWindow() {
		// contentView is set by initDetailsView and cleared by dismiss, so calling show after
		// dismiss ends here.
		if(contentView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		onPrepareContent();

		if(background == null) {
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			popupWindow.setBackgroundDrawable(background);
		}
		
		// WRAP_CONTENT sizes the window to the details view; outside-touchable is what lets the
		// touch interceptor receive ACTION_OUTSIDE events.
		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		popupWindow.setContentView(contentView);
	}
	
	/**
	 * Creates the details view and sets it as the content view
	 */
	protected void initDetailsView() {
		detailsView = new FileDetailsView(getActivity(), null);
		detailsView.setLayoutAndBind(R.layout.file_details_popupwindow, file);
		detailsView.bindDetails(file);
	
		detailsView.setListenerOnCloseButton(new View.OnClickListener() {
			
			public void onClick(View v) {
				dismiss();
				
			}
		});
		
		// The popup layout must contain details_actionbar as a LinearLayout, or this cast or the
		// setBackground call fails.
		LinearLayout l = (LinearLayout) detailsView.findViewById(R.id.details_actionbar);
		l.setBackground(BrandingUtil.getRoundedViewHeaderDrawable(activity));
		
		setContentView(detailsView);
	}

	public void show(int index) {
		prepareWindow();

		// The vertical offset grows with index: index 0 or 1 gives 40, and index 3 gives 40 + 58 *
		// 2 = 156; both placement branches add it.
		int ypos = 40;
		if (index > 0) {
			ypos += 58 * (index - 1);
		}
		
		if (anchorView != null) {
			int[] location = new int[2];

			anchorView.getLocationOnScreen(location);

			Log.d("DetailsPopupWindow", "Left:" + location[0] + " top:"
					+ location[1] + " right:" + anchorView.getHeight()
					+ " bottom:" + anchorView.getWidth());

			// Anchor bounds in screen coordinates.
			Rect anchorRect = new Rect(location[0], location[1], location[0]
					+ anchorView.getWidth(), location[1]
					+ anchorView.getHeight());


			contentView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			int rootWidth = contentView.getMeasuredWidth();
			int width = contentView.getWidth();
			int rootHeight = contentView.getMeasuredHeight();

			Log.d("DetailsPopupWindow", "root width:" + rootWidth
					+ " root height" + rootHeight + " pixel width: " + width);

			int screenWidth = windowManager.getDefaultDisplay().getWidth();
			int screenHeight = windowManager.getDefaultDisplay().getHeight();
			
			Log.d("DetailsPopupWindow", "screen width:" + screenWidth);
			Log.d("DetailsPopupWindow", "screen height:" + screenHeight);
			
			
			// The popup starts 3 px right of the anchor, with its top at the anchor top plus the
			// index offset.
			int xpos = anchorRect.right+3;
		
			int ypos_ref = anchorRect.top + ypos;

			// If the popup is taller than the space from the anchor top to the screen bottom, it
			// is pinned near the bottom instead: with a 1280 screen, anchor top 900, height 500
			// and index 1, 500 > 380, so y = 40 + (1280 - 500 - 10) = 810.
			if(rootHeight > (screenHeight - anchorRect.top)) {
				ypos_ref = ypos + (screenHeight - rootHeight - 10);
			}
			
			popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xpos,
					ypos_ref);
		} else {
			//Display at the center of the screen
			
			// Determine width and height of view
			contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int width = contentView.getMeasuredWidth();
			int height = contentView.getMeasuredHeight();
			// Determine screen width and height
			int screenWidth = windowManager.getDefaultDisplay().getWidth();
			int screenHeight = windowManager.getDefaultDisplay().getHeight();
			
			// Centred, then shifted 3 px right and moved down by the index offset: an 800 px
			// screen and a 400 px view give x = 3 + 200 = 203.
			int xpos = 3 + (screenWidth - width)/2;
			int ypos_ref = ypos + (screenHeight - height)/2;
			
			// With no anchor, the activity's currently focused view serves as the parent for the
			// window.
			popupWindow.showAtLocation(this.getActivity().getCurrentFocus() , Gravity.NO_GRAVITY, xpos, ypos_ref);
		}
	}

	/**
	 * Sets the top-level content view
	 * @param  contentView  the top-level content view to display in the popup window
	 */
	public void setContentView(View contentView) {
		
		// Keeps the field and the window in step; dismiss passes null here to clear both.
		this.contentView = contentView;
		popupWindow.setContentView(contentView);
	}
	

	/**
	 * Sets the listener to be called when the window is dismissed.
	 * @param  listener  the listener
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popupWindow.setOnDismissListener(listener);
	}

	
	/**
	 * Set FileItem to display
	 * @param file
	 */
	public void setFile(FilrItem file){
		this.file=file;
		
		// After dismiss, detailsView is null, so the new file is only stored.
		if (detailsView!=null){
			detailsView.bindDetails(file);
		}
	}
	
	/**
	 * Called when the popup window is shown.
	 */
	protected void onPrepareContent() 
	{

	}

	/**
	 * Closes the popup window if its presently open
	 */
	public void dismiss()
	{
		// The null check turns every dismiss after the first into a no-op, for example a
		// close-button tap followed by an outside touch.
		if(detailsView != null){
			detailsView.release();
			detailsView= null;
			setContentView(null);
			popupWindow.dismiss();
		}
	}
	
	public FragmentActivity getActivity()
	{
		return activity ;
	}
}
