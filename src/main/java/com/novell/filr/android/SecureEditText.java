/*
 * An EditText that blocks cut and copy while FilrAppState reports downloads as not allowed; paste
 * and other actions stay available. On API 11 and later, the selection action bar drops the cut
 * and copy entries. Separately, onTextContextMenuItem intercepts those ids and shows a warning
 * toast instead of acting.
 */
package com.novell.filr.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

public class SecureEditText extends EditText {

    /**
     * Kept so the warning toast can be built from this view's context.
     */
    private final Context context;

    public SecureEditText(Context context) {
        super(context);
        this.context = context;
    }

    public SecureEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    public SecureEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void installRestrictedActionMode() {
        
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // remove cut and copy when they are not allowed; paste stays
                if (!FilrAppState.getInstance().isDownloadAllowed()) {
                    // Checked on every prepare, so a change in the allowed state applies to the
                    // next action bar.
                    menu.removeItem(android.R.id.cut);
                    menu.removeItem(android.R.id.copy);
                }

                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false; // not handled
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

        });
    }

    public void showCutCopyDisabledWarning() {
        Toast.makeText(context, context.getString(R.string.cut_copy_disabled_warning),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // Installed only from API 11, where ActionMode exists, and only on inflation; a view
        // constructed in code never gets this callback.
        if (Build.VERSION.SDK_INT >= 11) {
            installRestrictedActionMode();
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed = false;
        switch (id) {
            case android.R.id.cut:
            case android.R.id.copy: {
                // When cut and copy are allowed, control falls into the default case and the base
                // class performs the action.
                if (!FilrAppState.getInstance().isDownloadAllowed()) {
                    showCutCopyDisabledWarning();
                    consumed = true;
                    break;
                }
                // allowed: fall through to the default handling
            }
            default: {
                consumed =  super.onTextContextMenuItem(id);
                break;
            }
        }
        
        return consumed;
    }
}
