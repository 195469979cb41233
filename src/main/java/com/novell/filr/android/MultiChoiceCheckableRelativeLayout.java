/*
 * A list row that takes its checked state from its child CheckBox with id android.R.id.checkbox,
 * so a multiple-choice ListView can check and uncheck rows through the Checkable interface.
 */
package com.novell.filr.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class MultiChoiceCheckableRelativeLayout extends RelativeLayout  implements Checkable {

    public MultiChoiceCheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    private CheckBox checkBox;
    /**
     * The box is looked up on first use and cached; without such a child, the row reads as
     * unchecked and changes do nothing.
     */
    private	CheckBox getCheckBox(){
    	if( this.checkBox == null )
    		this.checkBox = (CheckBox)findViewById(android.R.id.checkbox);
    	return this.checkBox;
    }

	@Override
	public boolean isChecked() {
		CheckBox cb = this.getCheckBox();
		return (cb != null && cb.isChecked());
	}

	@Override
	public void setChecked(boolean checked) {
		CheckBox cb = this.getCheckBox();
		if( cb != null )
			cb.setChecked(checked);
	}

	@Override
	public void toggle() {
		CheckBox cb = this.getCheckBox();
		if( cb != null )
			cb.toggle();
	}

}
