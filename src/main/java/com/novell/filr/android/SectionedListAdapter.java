/*
 * Combines several FileDetailsUserAdapter sections into one list. Each non-empty section takes one
 * header row followed by its own rows, and an empty section takes no rows at all. Every position
 * lookup recomputes a section's start by adding up the sizes of the sections before it, then
 * forwards the offset inside that section to the section's adapter. Items that are Strings are
 * header rows, which get view type -2 and are not enabled. addSection must be called before the
 * list is queried, because most methods iterate over sections without a null check.
 */
package com.novell.filr.android;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.novell.filr.android.util.BrandingUtil;

import java.util.ArrayList;
import java.util.List;

public class SectionedListAdapter extends BaseAdapter {
		
		private List<FileDetailsUserAdapter> sections;
		private Context context;
		
		public SectionedListAdapter(Context context) {
			this.context = context;
		}
		
		// returns start and end indexes for a given section
		private  Pair<Integer, Integer> getSectionRange(FileDetailsUserAdapter section) {
			// Example: sections A (2 entries), B (0) and C (3) take 3, 0 and 4 rows. A spans 0..2,
			// B returns (-1, -1), and C starts at 3 and spans 3..6. The first index of each range
			// is the header.
			int sectionItemCount = getSectionItemCount(section);
			
			if (sectionItemCount == 0) {
				return new Pair<Integer,Integer>(- 1, -1);
			}
			
			int index = sections.indexOf(section);
			int startIndex = 0;

			for (int i = 0; i < index; i++) {
				startIndex = startIndex + getSectionItemCount(sections.get(i));
			}

			return new Pair<Integer,Integer>(startIndex, startIndex + sectionItemCount - 1);
		}
		
		private int getSectionItemCount(FileDetailsUserAdapter adapter) {
			int count = adapter.getCount();
			
			// Adds one row for the section header. An empty section is hidden entirely, header
			// included.
			return count > 0? count + 1: 0;
		}
		
		public FileDetailsUserAdapter findSectionForPosition(int position) {
			FileDetailsUserAdapter adapter = null;

			for (FileDetailsUserAdapter a: sections) {
				Pair<Integer, Integer> range = getSectionRange(a);
				
				// The (-1, -1) range of an empty section can never contain a non-negative
				// position, so such sections are skipped. Null is returned when nothing matches.
				if ((position >= range.first) && (position <= range.second)) {
					
					adapter = a;
					break;
				}
			}
			return adapter;
		}
		
		public void addSection(FileDetailsUserAdapter section) {
			if (sections == null) {
				sections = new ArrayList<FileDetailsUserAdapter>();
			}
			sections.add(section);
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public int getCount() {
			int count = 0;
			
			for (FileDetailsUserAdapter section: sections) {
				
				count = count + getSectionItemCount(section);
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
			
			for (FileDetailsUserAdapter section: sections) {
				Pair<Integer, Integer> range = getSectionRange(section);
				
				if (range.first == -1) {
					// not displaying a section
					continue;
				}
				
				// The first row of a range yields the section's getUserFilter result. Later rows
				// map to entries after subtracting the header. For C above, position 5 gives entry
				// 5 - (3 + 1) = 1.
				if (position == range.first) {
					
					item = section.getUserFilter();
					break;
				}
				else if ((position > range.first) && (position <= range.second)) {
					
					item = section.getEntryAt(position - (range.first + 1));
					break;
				}
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return -1;
		}

		@Override
		public int getItemViewType(int position) {
			int type = -1;
			
			// A String item marks a header row and gets type -2. Any other row takes its section's
			// getMode as its type, or -1 when no section contains the position.
			if (getItem(position) instanceof String) {
				type = -2;
			}
			else {
				FileDetailsUserAdapter adapter = findSectionForPosition(position);
				
				if (adapter != null) {
					type = adapter.getMode();

				}
			}
			return type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object obj = getItem(position);
			
			if (obj instanceof String) {
				// A header view is inflated only when none is passed in for reuse. Its title
				// colour is reapplied every time.
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater.from(context);
					
					convertView = (View)inflater.inflate(R.layout.list_header, null);
					assert convertView != null;
				}
				TextView textView = (TextView)convertView.findViewById(R.id.headerTitle);
				textView.setTextColor(BrandingUtil.getListHeaderTextColor(context));
				textView.setText((String)obj);
			}
			else {
				FileDetailsUserAdapter adapter = findSectionForPosition(position);
				Pair<Integer, Integer> range = getSectionRange(adapter);
				
				// Hands the section adapter the row's offset within that section, with the header
				// row excluded.
				convertView = (View)adapter.getView(position - (range.first + 1), convertView, parent);
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			
			return sections.size() + 1;
		}

		@Override
		public boolean isEmpty() {
			
			return sections == null;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows are not clickable. areAllItemsEnabled returns false so that the list
			// calls this method for each row.
			return getItemViewType(position) != -2;
		}
	}
