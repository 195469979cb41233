/*
 * Layout that inflates the dialog frame into itself and caps its measured size at a maximum given
 * in dp. The two-argument constructor uses 600 by 600.
 */
package com.novell.filr.android;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class DialogFrameLayout extends LinearLayout {
	private int maxWidth;
	private int maxHeight;
	
	public DialogFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 600, 600);
	}
	
	public DialogFrameLayout(Context context, AttributeSet attrs, int width, int height) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.dialog_frame, this);
		
		Resources r = getResources();
		assert r != null;
		// The dp limits become pixels here. For example, 600 dp at density 2.0 gives 1200 px.
		maxWidth = (int)(width * r.getDisplayMetrics().density);
		maxHeight = (int)(height * r.getDisplayMetrics().density);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int widthSpec = widthMeasureSpec;
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
		// The cap applies only when it is below the size the parent offers, and the mode becomes
		// AT_MOST. With a 1200 px cap, a parent offer of 1600 becomes AT_MOST 1200, while an offer
		// of 1080 passes through unchanged. An UNSPECIFIED spec of size 0 is never capped.
		if (maxWidth > 0 && maxWidth < widthSize)
			widthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
		
		int heightSpec = heightMeasureSpec;
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			
		if (maxHeight > 0 && maxHeight < heightSize)
			heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);

		super.onMeasure(widthSpec, heightSpec);
	}
}
