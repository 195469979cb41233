package com.novell.filr.android;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * A progress dialog with a horizontal progress bar that shows the current and maximum progress as numbers
 * and as a percentage. Set the maximum and update the progress with setProgress; the dialog shows all the numbers.
 */
public class NumberedProgressDialog extends AlertDialog
{
	public NumberedProgressDialog(Context context)
	{
		super(context);
		initDefaults();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());

		// Any other style throws, so every later branch can assume horizontal.
		if (style == STYLE_HORIZONTAL)
		{
			// This handler reads the bar's values when the message is handled, so many queued
			// changes produce one text refresh.
			handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					super.handleMessage(msg);

					int progress = progressBar.getProgress();
					int max = progressBar.getMax();
					if (progressFormat != null)
					{
						String format = progressFormat;
						numberView.setText(String.format(format, progress, max));
					}
					else
					{
						numberView.setText("");
					}

					if (percentFormat != null)
					{
						// For example, progress 3 of max 4 gives 0.75, which the percent format
						// shows as "75%".
						double percent = (double) progress / max;
						SpannableString tmp = new SpannableString(percentFormat.format(percent));
						tmp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						percentView.setText(tmp);
					}
					else
					{
						percentView.setText("");
					}
				}
			};

			View view = inflater.inflate(R.layout.progress_dialog, null);
			progressBar = (ProgressBar) view.findViewById(R.id.progress);
			numberView = (TextView) view.findViewById(R.id.progress_number);
			percentView = (TextView) view.findViewById(R.id.progress_percent);
			// setView must happen before super.onCreate, because AlertDialog installs its content
			// there.
			setView(view);

		}
		else
		{
			throw new IllegalStateException("ONLY STYLE_HORIZONTAL SUPPORTED RIGHT NOW");
		}

		// Replays values stored before the views existed. Only positive values are replayed, so a
		// stored 0 leaves the bar's default.
		if (max > 0)
		{
			setMax(max);
		}
		if (progress > 0)
		{
			setProgress(progress);
		}
		if (secondaryProgress > 0)
		{
			setSecondaryProgress(secondaryProgress);
		}
		if (pendingProgressIncrement > 0)
		{
			incrementProgressBy(pendingProgressIncrement);
		}
		if (pendingSecondaryIncrement > 0)
		{
			incrementSecondaryProgressBy(pendingSecondaryIncrement);
		}
		if (progressDrawable != null)
		{
			setProgressDrawable(progressDrawable);
		}
		if (indeterminateDrawable != null)
		{
			setIndeterminateDrawable(indeterminateDrawable);
		}
		if (pendingMessage != null)
		{
			setMessage(pendingMessage);
		}
		setIndeterminate(indeterminate);
		// Fills the number and percent text once the views exist.
		scheduleUpdate();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		shown = true;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		shown = false;
	}

	@Override
	public void setMessage(CharSequence message)
	{
		// Before onCreate there are no views, so the message is kept and applied in onCreate.
		if (progressBar != null)
		{
			if (style == STYLE_HORIZONTAL)
			{
				super.setMessage(message);
			}
			else
			{
				messageView.setText(message);
			}
		}
		else
		{
			pendingMessage = message;
		}
	}

	/**
	 * Sets the value of the progress.
	 *
	 * @param value the new progress value, 0..{@link #getMax()}
	 */
	public void setProgress(int value)
	{
		// Before onCreate there are no views, so the value is kept and applied in onCreate.
		if (progressBar != null)
		{
			progressBar.setProgress(value);
			scheduleUpdate();
		}
		else
		{
			this.progress = value;
		}
	}

	/**
	 * Sets the value of the secondary progress.
	 *
	 * @param secondaryProgress the new secondary progress value, 0..{@link #getMax()}
	 */
	public void setSecondaryProgress(int secondaryProgress)
	{
		if (progressBar != null)
		{
			progressBar.setSecondaryProgress(secondaryProgress);
			scheduleUpdate();
		}
		else
		{
			this.secondaryProgress = secondaryProgress;
		}
	}

	/**
	 * Sets the range of the progress bar to 0..<code>max</code>.
	 *
	 * @param max The upper range of this progress bar
	 */
	public void setMax(int max)
	{
		if (progressBar != null)
		{
			progressBar.setMax(max);
			scheduleUpdate();
		}
		else
		{
			this.max = max;
		}
	}

	/**
	 * Retrieve the upper range of the progress bar
	 *
	 * @return the range of the progress bar
	 */
	public int getMax()
	{
		return progressBar != null ? progressBar.getMax() : max;
	}

	/**
	 * Increase the progress bar's progress by the specified amount.
	 *
	 * @param diff the amount by which the progress should be increased
	 */
	public void incrementProgressBy(int diff)
	{
		if (progressBar != null)
		{
			progressBar.incrementProgressBy(diff);
			scheduleUpdate();
		}
		else
		{
			// Increments made before onCreate add up. Calls with 5 and then 3 apply 8 at creation.
			pendingProgressIncrement += diff;
		}
	}

	/**
	 * Like {@link #incrementProgressBy(int)}, but increments secondary progress.
	 */
	public void incrementSecondaryProgressBy(int diff)
	{
		if (progressBar != null)
		{
			progressBar.incrementSecondaryProgressBy(diff);
			scheduleUpdate();
		}
		else
		{
			pendingSecondaryIncrement += diff;
		}
	}

	/**
	 * Change the format of the small text showing current and maximum units of progress. The default is "%1d/%2d". We don't strip this out for translations, as the tag contents are really just a few
	 * customized characters and should work with any locale. Set to <code>null</code> to disable this text completely.
	 */
	public void setProgressFormat(String format)
	{
		progressFormat = format;
		scheduleUpdate();
	}

	/**
	 * Whether this progress dialog is to be indeterminate both in its animation and progress value
	 *
	 * @param indeterminate true if the dialog is to be indeterminate
	 */
	public void setIndeterminate(boolean indeterminate)
	{
		if (progressBar != null)
		{
			progressBar.setIndeterminate(indeterminate);
		}
		else
		{
			this.indeterminate = indeterminate;
		}
	}

	/**
	 * Sets the drawable to be used to display the progress value and the secondary progress value in {@link #setProgress} and {@link #setSecondaryProgress(int)}
	 *
	 * @param d the new drawable
	 */
	public void setProgressDrawable(Drawable d)
	{
		if (progressBar != null)
		{
			progressBar.setProgressDrawable(d);
		}
		else
		{
			progressDrawable = d;
		}
	}

	/**
	 * Sets the drawable to be used to display the indeterminate progress value
	 *
	 * @param d the new drawable
	 */
	public void setIndeterminateDrawable(Drawable d)
	{
		if (progressBar != null)
		{
			progressBar.setIndeterminateDrawable(d);
		}
		else
		{
			indeterminateDrawable = d;
		}
	}

	private void initDefaults()
	{
		// The digits are field widths, not argument positions, and the arguments are progress then
		// max. Progress 3 of max 5 shows "3/ 5".
		progressFormat = "%1d/%2d";

		percentFormat = NumberFormat.getPercentInstance();
		// With no fraction digits, 0.756 is shown as "76%".
		percentFormat.setMaximumFractionDigits(0);
	}

	private void scheduleUpdate()
	{
		// A queued update is not duplicated, so bursts of changes cause one redraw. Before
		// onCreate the handler is null and updates are dropped; onCreate schedules its own.
		if (style == STYLE_HORIZONTAL && handler != null && !handler.hasMessages(0))
		{
			handler.sendEmptyMessage(0);
		}
	}

	private static final int STYLE_HORIZONTAL = 1;

	// Whether the dialog has been started:
	private boolean shown;
	private int max;
	private int progress;
	private int secondaryProgress;
	private String progressFormat;
	private NumberFormat percentFormat;
	private int style = STYLE_HORIZONTAL;
	private Drawable progressDrawable;
	private Drawable indeterminateDrawable;

	private CharSequence pendingMessage = null;
	private boolean indeterminate;
	private int pendingProgressIncrement = 0;
	private int pendingSecondaryIncrement = 0;

	private ProgressBar progressBar;
	private TextView numberView;
	private TextView percentView;

	private Handler handler;

	private TextView messageView;
}
