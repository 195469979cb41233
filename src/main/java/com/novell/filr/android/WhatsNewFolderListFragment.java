/*
 * Shows a fixed list of FileSection categories and sends a tap either to the file-list fragment in
 * the same activity or to a new WhatsNewFileListActivity. The category list and selectedIndex are
 * static, so they are filled once and shared by every instance. On screens at least 533 dp wide
 * the tapped row is highlighted, and the index is kept across restarts through
 * onSaveInstanceState. In a wide-screen WhatsNewMainActivity that holds the file list, a tap hides
 * comments and reloads that list with a fresh count.
 */
package com.novell.filr.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.novell.filr.android.service.FileSection;

import java.util.ArrayList;

public class WhatsNewFolderListFragment extends SherlockFragment {
	private FilrOfflineView offlineView;
	/**
	 * Filled only while empty, so it outlives instances; PUBLIC is added only if an account name
	 * exists at the first fill.
	 */
	private static ArrayList<FolderItem> folderItems = new ArrayList<FolderItem>();
	/**
	 * Row to highlight; -1 means none.
	 */
	private static int selectedIndex = -1;
	/**
	 * Pairs an icon with a category; the label is resolved once, when the item is built.
	 */
	static class FolderItem {
		final int iconRes;
		final String label;
		FileSection collectionType;
		public FolderItem(int icon, FileSection type, Context context) {
			iconRes = icon;
			label = FileSection.getLabel(type, context);
			collectionType = type;
		}
	}

	static class FolderAdapter extends BaseAdapter {

		ArrayList<FolderItem> items = null;
		private Context context;

		public FolderAdapter(Context ctx, ArrayList<FolderItem> list) {
			super();
			context = ctx;
			items = list;
		}

		public FolderItem getFolderAt(int position) {
			if (items != null && items.size() >= position)
				return items.get(position);
			else
				return null;
		}

		public int getCount() {
			return items != null ? items.size() : 0;
		}

		public Object getItem(int position) {
			return getFolderAt(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are reused through the holder tag, so the background is set on every call; a
		 * recycled row would otherwise keep a previous highlight.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			FolderViewHolder holder;
			View rowView = convertView;
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.whats_new_folder_item, null);
				holder = new FolderViewHolder();
				holder.labelView = (TextView) rowView
						.findViewById(R.id.whatsnew_folder_nameLabel);
				holder.iconView = (ImageView) rowView
						.findViewById(R.id.whatsnew_folder_itemIcon);
				holder.itemLayout = (RelativeLayout) rowView
						.findViewById(R.id.folderItemLayout);
				rowView.setTag(holder);
			} else {
				holder = (FolderViewHolder) rowView.getTag();
			}

			if (selectedIndex == position)
				holder.itemLayout.setBackgroundResource(R.drawable.highlight);
			else
				holder.itemLayout.setBackgroundColor(Color.TRANSPARENT);

			holder.iconView.setImageResource(items.get(position).iconRes);
			holder.labelView.setText(items.get(position).label);
			holder.labelView.setEllipsize(TextUtils.TruncateAt.END);
			return rowView;
		}

		static class FolderViewHolder {
			public ImageView iconView;
			public TextView labelView;
			public RelativeLayout itemLayout;
		}
	}

	public WhatsNewFolderListFragment() {
		super();
	}

	/**
	 * Passes isActive straight to setOfflineVisible; offlineView is only set in onCreateView, so
	 * that must run before this is called.
	 */
	public void updateOfflineView(){
		boolean isOnline = FilrAppState.getInstance().isActive();
		offlineView.setOfflineVisible(isOnline);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.whats_new_folder_list_fragment, null);
		offlineView = (FilrOfflineView) rootView.findViewById(R.id.offlineView);
		offlineView.inflateOfflineItem();
		
		// screen width in dp
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// Width in dp, used for the wide-screen test: 1600 px at density 2.0 gives 800 dp, which
		// passes the 533 threshold.
		final int width = (int)((float)metrics.widthPixels / metrics.density);			
		
		if (folderItems.isEmpty()) {
			folderItems.add(new FolderItem(R.drawable.ic_all_filter, FileSection.All, getActivity()));
			folderItems.add(new FolderItem(R.drawable.ic_myfiles_small, FileSection.MY_FILES, getActivity()));
			folderItems.add(new FolderItem(R.drawable.ic_shared_small, FileSection.SHARED_WITH_ME, getActivity()));
			folderItems.add(new FolderItem(R.drawable.ic_sharedbyme_small, FileSection.SHARED_BY_ME, getActivity()));
			folderItems.add(new FolderItem(R.drawable.ic_netfolder_small, FileSection.NET_FOLDERS, getActivity()));
			if (FilrAppState.getInstance().hasAccountName())
				folderItems.add(new FolderItem(R.drawable.ic_public_small, FileSection.PUBLIC, getActivity()));
		}

		ListView listView = (ListView) rootView
				.findViewById(R.id.whatsNewFolderList);
		final FolderAdapter adapter = new FolderAdapter(getActivity(), folderItems);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Below 533 dp the selection is never moved, so no row is highlighted unless an
				// earlier index remains.
				if (width >= 533)
					selectedIndex = position;
				
				adapter.notifyDataSetChanged();
				
				WhatsNewFileListFragment fileListFragment = (WhatsNewFileListFragment)getActivity().getSupportFragmentManager()
						.findFragmentById(R.id.whatsNewFileListFragment);
				// The in-place path needs a WhatsNewMainActivity, the file-list fragment and a
				// wide screen; otherwise the category is sent as FileSection.toOrdinal under
				// "whats_new_type_arg" to a new activity.
				if(getActivity() instanceof WhatsNewMainActivity && fileListFragment != null 
						&& WhatsNewMainActivity.isWideScreen(getActivity())){		
					fileListFragment.showComments(getActivity(), false, null);
					fileListFragment.loadCollection(folderItems.get(position).collectionType, true, true);
					FileViewFragment fileViewFragment = (FileViewFragment)getActivity()
							.getSupportFragmentManager().findFragmentById(R.id.fileViewFragment);
					// An open file view is closed with showFileView(null, false), so the list for
					// the new category is what the user sees.
					if(fileViewFragment != null && !fileViewFragment.isHidden()){
						WhatsNewMainActivity activity = (WhatsNewMainActivity) getActivity();
						activity.showFileView(null, false);
					}
				}else{
					Intent fileListIntent = new Intent(getActivity(),
							WhatsNewFileListActivity.class);
					fileListIntent.putExtra("whats_new_type_arg", FileSection.toOrdinal(folderItems.get(position).collectionType));
					getActivity().startActivity(fileListIntent);
				}
			}
		});

		// Wide screens start with the first row (All) highlighted, matching what
		// WhatsNewFileListFragment loads on a fresh start.
		if (width >= 533)
			selectedIndex = 0;
				
		// A saved index overrides the default set just above, so this check must come after it.
		if (savedInstanceState != null) {			
			selectedIndex = savedInstanceState.getInt("selectedfolderIndex");
		}
		
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedfolderIndex", selectedIndex);
	}
}
