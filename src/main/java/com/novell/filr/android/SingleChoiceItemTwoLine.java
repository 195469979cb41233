/*
 * Makes a two-line list row Checkable by passing the checked state to its child radio button, so a
 * choice-mode list can check the whole row.
 */
package com.novell.filr.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

public class SingleChoiceItemTwoLine extends RelativeLayout
       implements Checkable {

  private RadioButton radioButton;

  /**
   * Looks up the child radio button once and keeps it; while the lookup returns null, it is
   * retried on the next call.
   */
  private RadioButton getRadioButton() {
    if (radioButton == null)
      radioButton = (RadioButton)findViewById(R.id.radioButton);
    return radioButton;
  }

  public SingleChoiceItemTwoLine(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean isChecked() {
    RadioButton rb = getRadioButton();
    // A row without a radio button reports unchecked, and setChecked and toggle do nothing for it.
    return rb != null && rb.isChecked();
  }

  @Override
  public void setChecked(boolean checked) {
    RadioButton rb = getRadioButton();
    if (rb != null)
      rb.setChecked(checked);
  }

  @Override
  public void toggle() {
    RadioButton rb = getRadioButton();
    if (rb != null)
      rb.toggle();
  }
}
