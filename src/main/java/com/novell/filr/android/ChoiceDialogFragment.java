/*
 * Builds one of four AlertDialog forms (single choice, plain multi choice, multi choice with
 * locking rules, or an expiry picker) from an argument Bundle filled by the static factories. The
 * factories store the choice items, rules, dialog type and display resources under string keys,
 * and onCreateDialog reads them back and dispatches on the type. Results go to a ChoiceListener,
 * which is either the fragment named by tag or id or else the host activity. In the multi-choice
 * forms the dialog changes the checked flags of the ChoiceItem objects in place and passes that
 * same list to onItemsConfirmed.
 */
package com.novell.filr.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.novell.filr.android.util.DateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ChoiceDialogFragment extends SherlockDialogFragment {
	
	public static enum DialogType {
		SingleChoice,
		MultiChoice,
		MultiChoiceCustom,
		DatePicker
	}
	
	public static interface ChoiceListener {
		
		public void onDateSelected(int dialogId, Date date, int numberOfDays);
		public void onItemSelected(int dialogId, int itemId);
		public void onItemsConfirmed(int dialogId, ArrayList<ChoiceItem> items);
	}

	/**
	 * A single selectable row. itemId is what the listener receives, label is what the row shows,
	 * and checked is both the initial state and, in the multi-choice forms, the state the dialog
	 * updates.
	 */
	public static class ChoiceItem implements Parcelable {
		
		int itemId;
		boolean checked;
		CharSequence label;
		
		public static final Parcelable.Creator<ChoiceItem> CREATOR
        		= new Parcelable.Creator<ChoiceItem>() {
			
			@Override
			public ChoiceItem createFromParcel(Parcel in) {
				return new ChoiceItem(in);
			}
			
			@Override
			public ChoiceItem[] newArray(int size) {
				return new ChoiceItem[size];
			}
		};
		
		public ChoiceItem() {
			
		}
		
		public ChoiceItem(Parcel in) {
			itemId = in.readInt();
			label = in.readString();
			// Only an encoded 1 restores true; any other value reads as false.
			checked = (in.readInt() == 1 ? true : false);
		}
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(itemId);
			// The label is parcelled through toString, so it reads back as a plain String, which
			// the multi-choice builders later cast to.
			dest.writeString(label.toString());
			dest.writeInt(checked ? 1 : 0);			
		}
	}	
	
	/**
	 * Locks items in the MultiChoiceCustom dialog. While the item with itemId is checked, every
	 * item whose id is in targetIds is shown checked and disabled.
	 */
	public static class ChoiceRule implements Parcelable {
		
		private int itemId;
		private int[] targetIds;
		
		public static final Parcelable.Creator<ChoiceRule> CREATOR
    		= new Parcelable.Creator<ChoiceRule>() {
		
			@Override
			public ChoiceRule createFromParcel(Parcel in) {
				return new ChoiceRule(in);
			}
		
			@Override
			public ChoiceRule[] newArray(int size) {
				return new ChoiceRule[size];
			}
		};
		
		public ChoiceRule(int itemId, int[] targetIds) {
			this.itemId = itemId;

			// Copies the array so that later changes to the caller's array do not alter the rule.
			this.targetIds = new int[targetIds.length];
			System.arraycopy(targetIds, 0, this.targetIds, 0, targetIds.length);
		}

		public ChoiceRule(Parcel in) {
			itemId = in.readInt();
			// The length written before the ints sizes the array that readIntArray fills.
			targetIds = new int[in.readInt()];
			in.readIntArray(targetIds);
		}
		
		private boolean containsTarget(int itemId) {
			boolean contains = false;
			
			for (int i: this.targetIds) {
				
				if (itemId == i) {
					contains = true;
					break;
				}
			}
			return contains;
		}
		
		/**
		 * Scans for the item whose id equals this rule's trigger id. Only when that item is
		 * checked does it test whether the given id is a target. Example: with rule(5, [7, 8]) and
		 * item 5 checked, appliesTo(7) and appliesTo(8) are true and appliesTo(9) is false; with
		 * item 5 unchecked, every id yields false. An unchecked item carrying the trigger id does
		 * not stop the scan.
		 */
		public boolean appliesTo(int itemId, ArrayList<ChoiceItem> choiceItems) {
			boolean applies = false;
			
			for (ChoiceItem item: choiceItems) {
				if (this.itemId == item.itemId) {
					
					if (item.checked) {
						applies = containsTarget(itemId);
						break;
					}
				}
			}
			return applies;
		}
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(itemId);
			dest.writeInt(this.targetIds.length);
			dest.writeIntArray(this.targetIds);
		}
		
	}
	
	/**
	 * Stores the arguments shared by all forms. If fragTag is non-empty, onCreateDialog looks up
	 * the listener fragment by tag; otherwise it uses fragId.
	 */
	protected static ChoiceDialogFragment newInstance(int dialogId, int fragId, String fragTag, int resIdIcon, 
			int resIdTitle, String bodyText) {
		ChoiceDialogFragment frag = new ChoiceDialogFragment();
		 
		Bundle args = new Bundle();
		args.putInt("fragId", fragId);
		args.putString("fragTag", fragTag);
		args.putInt("dialogId", dialogId);
		args.putInt("title", resIdTitle);
		args.putInt("icon", resIdIcon);
		args.putString("message", bodyText);

		frag.setArguments(args);
		return frag;
	}
	
    /**
     * selectedItem is the list position checked on open, not an itemId. showRestrictedText asks
     * onCreateDialog to append restrictedText as a footer below the list.
     */
    public static ChoiceDialogFragment newSingleChoiceInstance(int dialogId, int fragId, String fragTag, 
    		int resIdIcon, int resIdTitle, ArrayList<ChoiceItem> items, int selectedItem, 
    		boolean showRestrictedText, CharSequence restrictedText) {
    	ChoiceDialogFragment frag = newInstance(dialogId, fragId, fragTag, resIdIcon, resIdTitle, "");
    	Bundle args = frag.getArguments();
    	args.putParcelableArrayList("items", items);
    	args.putBoolean("singleChoice", true);
    	args.putInt("selectedItem", selectedItem);
    	args.putBoolean("showRestrictedText", showRestrictedText);
    	args.putCharSequence("restrictedText", restrictedText);
    	args.putSerializable("type", DialogType.SingleChoice);
    	
    	return frag;
    }
    
    public static ChoiceDialogFragment newMultiChoiceInstance(int dialogId, int fragId, String fragTag, 
    		int resIdIcon, int resIdTitle, ArrayList<ChoiceItem> items, ArrayList<ChoiceRule> choiceRules) {
    	ChoiceDialogFragment frag = newInstance(dialogId, fragId, fragTag, resIdIcon, resIdTitle, "");
     	Bundle args = frag.getArguments();
    	args.putParcelableArrayList("items", items);

    	// A non-null rule list selects the rule-driven form; null yields the plain multi-choice
    	// dialog.
    	if (choiceRules != null) {
    		args.putSerializable("type", DialogType.MultiChoiceCustom);
    		args.putParcelableArrayList("rules", choiceRules);
    	}
    	else {
    		args.putSerializable("type", DialogType.MultiChoice);
    	}
    	return frag;
    }
    
    public static ChoiceDialogFragment newDatePickerInstance(int dialogId, int fragId, String fragTag,
    		int resIdIcon, int resIdTitle, Date initialDate, int daysToAdd) {
    	ChoiceDialogFragment frag = newInstance(dialogId, fragId, fragTag, resIdIcon, resIdTitle, "");
    	Bundle args = frag.getArguments();
    	args.putSerializable("type", DialogType.DatePicker);
     	// When no date is given, the "date" key is absent, so addDatePickerOptions reads its -1
     	// default.
     	if (initialDate != null) {
    		args.putLong("date", initialDate.getTime());
    	}
    	args.putInt("days", daysToAdd);
    	return frag;
    }
 
    /**
     * Offers three rows: row 0 reports neither a date nor a day count, row 1 opens a date picker,
     * and row 2 opens a day-count picker. Every row reports through onDateSelected(dialogId, date
     * or null, days or -1). The current settings choose the preselected row and fill the second
     * line of each row.
     */
    private void addDatePickerOptions(AlertDialog.Builder builder, final int dialogId, Bundle args, 
    		final ChoiceListener listener) {
    	Calendar calendar = Calendar.getInstance();
    	final long beginDate = args.getLong("date", -1);
    	final int beginDays = args.getInt("days", -1);
    	
    	// A stored date of zero or less counts as absent, and the calendar stays at the current
    	// time.
    	if (beginDate > 0) {
    		calendar.setTimeInMillis(beginDate);
    	} 
    	
    	int checkedItem = -1;
    	
    	// A positive day count wins over a date. Days 3 with a date set checks row 2; a date with
    	// days 0 or -1 checks row 1; neither checks row 0.
    	if (beginDays > 0) {
    		checkedItem = 2;
    	}
    	else if (beginDate > 0) {
    		checkedItem = 1;
    	}
    	else {
    		checkedItem = 0;
    	}
    	
    	final int year = calendar.get(Calendar.YEAR);
    	final int month = calendar.get(Calendar.MONTH);
    	final int day = calendar.get(Calendar.DAY_OF_MONTH);
    	
    	// The expire_types resource must provide at least three entries, one for each row built
    	// below.
    	String[] expireTypes = getResources().getStringArray(R.array.expire_types);
    	
    	ArrayList<HashMap<String,String>> data = new ArrayList<HashMap<String,String>>();
    	HashMap<String, String> item1 = new HashMap<String, String>();
    	item1.put("title", expireTypes[0]);
    	item1.put("setting", "");
    	data.add(item1);
    	
    	HashMap<String, String> item2 = new HashMap<String, String>();
    	item2.put("title", expireTypes[1]);
    	item2.put("setting", DateHelper.formatDisplayDateTime(getActivity(), calendar.getTime(), true, false));
    	data.add(item2);
    	
    	HashMap<String, String> item3 = new HashMap<String, String>();
    	item3.put("title", expireTypes[2]);
    	
    	// Falls back to a quantity of 1 when no positive day count was given, so the row reads as
    	// one day rather than zero or -1.
    	String settingText = getResources().getQuantityString(R.plurals.days, (beginDays > 0 ? beginDays: 1),
    			(beginDays > 0 ? beginDays: 1));
    	item3.put("setting", settingText);
    	data.add(item3);
    	
    	final SimpleAdapter adapter = 
    			new SimpleAdapter(
    				getActivity(), 
    				data, 
    				R.layout.simple_list_item_single_choice_two_line,
    				new String[] {"title", "setting"},
    				new int[] {android.R.id.text1, android.R.id.text2}) {	
    		};

    	// The adapter's "title" and "setting" keys map to text1 and text2 of the two-line row
    	// layout.
    	builder.setSingleChoiceItems(
    			adapter,
    			checkedItem,
    			new DialogInterface.OnClickListener() {
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					switch (which) {
    					case 0:
    						dismiss();

    						listener.onDateSelected(dialogId, null, -1);
    						break;
    						
    					case 1:
    						DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), 
    								new DatePickerDialog.OnDateSetListener() {
    						
								@Override
								public void onDateSet(DatePicker view, int year, int monthOfYear,
										int dayOfMonth) {
									Calendar cal = Calendar.getInstance();
    								// Pins the chosen date to 23:59:59 so the whole selected day
    								// is included. monthOfYear is zero-based, like Calendar.MONTH.
    								cal.set(year, monthOfYear, dayOfMonth, 23, 59, 59);

    								listener.onDateSelected(dialogId, cal.getTime(), -1);
    								dismiss();
    								dismiss();
 								}
    						}, year, month, day);
							dpDialog.setTitle(R.string.expire_on_title);
    						// Disallows dates before the present moment.
    						dpDialog.getDatePicker().setMinDate((new Date()).getTime() - 1000);
    						dpDialog.show();
    						break;
    						
    					case 2:
    						// After num days
    						dismiss();
    						LayoutInflater inflater =  getLayoutInflater(null);
    						final View v = inflater.inflate(R.layout.number_of_days_dialog_content, null);
    						
    						assert (v != null);
    						NumberPicker picker = (NumberPicker)v.findViewById(R.id.daysNumberPicker);
    						// Limits the count to 1 through 9999 and starts at the previous count,
    						// or at 1 when there was none.
    						picker.setMinValue(1);
    						picker.setMaxValue(9999);
    						picker.setValue(beginDays > 0? beginDays: 1);

    						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    						builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener(){

    							private int selectedDays() {
    								int days = 0;
    								// Reads the value back through the inflated view v that the
    								// enclosing handler captured.
    								NumberPicker picker = (NumberPicker)v.findViewById(R.id.daysNumberPicker);
    								
    								days = picker.getValue();
    								return days;
    							}
								@Override
								public void onClick(DialogInterface dialog, int which) {
									int days = selectedDays();
									
									if (days > -1) {
    			    					// fire the event, we are done
	    								dismiss();

										// Reports a relative expiry: no date, with the chosen
										// number of days.
										listener.onDateSelected(dialogId, null, days);
									}
								}
    						});
    						
    						builder.setView(v);
    						builder.setTitle(R.string.expire_after_title);

    						builder.create().show();
    					}
    				}
    		});
    }
    
    /**
     * Shows the labels in list order. A click maps the position back to that ChoiceItem's itemId,
     * reports it and dismisses immediately, so this form has no Set button.
     */
    private void addSingleChoiceItems(
    	AlertDialog.Builder builder,
    	final int dialogId,
    	final ArrayList<ChoiceItem> items,
    	Bundle args,
    	final ChoiceListener listener) {
    	
         CharSequence[] choiceText = new CharSequence[items.size()];
         
         for (int i = 0; i < items.size(); i++) {
        	 ChoiceItem item = items.get(i);
        	 
        	 choiceText[i] = item.label;
         }
         
         // Defaults to checking position 0 when no selectedItem was stored.
         builder.setSingleChoiceItems(choiceText, args.getInt("selectedItem", 0), new DialogInterface.OnClickListener() {
 			
 			@Override
 			public void onClick(DialogInterface dialog, int which) {
 				ChoiceItem selectedItem = items.get(which);

 				listener.onItemSelected(dialogId, selectedItem.itemId);
 				
 				dismiss();
 			}
 		});   	
    }
    
	/**
	 * Seeds the checkbox states from each item's checked flag. Each toggle writes straight into
	 * the same ChoiceItem, so Set passes the edited list back. Cancel only dismisses and never
	 * calls the listener.
	 */
	private void addMultiChoiceItems(
    	AlertDialog.Builder builder,
      	final int dialogId,
    	final ArrayList<ChoiceItem> items,
    	final ChoiceListener listener) {
		   
		boolean[] checkedItems = new boolean[items.size()];
		String[] views = new String[items.size()];
		
		for (int i = 0; i < items.size(); i++) {
			ChoiceItem item = items.get(i);
			
			// Labels must be String instances here because of this cast.
			views[i] = (String)item.label;
			checkedItems[i] = item.checked;
		}
		
		builder.setMultiChoiceItems(
				views,
				checkedItems,
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						ChoiceItem item = items.get(which);
						
						item.checked = isChecked;
					}
				});
		builder.setPositiveButton(
				R.string.set,
				new DialogInterface.OnClickListener() {
				
				  @Override
				  public void onClick(DialogInterface arg0, int arg1) {
					dismiss();  
					
			    	listener.onItemsConfirmed(dialogId, items);
				  }
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			   
			   @Override
			   public void onClick(DialogInterface arg0, int arg1) {
				   dismiss();
			   }
			});
    }
    
    /**
     * True as soon as any rule applies to itemId; an empty rule list yields false.
     */
    private boolean isRestricted(ArrayList<ChoiceRule> rules, int itemId, ArrayList<ChoiceItem> items) {
    	boolean restricted = false;
    	
    	for (ChoiceRule rule: rules) {
    		
    		if (rule.appliesTo(itemId, items)) {
    			restricted = true;
    			break;
    		}
    	}
    	return restricted;
    }
    
    /**
     * Uses its own ListView so that individual rows can be disabled. The adapter re-evaluates
     * every rule each time a row is drawn, and a click triggers a redraw, so the locking follows
     * the current checked states. Set and Cancel behave as in addMultiChoiceItems.
     */
    private void addRuleMultiChoiceItems(
        	AlertDialog.Builder builder,
           	final int dialogId,
        	final ArrayList<ChoiceItem> items,
        	final ArrayList<ChoiceRule> rules,
        	final ChoiceListener listener) {
    	
           String[] choiceText = new String[items.size()];
           
           for (int i = 0; i < items.size(); i++) {
          	 ChoiceItem item = items.get(i);
          	 
          	 // Labels must be String instances because of this cast.
          	 choiceText[i] = (String)item.label;
           }         
  
           // we roll our own
           final ListView listView = new ListView(getActivity());
           listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
           
           final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),
                   android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, choiceText) {

                @Override
                public View getView(int position, View convertView,
                    ViewGroup parent) {
                  View view = super.getView(position, convertView, parent);
                  assert(view != null);
                  
                  // A locked row is forced to checked both in the item and in the ListView.
                  // Example: with rule(5, [7]), checking 5 makes row 7 checked and disabled.
                  // Unchecking 5 later re-enables row 7, but its checked flag stays true.
                  if (isRestricted(rules, items.get(position).itemId, items)) {
                	  
                	  // mark it checked
                	  items.get(position).checked = true;
                	  listView.setItemChecked(position, true);
                	  view.setEnabled(false);
                	  
                  }
                  else {
                	  view.setEnabled(true);
                	  
                	  if (items.get(position).checked) {
                		  listView.setItemChecked(position, true);
                	  }
                  }
                  return view;
                }
            };

          listView.setAdapter(adapter);

           listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					// Copies the ListView's toggled state into the item, then redraws all rows so
					// that rule targets lock or unlock at once.
					items.get(position).checked = listView.isItemChecked(position);
					adapter.notifyDataSetChanged();
				}
           });
           
           builder.setView(listView);
           builder.setPositiveButton(
				R.string.set,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						dismiss();
						
						listener.onItemsConfirmed(dialogId, items);
					}
				});
           		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
           			
           			@Override
           			public void onClick(DialogInterface arg0, int arg1) {
           				dismiss();
           			}
           		});
       }
    	
    /**
     * Reads the stored arguments, applies the title and icon, and resolves the listener. A
     * fragment found by tag (or by id when the tag is empty) is used if it implements
     * ChoiceListener; otherwise the activity is cast, so it must implement ChoiceListener. It then
     * lets the per-type builder add the content.
     */
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Bundle args = getArguments();
    	
    	DialogType type = (DialogType)args.getSerializable("type");
    	
    	// -1 marks a missing title or icon resource, and the matching setter is skipped.
    	int resIdTitle = args.getInt("title", -1);
    	int resIdIcon = args.getInt("icon", -1);
    	ArrayList<ChoiceItem> items = args.getParcelableArrayList("items");
    	ArrayList<ChoiceRule> choiceRules = args.getParcelableArrayList("rules");
    	int fragId = args.getInt("fragId");
    	int dialogId = args.getInt("dialogId");
    	String fragTag = args.getString("fragTag");
    	
    	// Only newSingleChoiceInstance stores this key. For the other forms getBoolean returns its
    	// false default, so no footer is added.
    	Boolean showRestrictedText = args.getBoolean("showRestrictedText");
    	CharSequence restrictedText = args.getCharSequence("restrictedText");
    	
    	Fragment frag = null;
    	ChoiceListener listener;
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
    	if (resIdTitle > -1) {
    		builder.setTitle(resIdTitle);
    	}
    	
    	if (resIdIcon > -1) {
    		builder.setIcon(resIdIcon);
    	}
    	
        builder.setCancelable(false);  
        
    	if (!TextUtils.isEmpty(fragTag)) {
    		
    		frag = getActivity().getSupportFragmentManager().findFragmentByTag(fragTag);
    	}
    	else {
    		frag = getActivity().getSupportFragmentManager().findFragmentById(fragId);
    	}

    	if ((frag != null) && (frag instanceof ChoiceListener)) {
    		listener = (ChoiceListener)frag;
    	}
    	else {
    		listener = (ChoiceListener)getActivity();
    	}

    	if (type == null) {
    		throw new IllegalStateException("No dialog type");
    	}
    	
    	switch (type) {
    	case SingleChoice:

    		addSingleChoiceItems(builder, dialogId, items, args, listener);
    		break;
    		
    	case MultiChoice:
    		addMultiChoiceItems(builder, dialogId, items, listener);
    		break;
    		
    	case MultiChoiceCustom:
    		addRuleMultiChoiceItems(builder, dialogId, items, choiceRules, listener);
    		break;
    		
    	case DatePicker:
    		addDatePickerOptions(builder, dialogId, args, listener);
    		break;
    		
    	default:
    		throw new IllegalStateException("Invalid dialog type");
    	}

        AlertDialog dialog = builder.create();
        // A touch outside the dialog closes it without calling the listener.
        dialog.setCanceledOnTouchOutside(true);

        if (showRestrictedText) {
        	ListView listView = dialog.getListView();
        	TextView textView = new TextView(getActivity());
        	
        	textView.setText(restrictedText);
        	textView.setGravity(Gravity.LEFT);
        	
        	textView.setPadding(50, 50, 50, 50);
        	// The footer is added to the dialog's built-in list view, below the single-choice
        	// rows.
        	listView.addFooterView(textView);
        }
        return dialog;
    }	
}
