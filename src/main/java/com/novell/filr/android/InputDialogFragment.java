/*
 * Alert dialog that either shows a message or inflates a single text field. Dialog id 5 prefills
 * that field with the file item's name for a rename. The arguments bundle built by newInstance
 * carries every setting that onCreateDialog reads. Button clicks go to a DialogResultListener: the
 * fragment found by tag, otherwise the fragment found by id, otherwise the host activity. The
 * listener then reads the outcome through getFileItem or getInputText.
 */
package com.novell.filr.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.util.FileIconHelper;

public class InputDialogFragment extends AlertDialogFragment {
	/**
	 * Must be set before any button is clicked. onCreateDialog assigns it, and the cast fails if
	 * the resolved fragment or activity does not implement DialogResultListener.
	 */
	DialogResultListener listener2;
	
	private View dialogView;
	private EditText editText;
	private FilrItem fileItem;
	private String inputText;

	/**
	 * Both short overloads pass an empty tag, so the target fragment is then looked up by fragId.
	 */
	public static InputDialogFragment newInstance(int fragId, int dialogId, int iconId, int titleId, FilrItem fileItem, int positiveBtn,
												  int negativeBtn) {
		return newInstance(fragId, "", dialogId, iconId, titleId, "", fileItem, positiveBtn, negativeBtn);
	}
	
	public static InputDialogFragment newInstance(int fragId, int dialogId, int iconId,
												  int titleId, String message, FilrItem fileItem,
												  int positiveBtn, int negativeBtn) {
		return newInstance(fragId, "", dialogId, iconId, titleId, message, fileItem, positiveBtn,
						   negativeBtn);
	}
	
	public static InputDialogFragment newInstance(int fragId,
												  String fragTag, 
												  int dialogId,
												  int iconId,
												  int titleId,
												  String message,
												  FilrItem fileItem,
												  int positiveBtn,
												  int negativeBtn) {
		InputDialogFragment f = new InputDialogFragment();
	        
		Bundle args = new Bundle();
		args.putInt("frag_id", fragId);
		args.putString("frag_tag", fragTag);
		args.putInt("title", titleId);
		args.putInt("dialog_id", dialogId);
		args.putInt("icon", iconId);
		args.putString("message", message);
		args.putParcelable("file_item", fileItem);
		args.putInt("positive_button", positiveBtn);
		args.putInt("negative_button", negativeBtn);
		f.setArguments(args);
	
		return f;
	}
	
	public FilrItem getFileItem() {
		return fileItem;
	}

	public String getInputText() {
		return inputText;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		
		final int fragId  = args.getInt("frag_id");
		int titleId = args.getInt("title");
		final int dialogId = args.getInt("dialog_id");
		int positiveBtnId = args.getInt("positive_button");
		int negativeBtnId = args.getInt("negative_button");
		String message = args.getString("message");
		int iconId = args.getInt("icon");
		
		// This item comes from the arguments, and rename writes the new name into it for the
		// listener to read.
		fileItem = args.getParcelable("file_item");
		
		String fragTag = args.getString("frag_tag");
		Fragment f = null;
		
		// A non-empty tag takes priority over the id.
		if (!TextUtils.isEmpty(fragTag))
			f = getActivity().getSupportFragmentManager().findFragmentByTag(fragTag);
		else
			f = getActivity().getSupportFragmentManager().findFragmentById(fragId);
			
		// The input field is built only when the message is empty; with a message, editText stays
		// null.
		if (TextUtils.isEmpty(message)) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dialogView = inflater.inflate(R.layout.rename_file_dialog, null);
			assert dialogView != null;
		
			editText = (EditText) dialogView.findViewById(R.id.fileName);
			
			// Rename: prefill the current name and select it up to the extension.
			if (dialogId == 5) {
				String fileName = "";
				if (fileItem != null)
					fileName = fileItem.getName();
				
				editText.setText(fileName);
				if (FileIconHelper.indexOfExtension(fileName) > -1) {
					editText.setSelection(0, FileIconHelper.indexOfExtension(fileName));
				}
				else {
					// With no extension, the whole name is selected; for example, "notes" gives a
					// selection of 0 to 5. An empty or null name gives 0 to 0.
					int endpoint = 0;
					if (!TextUtils.isEmpty(fileName)) {
						endpoint = fileName.length();
					}
					editText.setSelection(0, endpoint);
				}
			}
		}

