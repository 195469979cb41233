/*
 * Hosts a SharePropertiesView and passes share data, edit mode and dialog choices through to it.
 * The view is found in onCreateView, so every other method needs that call to have run first.
 */
package com.novell.filr.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.Share;
import com.novell.filr.android.util.BrandingUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Receives ChoiceDialogFragment callbacks and forwards each one, with its identifier, to the
 * matching handler on the properties view.
 */
public class SharePropertiesFragment extends SherlockFragment implements ChoiceDialogFragment.ChoiceListener {
  private SharePropertiesView propertiesView;

  public SharePropertiesFragment() {
  }

  public void setListener(ItemActionListener listener) {
    propertiesView.setListener(listener);
  }

  public void setShareList(List<Share> shareList) {
    propertiesView.setShares(shareList);
  }

  public void setEditable(boolean editable) {
    propertiesView.setApplyMode(editable);
  }

  public Share getCurrentShare() {
    return propertiesView.getCurrentShare();
  }

  public void refresh() {
    // Only asks for a new layout pass; updateView, used by clear, is the call that rebuilds the
    // content.
    propertiesView.requestLayout();
  }

  @Override
  public void onItemSelected(int identifier, int item) {
    propertiesView.onAccessChanged(identifier, item);
  }

  @Override
  public void onItemsConfirmed(int identifier, ArrayList<ChoiceDialogFragment.ChoiceItem> items) {
    propertiesView.onReshareRightsChanged(identifier, items);
  }

  @Override
  public void onDateSelected(int action, Date date, int item) {
    propertiesView.onExpireDateChanged(action, date, item);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.share_properties_fragment, null);

    rootView.setBackground(BrandingUtil.getFormBackgroundDrawable(getActivity()));

    assert rootView != null;

    propertiesView = (SharePropertiesView)rootView.findViewById(R.id.share_properties_view);
    propertiesView.init(getSherlockActivity(), this);

    // A saved Bundle is handed back to the view, which reads the state that saveState wrote.
    if (savedInstanceState != null)
      propertiesView.restoreState(savedInstanceState);

    return rootView;
  }

  public void clear() {
    propertiesView.updateView();
  }

  @Override
  public void onPause() {
    // The note watcher is removed on pause and added again on resume, so it stays attached only
    // while the fragment is resumed.
    propertiesView.removeNoteWatcher();
    super.onPause();
  }

  @Override
  public void onResume() {
    propertiesView.addNoteWatcher();
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // The view writes its state into the same Bundle after the framework has added its own.
    propertiesView.saveState(bundle);
  }

  @Override
  public void onViewStateRestored(Bundle bundle) {
    super.onViewStateRestored(bundle);
  }

  public void setItem(FilrItem item) {
    propertiesView.setItem(item);
  }

  public void updateShare(Share share, boolean shareAdded) {
    // A newly added share is shown with showShare; an existing one is updated in place with
    // setShare.
    if (shareAdded)
      propertiesView.showShare(share);
    else
      propertiesView.setShare(share);
  }
}
