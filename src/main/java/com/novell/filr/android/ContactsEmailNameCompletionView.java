/*
 * Compound view where the user types a comma-separated list of email addresses, with suggestions
 * drawn from the device contacts when local search is on. setSearchLocalContacts has to be called
 * before init, because init decides then whether to attach EmailCursorAdapter; init also inflates
 * the layout and stores the selection listener. While the user types, the adapter's background
 * query matches contact names or emails by prefix. Picking a row inserts its email, notifies the
 * listener and hides the keyboard, and getEmailAddresses splits the raw text on commas for the
 * caller.
 */
package com.novell.filr.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.novell.filr.android.service.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class ContactsEmailNameCompletionView extends RelativeLayout {
	private MultiAutoCompleteTextView nameInput;
	private Handler handler;
	private final Timer timer;
	private Context context;	
	private EmailCursorAdapter emailAdapter;
	private List<HashMap<String,String>> suggestions = new ArrayList<HashMap<String,String>>();
	private ProgressBar progressBar;
	private ShareNameCompletionView.RecipientSelectListener completionListener;
	private boolean searchLocalContacts;
	private HashMap<Long,Contact> contactsById = new HashMap<Long,Contact>();
	private boolean externalAllowed;

	/**
	 * Only stores the context; the child views don't exist until init runs.
	 */
	public ContactsEmailNameCompletionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.timer = new Timer();
	}

	/**
	 * Must run once before getEmailAddresses, which reads nameInput.
	 */
	public void init(ShareNameCompletionView.RecipientSelectListener listener) {	
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.email_name_completion_view, this);
			assert view != null;
			
			nameInput = (MultiAutoCompleteTextView)view.findViewById(R.id.nameAutoCompleteTextView);
			if (searchLocalContacts) {
				String[] projection = new String[] {
				        ContactsContract.Data._ID,
				        ContactsContract.Data.DISPLAY_NAME,
				        ContactsContract.CommonDataKinds.Email.DATA
				};
				// The initial cursor covers every email row in the contacts provider, unfiltered;
				// reading it needs the contacts permission.
				Cursor cur = context.getContentResolver().query(
				        ContactsContract.CommonDataKinds.Email.CONTENT_URI,projection, null, null, null);

				emailAdapter = new EmailCursorAdapter(context,cur);
				nameInput.setAdapter(emailAdapter);
			}
			// With the comma tokenizer, completion applies only to the text after the last comma,
			// and a chosen address is followed by a comma and a space.
			nameInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
			nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position,
						long id) {
					if (completionListener != null) {
						// The listener receives an empty string rather than the chosen address;
						// the address is already in the text field.
						completionListener.onEmailSelected("");
					}
					Context context = getContext();
					assert context != null;
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
				}
			});
			
			progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
			progressBar.setVisibility(View.INVISIBLE);
			
			handler = new Handler();
			
			this.completionListener = listener;
			
	}
	
	public String[] getEmailAddresses() {
		String emails = nameInput.getText().toString();
		String []emailArray = null;
		
		if (emails != null) {
			emailArray = emails.split(",");
		}
		return emailArray;
	}

	/**
	 * Supplies suggestion rows from the contacts email table, re-queried for each typed token.
	 */
	public class EmailCursorAdapter extends android.support.v4.widget.CursorAdapter implements Filterable {

		private ContentResolver cr;
		private TextView nameView;
		private TextView emailView;

		public EmailCursorAdapter(Context context, Cursor c) {
			super(context, c);
			cr = context.getContentResolver();
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			
			Cursor cur = null;
			
			if(getFilterQueryProvider() != null){
				return getFilterQueryProvider().runQuery(constraint);
	        }

			StringBuilder buf = null;
			String [] selArgs = null;
			if (constraint != null) {
				buf = new StringBuilder();
				buf.append(
				// Starts the query
						ContactsContract.Data.DISPLAY_NAME + " IS NOT NULL AND "
								+ ContactsContract.CommonDataKinds.Email.DATA1 + " IS NOT NULL AND ");

				// column name
				buf.append("UPPER(");
				buf.append(ContactsContract.Data.DISPLAY_NAME);
				buf.append(") GLOB ?  OR ");
				buf.append("UPPER(");
				buf.append(ContactsContract.CommonDataKinds.Email.DATA1);
				buf.append(") GLOB ?");

				selArgs = new String[] { constraint.toString().toUpperCase()+"*", constraint.toString().toUpperCase()+"*"};
			}
			String[] projection = new String[] {
			        ContactsContract.Data._ID,
			        ContactsContract.Data.DISPLAY_NAME,
			        ContactsContract.CommonDataKinds.Email.DATA
			};
			cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,projection,buf == null ? null : buf.toString(),selArgs,null);
			// When nothing matches but the typed token is a complete email address, a one-row
			// cursor with id -1 and the token as both name and email is returned, so the address
			// can still be picked.
			if(cur!=null && cur.getCount()==0 && Patterns.EMAIL_ADDRESS.matcher(constraint).matches()){
				MatrixCursor btr = new MatrixCursor(projection,1);
				Object[] values = new Object[] {Integer.valueOf(-1),constraint,constraint};
				btr.addRow(values);
				cur = btr;
			}
			return cur;
		}

		/**
		 * Builds a row with the name on top and the grey email inside a nested horizontal layout.
		 * bindView depends on this shape: child 0 is the name, and child 1 is the layout whose
		 * child 0 is the email.
		 */
		@Override
		public View newView(Context context, Cursor cur, ViewGroup parent) {
			LinearLayout ll = new LinearLayout(context);
			LayoutInflater l = LayoutInflater.from(context);

			nameView = ((TextView) l.inflate(android.R.layout.simple_dropdown_item_1line, parent,false));
			emailView = ((TextView) l.inflate(android.R.layout.simple_dropdown_item_1line, parent,false));

			ll.setOrientation(LinearLayout.VERTICAL);
			LinearLayout ll2 = new LinearLayout(context);
			ll2.setOrientation(LinearLayout.HORIZONTAL);
			
			ImageView imageView = new ImageView(context);

			int nameIdx = cur.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME);
			int emailIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
			String name =  cur.getString(nameIdx);
			String email = cur.getString(emailIdx);
		
			nameView.setText(name);
			emailView.setText(email);
			emailView.setTextSize(16);
			emailView.setTextColor(Color.GRAY);
			ll2.addView(emailView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			ll.addView(nameView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
			ll.addView(ll2, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			return ll;
		}

		@Override
		public void bindView(View v, Context context, Cursor cur) {

			LinearLayout layout = (LinearLayout) v;
			String name;
			String email;

			int nameIdx = cur.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME);
			int emailIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
			name =  cur.getString(nameIdx);
			email = cur.getString(emailIdx);
			TextView nameView = (TextView) layout.getChildAt(0);
	        nameView.setText(name);
	        LinearLayout l2 = (LinearLayout)layout.getChildAt(1);
	        TextView emailView = (TextView)(l2.getChildAt(0));
	        emailView.setText(email);
		}

		@Override
		public CharSequence convertToString(Cursor cursor) {
			 return getEmail(cursor);
		}
		
		public String getEmail(Cursor cur) {
			return cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
		}

	}

	public void setExternalAllowed(boolean externalAllowed) {
		this.externalAllowed = externalAllowed;
	}

	/**
	 * Takes effect only if called before init.
	 */
	public void setSearchLocalContacts(boolean searchLocalContacts) {
		this.searchLocalContacts = searchLocalContacts;
	}

}