		if (f != null)
			listener2 = (DialogResultListener) f;
		else
			listener2 = (DialogResultListener) getActivity();
        
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        	.setPositiveButton(positiveBtnId, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			// For a rename, an input equal to a non-empty original name returns without
        			// telling the listener. Any other input, including an empty one, is stored on
        			// the item before the listener is notified.
        			if (fileItem != null && dialogId == 5) {
	        			if (editText != null) {
	        				String input = "";
	        				if (editText.getText() != null)
	        					input = editText.getText().toString();
	        				
	        				String origName = fileItem.getName();
	        				
	        				// Unchanged name: nothing to report.
	        				if (!TextUtils.isEmpty(origName) && origName.equals(input))
	        					return;
	        				
	        				fileItem.setName(input);
	        			}
        			}
        			else {
        				// For dialog 8 the text is copied to inputText, which getInputText
        				// returns.
        				if (dialogId == 8) {
        					inputText = "";
    	        			if (editText.getText() != null)
    	        				inputText = editText.getText().toString();
        				}
        			}
        				
        			listener2.onDialogPositive(InputDialogFragment.this, dialogId);
        		}
        	});
        	
        // A zero negative button id means the dialog has only a positive button.
        if (negativeBtnId > 0) {
        	builder.setNegativeButton(negativeBtnId, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			listener2.onDialogNegative(InputDialogFragment.this, dialogId);
        		}
        	});
        }
    	
    	// When a layout was built it replaces the message. Otherwise the message is shown.
    	if (TextUtils.isEmpty(message) && dialogView != null) 
    		builder.setView(dialogView);
    	else
    		builder.setMessage(message);
    		
    	if (titleId > 0)
    		builder.setTitle(titleId);
    		
    	if (iconId > 0)
    		builder.setIcon(iconId);
    		
    	final AlertDialog dialog = builder.create();
    	
    	// In both branches the positive button starts disabled and is enabled only while the field
    	// holds text. The rename prefill is set before the watcher is attached, so an unchanged
    	// name cannot be confirmed until it is edited.
    	if (dialogId == 8) {
    	
    		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
    			@Override
	    		public void onShow(DialogInterface diface) {
	    			Button btn = ((AlertDialog) diface).getButton(AlertDialog.BUTTON_POSITIVE);
	    			btn.setEnabled(false);
	    		}
	    	});
	    	
	    	if (editText != null) {
    			editText.addTextChangedListener(new TextWatcher() {
    			@Override
					public void afterTextChanged(Editable s) {
					}

    				@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
    			
    				@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
	    				Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    				if (s.length() > 0)
	    					btn.setEnabled(true);
	    				else
	    					btn.setEnabled(false);
    				}
    			});
    		}
    	}
    	else {
	    	dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	    		@Override
	    		public void onShow(DialogInterface diface) {
	    			// Focuses the field and asks for the soft keyboard so typing can start at
	    			// once.
	    			if (editText != null) {
		    			Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    				if (button != null)
		    	    		button.setEnabled(false);
		    			
		    			editText.requestFocus();
		    			
		    			InputMethodManager imm =
		    				(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);    
		    		}
	    		}
	    	});
    		
    		if (editText != null) {
    			editText.addTextChangedListener(new TextWatcher() {
    			@Override
					public void afterTextChanged(Editable s) {
					}

    				@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
    			
    				@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
	    				Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    				if (!TextUtils.isEmpty(s)) {
	    					if (button != null)
	    						button.setEnabled(true);
	    				}
	    				else {
	    					if (button != null)
	    						button.setEnabled(false);
	    				}
    				}
    			});
    		}
    	}
    	
    	return dialog;
	}
}
