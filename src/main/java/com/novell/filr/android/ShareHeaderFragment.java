/*
 * Shows the name and a type icon for one FilrItem in a share screen header. setItem and
 * onCreateView may arrive in either order: each one stores its part and calls showItem, which
 * draws only once both the item and the views are present.
 */
package com.novell.filr.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.util.FileIconHelper;

/**
 * Header of the share screens: the name and type icon of the item whose shares are shown. The
 * hosting DeviceCapabilities finds it by id share_headerFragment and hands it the item.
 */
public class ShareHeaderFragment extends SherlockFragment {
	private FilrItem item;
	private TextView nameView;
	private ImageView iconView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.share_header_fragment, container, false);
		nameView = (TextView) view.findViewById(R.id.file_name);
		iconView = (ImageView) view.findViewById(R.id.file_type_icon);
		// Draws an item that setItem stored before this view existed.
		showItem();
		return view;
	}

	/**
	 * An item set before the view exists is shown once onCreateView runs.
	 */
	public void setItem(FilrItem item) {
		this.item = item;
		showItem();
	}

	private void showItem() {
		// nameView is null until onCreateView runs and item is null until setItem runs, so
		// whichever of the two calls comes first draws nothing.
		if (item == null || nameView == null) {
			return;
		}
		nameView.setText(item.getName());
		// A file gets an icon chosen from its name, while every folder gets the same folder
		// drawable.
		if (!item.isFolder()) {
			FileIconHelper.setFileIcon(iconView, item.getName(), false);
		} else {
			IconCache.setIconResource(iconView, R.drawable.ic_folder);
		}
	}
}
