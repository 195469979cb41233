/*
 * Shows a home overview screen whose tappable sections each start FilrMainActivity, through
 * FilrHomePagerActivity.startActivityIfSignedIn, with the matching tab selected. The screen closes
 * itself with result 1 and a slide animation on back press, on an upward fling over the overview
 * page or on any touch of the recents slidebar. onCreate inflates the layout, adapts it to the
 * screen size in dp and wires the click listeners. onResume then finds the overview page once and
 * attaches the touch handlers, so it relies on onCreate having already set recentsSlidebar.
 */
package com.novell.filr.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;

import com.novell.filr.android.service.FileSection;

import ru.biovamp.widget.CircleLayout;

public class FilrHomePageOverviewActivity extends BaseFilrActivity
{
	private View homeOverviewPage;
	private View recentsSlidebar;
	private GestureDetector gestureDetector;
	/**
	 * Cleared in onCreate when either screen side is under 400 dp, and only read there to hide the
	 * section titles.
	 */
	private boolean showTitles = true;

    @SuppressLint("ClickableViewAccessibility")
    private void attachGestureListener(View v, final GestureDetector gd) {
        // Every touch on v goes to the detector, and the detector's answer decides whether the
        // view consumes the event.
        v.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("FilrHomePageOverviewActivity", "onTouch detected");
                return gd.onTouchEvent(event);
            }
        });
    }

	private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener
	{

		@Override
		public boolean onDown(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			boolean returnValue = false;
			// The platform can report a fling without its start event, and no direction can be
			// measured without both events, so the result stays false.
			if (e1 != null && e2 != null)
			{
				try
				{
					final float dy = e2.getY() - e1.getY();
					final float dx = e2.getX() - e1.getX();

					// An upward, mostly vertical swipe closes the overview
					if (Math.abs(dy) > Math.abs(dx))
					{
						// Both the distance and the vertical speed must exceed 50 so small jitters
						// do not close the screen. For example, dy = -120, dx = 30 and velocityY =
						// -800 pass, while dy = 120 passes here but fails the sign check below.
						if (Math.abs(dy) > 50.0F && Math.abs(velocityY) > 50.0F)
						{

							// Screen y grows downward, so a negative dy means the finger moved up.
							if (dy < 0)
							{
								unregisterStatusReceiver();
								returnValue = true;
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			return returnValue;
		}
	}

	private void launchCameraUpload() {
		// Built only once, because onResume calls this method only while homeOverviewPage is still
		// null.
		gestureDetector = new GestureDetector(this, new SwipeGestureListener());
		attachGestureListener(homeOverviewPage, gestureDetector);

		// Returning true consumes every event on the slidebar, so only the press itself is acted
		// on and nothing beneath it reacts.
		recentsSlidebar.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent ev)
			{
				if (ev.getAction() == MotionEvent.ACTION_DOWN)
				{
					unregisterStatusReceiver();
				}
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// homeOverviewPage is null only on the first resume, so the lookup and the listener setup
		// run once per activity instance.
		if (this.homeOverviewPage == null) {
			this.homeOverviewPage = this.findViewById(R.id.home_overview_page);
			this.launchCameraUpload();
		}
	}

	private void openTab(FileSection section)
	{
		Bundle extras = new Bundle();
		extras.clear();
		// The target screen receives the section's key name under SELECT_TAB.
		extras.putString("SELECT_TAB", FileSection.getKeyName(section));
		FilrHomePagerActivity.startActivityIfSignedIn(this, extras, FilrMainActivity.class);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.home_page_overview);

		// Screen size in dp
		final int screen_width = (int)(getResources().getDisplayMetrics().widthPixels/getResources().getDisplayMetrics().density);
		final int screen_height = (int)(getResources().getDisplayMetrics().heightPixels/getResources().getDisplayMetrics().density);

		// For example, a 1080x1920 px screen at density 3.0 is 360x640 dp, so it shows no
		// signature and, since 360 < 400, hides the titles.
		if (screen_width >= 533 && screen_height >= 533) {
			View signatureView;
			signatureView = findViewById(R.id.recents_imageView_signature);
			signatureView.setVisibility(View.VISIBLE);
		}

		if (screen_width < 400 || screen_height < 400) {
			showTitles = false;
		}

		// Drop the fifth entry of the circle and rotate the remaining ones
		if (! FilrAppState.getInstance().hasAccountName()) {
			CircleLayout circle;
			circle = (CircleLayout) this.findViewById(R.id.home_overview_circle);
			circle.removeViewAt(4);
			circle.setAngleOffset(225f);
		}

		if (! showTitles) {
			View titleView;
			titleView = findViewById(R.id.myfiles_overview_textView);
			titleView.setVisibility(View.INVISIBLE);
			titleView = findViewById(R.id.shared_overview_titleView);
			titleView.setVisibility(View.INVISIBLE);
			titleView = findViewById(R.id.netfolder_overview_titleView);
			titleView.setVisibility(View.INVISIBLE);
			titleView = findViewById(R.id.sharedby_overview_titleView);
			titleView.setVisibility(View.INVISIBLE);
			// Only this title is null-checked; the other four lookups are used directly and must
			// exist in the layout.
			titleView = findViewById(R.id.public_overview_titleView);
			if (titleView != null) {
				titleView.setVisibility(View.INVISIBLE);
			}
		}

		recentsSlidebar = findViewById(R.id.recents_slidebar_layout);
		
		// A section layout that is missing from the layout simply gets no click handler.
		View imageView = findViewById(R.id.myfiles_overview_layout);
		if (imageView!=null)
		{
			imageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openTab(FileSection.MY_FILES);
				}
			});
		}
		
		imageView = findViewById(R.id.shared_overview_layout);
		if (imageView!=null)
		{
			imageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openTab(FileSection.SHARED_WITH_ME);
				}
			});
		}
		
		imageView = findViewById(R.id.netfolder_overview_layout);
		if (imageView!=null)
		{
			imageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openTab(FileSection.NET_FOLDERS);
				}
			});
		}
		
		imageView = findViewById(R.id.sharedby_overview_layout);
		if (imageView!=null)
		{
			imageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openTab(FileSection.SHARED_BY_ME);
				}
			});
		}

		imageView = findViewById(R.id.public_overview_layout);
		if (imageView!=null)
		{
			imageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openTab(FileSection.PUBLIC);
				}
			});
		}
	}
	
	private void unregisterStatusReceiver() {
		// overridePendingTransition takes effect only when called right after finish(), so these
		// steps keep this order.
		setResult(1);
		finish();
		overridePendingTransition(R.anim.slide_down, R.anim.slide_up);
	}
	@Override
	public void onBackPressed()
	{
		// Same close sequence as unregisterStatusReceiver, replacing the default back behavior.
		setResult(1);
		finish();
		overridePendingTransition(R.anim.slide_down, R.anim.slide_up);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

}
