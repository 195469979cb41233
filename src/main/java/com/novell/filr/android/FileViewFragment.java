/*
 * Shows one server item inside the app, choosing a viewer from the MIME type of the item's name: a
 * zoomable image, a WebView for HTML or plain text, a PDF view, a video surface, or an error pane
 * with actions. Items enter through showItem, which resets state, applies size and network limits,
 * and either displays a cached file or waits for download broadcasts whose status codes drive
 * completion, error and cancel. The selected item, progress dialog, receiver and download flags
 * are static and shared by every instance. Dialog choices return by id through onDialogPositive
 * and onDialogNegative. Externally edited copies are checked by MD5 and offered for upload.
 */
package com.novell.filr.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.github.barteksc.pdfviewer.PDFView;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.service.FileDownloadService;
import com.novell.filr.android.service.FileManager;
import com.novell.filr.android.service.FileStorageException;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.NetworkMonitor;
import com.novell.filr.android.service.RemoteFileFetcher;
import com.novell.filr.android.service.ServiceException2;
import com.novell.filr.android.service.ResultCallback;
import com.novell.filr.android.service.ServerIOException;
import com.novell.filr.android.service.ServiceIOException;
import com.novell.filr.android.service.SiteInfo;
import com.novell.filr.android.service.StorageException;
import com.novell.filr.android.util.BrandingUtil;
import com.novell.filr.android.util.DownloadUtils;
import com.novell.filr.android.util.FileIconHelper;
import com.novell.filr.android.util.FilrUtils;
import com.novell.filr.android.util.ImageUtils;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Fragment that shows a file (HTML, text, image, PDF or video).
 */
public class FileViewFragment extends SherlockFragment implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, LoaderManager.LoaderCallbacks,
        SurfaceHolder.Callback, View.OnClickListener, PDFView.OnLoadCompleteListener,
        PDFView.OnPageChangeListener, DialogResultListener {
	
	/**
	 * Pane ids passed to showState; the one in force is kept in currentView and saved with the
	 * instance state.
	 */
	private static final int CONTENT_PAGE = 0, ERROR_PAGE = 1, WEB_PAGE = 2,
			LOADING_PAGE = 3, IMAGE_PAGE = 4, ACTION_PAGE = 5, PDF_PAGE = 6, MEDIA_PAGE = 7;

	// dialog ids handed back to onDialogPositive / onDialogNegative
	private static final int RESULT_UPLOAD_FILE = 0, VIEW_NEW_VERSION = 1, RESULT_DOWNLOAD_ERROR = 2,
			RESULT_NO_WIFI_OPEN = 3, RESULT_NO_WIFI_DOWNLOAD = 4, RESULT_CACHE_FILE_TOO_LARGE = 5,
			RESULT_UPLOAD_CANCEL_FILE_CHANGED = 6, RESULT_QUOTA_EXCEEDED = 7, RESULT_SET_PAGE = 21;

	/**
	 * Request codes for startActivityForResult; onActivityResult only acts on
	 * INTENT_REQUEST_OPEN_EXTERNAL, so the upload result goes to the superclass.
	 */
	private static final int INTENT_REQUEST_OPEN_EXTERNAL = 3, INTENT_REQUEST_UPLOAD_FILE = 4;

	/**
	 * Item being shown. Being static, it outlives an instance and is shared by every
	 * FileViewFragment, by the static buildProgressMessage and by FileConflictTask, which replaces
	 * it with synchronized metadata in the background.
	 */
	public static FilrItem currentItem;

	/**
	 * Listener for DOWNLOAD_PROGRESS broadcasts; each onCreateView replaces it with a receiver
	 * bound to the new instance, and registration always goes through localBroadcast.
	 */
	private static BroadcastReceiver downloadReceiver;

	/**
	 * Set in onCreateView and again when an upload receiver is registered; the static register and
	 * unregister helpers need it set first.
	 */
	private static LocalBroadcastManager localBroadcast;
	/**
	 * Static so showDownloadProgress can run without an instance; it stays null until some
	 * instance has inflated its view, and then showDownloadProgress only sets the flags.
	 */
	private static NumberedProgressDialog downloadDialog;
	/**
	 * True from showDownloadProgress or the first progress broadcast until a complete, error or
	 * canceled status arrives; onResume clears it when FileDownloadService reports no active
	 * download.
	 */
	private static boolean downloadInProgress;
	/**
	 * Set when the user cancels the progress dialog or a canceled status arrives; it keeps
	 * progress broadcasts from reopening the dialog and makes onResume show the canceled pane
	 * instead of reloading.
	 */
	private static boolean downloadCanceled;

	private Button actionButton;

	private ImageViewTouch imageView;
	/**
	 * True once showOnlinePreview has loaded the server's HTML rendering; onResume then keeps the
	 * web pane for items that have no local viewer.
	 */
	private boolean onlinePreview;
	private TextView offlineView;
	/**
	 * Selects which follow-up FileConflictTask.onResult runs: the conflict check before an upload,
	 * or the new-version check set by checkDownloadedFile.
	 */
	private String pendingAction = "";

	private View emptyContentView;

	private FrameLayout webViewContainer;

    private TextView commentsButton;
	private TextView unableToViewText;
	private ViewGroup surfaceContainer;
	private View fileContentView;
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    /**
     * Position in milliseconds to seek to when the player is prepared; -1 means no pending seek.
     */
    private int videoPosition = -1;
	/**
	 * Runs progressUpdater once a second; its callbacks are removed in onPause and onDestroy.
	 */
	final Handler handler = new Handler();
	private TextView filenameTitle;

	private View errorView;
	private ImageView errorImageView;
	private View loadingContentView;
	private TextView loadingText;
	private WebView webView;
	private View pageControlLayout;

	private TextView pageControlCurrent;
	private TextView pageControlMax;

	private View controlsContainer;
	private int totalPages;
	private View nextPageButton;
	private View prevPageButton;
	private ProgressBar progressBar;
	private PDFView pdfView;
	private boolean sslAccepted = true;
	/**
	 * One-based page shown in the page controls; PDFView reports zero-based pages and
	 * onPageChanged adds one.
	 */
	private int currentPage = 1;
	private ImageView slideButton;
	private View fileViewHeader;
	private ImageView downloadButton;
	private ImageView openExternalButton;

	/**
	 * Local copy of currentItem that is displayed or opened; null until FileManager returns a
	 * cached file or a completed download delivers one.
	 */
	private File currentFile;
	/**
	 * When true, a completed download opens the file in another app instead of displaying it;
	 * openExternally sets it when it must wait for a download or a Wi-Fi confirmation.
	 */
	private boolean openingExternal;
	/**
	 * Scratch copy given to the external app; after the app returns, its MD5 decides whether an
	 * upload is offered, and uploadFile sends it as the stream.
	 */
	private File writableFile;
    private RelativeLayout controlsLayout;
	private View playPauseButton;
	private View mainContent;
	private BroadcastReceiver uploadReceiver;
    /**
     * True while playback is stopped and the button shows the play icon; the play/pause click
     * starts the player when this is true and pauses it otherwise.
     */
    private boolean playing;
    private TextView totalDuration;
    private TextView currentDuration;
    /**
     * Self-rescheduling task that moves the seek bar and the elapsed-time label; created in
     * setupProgressUpdater.
     */
    Runnable progressUpdater;
    private SeekBar seekBar;

	/**
	 * Bytes read at the last progress broadcast; only saved and restored across recreation.
	 */
	private long downloadProgress;

	private FileManager fileManager;

	/**
	 * Last pane passed to showState, -1 before the first call.
	 */
	private int currentView = -1;

	private PdfJsInterface pdfJsInterface;

	private LoaderManager loaderManager = null;
	/**
	 * Comment count from the last loader result; -1 means unknown, in which case a null cursor
	 * shows 0.
	 */
	private int commentsCount = -1;

	private boolean canUpload = true;

	/**
	 * Dialog built in onActivityResult and shown from onResume, then cleared, so its fragment
	 * transaction is not committed before the fragment has resumed.
	 */
	private AlertDialogFragment pendingDialog = null;
	
	/**
	 * Needs onCreateView to have set localBroadcast and downloadReceiver; both are static, so the
	 * receiver of the most recently inflated instance is the one registered.
	 */
	private static void registerDownloadReceiver() {
		// Register for notifications of download progress.
		IntentFilter intent = new IntentFilter();
		intent.addAction("com.novell.filr.android.DOWNLOAD_PROGRESS");
		localBroadcast.registerReceiver(downloadReceiver, intent);
	}

	private boolean isJellyBeanOrNewer() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Chooses the viewer for currentFile in this order: image, HTML or plain text up to 2 MB, PDF
	 * on API 16 and newer, video, otherwise the unable-to-view pane. When there is no item or the
	 * file does not exist, it only logs.
	 */
	private void displayFile() {
		if (currentItem != null && currentFile != null && currentFile.exists()) {

        	// Resets page and comment controls; for a PDF they show the stored page numbers.
        	updatePageControls();
			final String mimeType = FilrUtils.getMimeType(currentItem.getName());
			if (isImageMime(mimeType) && !isTooLarge(currentItem)) {
				showState(IMAGE_PAGE);
				Bitmap bm = ImageUtils.getPreviewableImageBitmap(currentFile);
				imageView.setImageBitmap(bm);
				// JPEG images are scaled to fill the screen; other formats are only shrunk when
				// they are larger than the view.
				if (mimeType.equals("image/jpeg")) {
					imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
				} else {
					imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
				}
			} else if (isHtmlMime(mimeType) || (isTextMime(mimeType) && !isTooLarge(currentItem))) {
				// Text and HTML are laid out at device width instead of the wide overview viewport
				// set in onCreateView.
				webView.getSettings().setUseWideViewPort(false);
				configureZoom();
				// prevent calling old page when new requested
				clearWebView();
				webView.invalidate();
				Handler h = new Handler();
				// The load runs 150 ms later on the UI thread, after clearWebView has requested
				// about:blank; the runnable returns if the activity is finishing or onDestroy has
				// already nulled webView.
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						// return if activity is gone
						if (getActivity() == null || getActivity().isFinishing() || webView == null) {
							return;
						}
						if(isHtmlMime(mimeType)) {
							try {
								String url = Uri.fromFile(currentFile).toString();
								URL u = new URL(url);
								// The \A delimiter makes next() return the whole stream, so the
								// HTML is read completely and passed to loadData as a string
								// rather than loaded by file URL.
								Scanner be = new Scanner(u.openStream(), "UTF-8").useDelimiter("\\A");
								String html = be.next();
								webView.loadData(html, "text/html", "UTF-8");
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							// Plain text is loaded straight from its file URL.
							webView.loadUrl(Uri.fromFile(currentFile).toString());
						}
					}

				}, 150);
			} else if (isPdfMime(mimeType) && isJellyBeanOrNewer()) {
                showPdf();
            } else if (isVideoMime(mimeType)) {

                // startPlayback must run first because it creates progressUpdater; once run, the
                // updater keeps reposting itself through handler.
                startPlayback();
                getActivity().runOnUiThread(progressUpdater);

			} else {
				showUnableToView();
			}
		} else {
			Log.e("FileViewFragment",
					"no file selected");
		}
	}

	/**
	 * Creates a new player and a full-size SurfaceView inserted first in surfaceContainer; the
	 * surface callbacks attach the player's display once the surface reports its size.
	 */
	private void initMediaPlayer() {
		Log.d("FileViewFragment", "Init player and surface called");
		mediaPlayer = new MediaPlayer();
		surfaceView = new SurfaceView(getActivity());

		ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		surfaceView.setLayoutParams(viewParams);

		surfaceContainer.addView(surfaceView, 0);
		surfaceView.getHolder().addCallback(this);
	}

	/**
	 * Stops and releases the player and removes its surface; with no player it does nothing, so
	 * showState can call it on every pane change.
	 */
	private void releaseMediaPlayer() {
		Log.e("FileViewFragment", "ReleasePlayerAndSurface called ");

		if (mediaPlayer != null) {

			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;

			surfaceView.getHolder().removeCallback(this);
			surfaceView.getHolder().getSurface().release();
			surfaceContainer.removeView(surfaceView);
		}
	}

    /**
     * Playback reached the end: the play icon is shown, so the next press calls start() again.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d("FileViewFragment", "MediaPlayer onCompletion: ");
        setPlayPauseIcon(true);
    }

    /**
     * Shows the controls and starts playback, then applies a position restored from saved state
     * once and clears it.
     */
    @Override
    public void onPrepared(final MediaPlayer player) {
        Log.d("FileViewFragment", "onPrepared: start");
        controlsContainer.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.VISIBLE);
        mediaPlayer.start();
        if (videoPosition != -1) {
            mediaPlayer.seekTo(videoPosition);
            videoPosition = -1;
        }
        setPlayPauseIcon(false);
    }

    /**
     * Queries the comments of the static currentItem by entry id, ordered by Lineage ascending;
     * onCursorLoaded turns the row count into the comments button text.
     */
    @Override
    public Loader<Cursor> onCreateLoader(
            int id, Bundle args) {
        return new CursorLoader(
                getActivity(),
                Uri.withAppendedPath(
                        FilrDatabaseProvider.COMMENTS_URI,
                        String.valueOf(currentItem
                                .getEntryId())), null, null,
                null, "Lineage ASC");
    }

    /** {@inheritDoc} */
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.file_view_fragment, null);
		assert view != null;

        totalDuration = (TextView) view.findViewById(R.id.total_duration);
        currentDuration = (TextView) view.findViewById(R.id.current_duration);

		// Restores the values written in onSaveInstanceState under the same keys; the duration
		// labels keep their layout text when no key was saved, which is the case when no player
		// existed.
		if (savedInstanceState != null) {
			currentFile = (File) savedInstanceState.getSerializable("current_file");
			currentItem = (FilrItem) savedInstanceState.getParcelable("current_item");
			writableFile = (File) savedInstanceState.getSerializable("current_writable_file");
			downloadInProgress = savedInstanceState.getBoolean("download_in_progress");
			downloadProgress = savedInstanceState.getLong("current_progress");
			downloadCanceled = savedInstanceState.getBoolean("canceled_download");
			openingExternal = savedInstanceState.getBoolean("open_file_external");
			onlinePreview = savedInstanceState.getBoolean("online_preview_showing");
			currentView = savedInstanceState.getInt("current_view");
			commentsCount = savedInstanceState.getInt("commentsCount");
			currentPage = savedInstanceState.getInt("current_page_number");
			totalPages = savedInstanceState.getInt("total_pages");
            videoPosition = savedInstanceState.getInt("videoview_position");
            currentDuration.setText(savedInstanceState.getString("current_duration", currentDuration.getText().toString()));
            totalDuration.setText(savedInstanceState.getString("total_duration",totalDuration.getText().toString()));
		}
		// Bridge object whose pageLoading flag gates the swipe gestures set up below.
		pdfJsInterface = this.new PdfJsInterface();
		// A full sync is requested every time the view is built.
		FilrRestService.requestFullSync(getActivity().getApplicationContext());
		
		webViewContainer = (FrameLayout) view.findViewById(R.id.webViewContainer);

        mainContent = (FrameLayout) view.findViewById(R.id.mainContent);
        mainContent.setOnClickListener(this);

        controlsLayout = (RelativeLayout)view.findViewById(R.id.control_layout);

        seekBar = (SeekBar) view.findViewById(R.id.video_seek_bar);
        // Created in code with the application context and added to webViewContainer below;
        // destroyWebView later removes and destroys it.
        webView = new WebView(getActivity().getApplicationContext());

        // One-element array so the anonymous listener can change the flag; it is true only while
        // the user drags the thumb, so only drags seek the player.
        final boolean[] seeking = {false};
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(mediaPlayer != null) {
                        // Progress is a percentage of the duration: for a 200000 ms video,
                        // progress 25 maps to 50000 ms. The labels refresh on every change,
                        // including those made by progressUpdater.
                        final int pplayed = mediaPlayer.getDuration() * seekBar.getProgress() / 100;
                        if (seeking[0]) {
                            mediaPlayer.seekTo(pplayed);
                        }
                        setDurationText(mediaPlayer.getCurrentPosition(), currentDuration);
                        setDurationText(mediaPlayer.getDuration(), totalDuration);
                    }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking [0] = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking [0] = false;
            }
        });

        pdfView = (PDFView) view.findViewById(R.id.pdfView);

        controlsContainer = view.findViewById(R.id.control_layout);
        controlsContainer.findViewById(R.id.restart_btn).setOnClickListener(this);
        controlsContainer.findViewById(R.id.rewind_btn).setOnClickListener(this);
        controlsContainer.findViewById(R.id.fast_forward_btn).setOnClickListener(this);
        playPauseButton = view.findViewById(R.id.play_pause_btn);
        playPauseButton.setOnClickListener(this);


		surfaceContainer = (ViewGroup) view
				.findViewById(R.id.surface_view_container);


		webViewContainer.addView(webView);
		
		imageView = (ImageViewTouch) view.findViewById(R.id.imageView);

		// if there was a saved state we have to restore it now
		if (savedInstanceState != null) {
			// Restores the history and page saved by webView.saveState in onSaveInstanceState.
			webView.restoreState(savedInstanceState);
		}
		
		webView.setWebViewClient(new FileWebViewClient(this));
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLightTouchEnabled(true);
		// Swipe gestures call the page script's goNext and goPrevious; both are ignored while
		// PdfJsInterface reports a page being rendered.
		final GestureDetector detector = new GestureDetector(getSherlockActivity(), new SwipeGestureListener(new LoadListener() {

			@Override
			public void onLoadStarted() {
				if(pdfJsInterface.isPageLoading()) {
					return;
				}
				webView.loadUrl("javascript:goNext()");
			}

			@Override
			public void onLoadFinished() {
				if(pdfJsInterface.isPageLoading()) {
					return;
				}
				webView.loadUrl("javascript:goPrevious()");
			}

			@Override
			public void onLoadFailed() {}

			@Override
			public void onLoadCancelled() {}
		}));

		// Every touch re-shows the page controls before feeding the gesture detector; returning
		// false leaves scrolling and zoom to the WebView.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				updatePageControls();
				detector.onTouchEvent(e);
				return false;
			}
		});

		configureZoom();

		// When downloads are not allowed, the long press is consumed, which suppresses the
		// WebView's own long-press handling such as text selection.
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if(FilrAppState.getInstance().isDownloadAllowed()) {
					return false;
				}
				return true;
			}
		});

		emptyContentView = view.findViewById(R.id.emptyContentView);
		fileContentView = view.findViewById(R.id.fileContentView);

		downloadButton = (ImageView) view.findViewById(R.id.downloadFileButton);
		downloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // Acts only when canUpload is set and, inside FilrMainActivity, the storage
                // permission check passes; other host activities skip that check.
                if(canUpload && (!(getActivity() instanceof FilrMainActivity) || ((FilrMainActivity)getActivity()).checkStoragePermission())) {
                    onDownloadClicked();
                }

			}
		});
		
		openExternalButton = (ImageView) view.findViewById(R.id.openExternalButton);
		openExternalButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onExternalOpenClicked();
			}
		});
		ImageView closeButton = (ImageView) view.findViewById(R.id.closeFileButton);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeFile();
			}
		});
		filenameTitle = (TextView) view.findViewById(R.id.filenameTitleView);

		// Loading state
		loadingContentView = view.findViewById(R.id.loadingContentView);
		loadingText = (TextView) view.findViewById(R.id.loadingTextView);
		// Error State
		unableToViewText = (TextView) view
				.findViewById(R.id.unableToViewTextView);
		errorImageView = (ImageView) view.findViewById(R.id.errorImageView);
		errorView = view.findViewById(R.id.errorView);
		actionButton = (Button) view.findViewById(R.id.actionButton);
		offlineView = (TextView) view.findViewById(R.id.offlineView);

		fileViewHeader = view.findViewById(R.id.fileViewHeader);
		fileViewHeader.setBackground(BrandingUtil.getViewHeaderDrawable(getActivity()));
		slideButton = (ImageView) view.findViewById(R.id.slideButton);
		slideButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The slide button only unregisters the host's status receiver; other host
				// activities ignore the click.
				FragmentActivity activity = getActivity();
				if (activity instanceof FilrMainActivity) {
					((FilrMainActivity)activity).unregisterStatusReceiver();
				} else if (activity instanceof WhatsNewMainActivity) {
					((WhatsNewMainActivity)activity).unregisterStatusReceiver();
				}
			}
		});

        commentsButton = (TextView) view.findViewById(R.id.comments_button);
        commentsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Requests a sync, then opens the comments panel, or hides the button and closes
                // the panel when comments are disabled.
                FilrRestService.requestFullSync(getActivity().getApplicationContext());
                if(!FilrDatabaseHelper.isCommentsEnabled(getActivity().getApplicationContext())) {
                    commentsButton.setVisibility(View.INVISIBLE);
                    showComments(getActivity(), false);
                }  else {
                    showComments(getActivity(), true);
                }

            }

        });

        // A count restored from saved state is shown until the loader delivers a new one.
        if(commentsCount != -1) {
            commentsButton.setText(Integer.valueOf(commentsCount).toString());
        }

		// Progress dialog to use when downloading a file
        downloadDialog = new NumberedProgressDialog(getActivity());
        // The dialog is rebuilt for every created view and replaces the static one; its Cancel
        // asks the download service by local broadcast to stop and marks the download canceled, so
        // later progress broadcasts do not reopen it.
        downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent cancelDownload = new Intent(
                                "com.novell.filr.android.CANCEL_DOWNLOAD");
                        LocalBroadcastManager
                                .getInstance(getActivity())
                                .sendBroadcast(cancelDownload);
                        downloadCanceled = true;
                    }
                });

        downloadDialog.setProgress(0);
        downloadDialog.setIndeterminate(false);
        downloadDialog.setCancelable(false);
        downloadDialog.setProgressFormat(null);
        downloadDialog.setTitle(getString(R.string.downloading_file_title));

		// Download / Progress Receiver
		downloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
				// Broadcasts are ignored when no item is selected or the fragment is no longer
				// attached to a live activity.
				if (currentItem == null || getActivity() == null || getActivity().isFinishing() || isDetached()) {
					return;
				}
				String action = intent.getAction();
				if (action != null
						&& action.equals("com.novell.filr.android.DOWNLOAD_PROGRESS")) {
					FilrItem item = intent
							.getParcelableExtra("filr_item");
					assert item != null;

					// Status 0 is complete, 1 error, 2 progress and 3 canceled; any other value
					// throws, and the catch at the end turns that into a log entry.
					int status = intent.getIntExtra("status", -1);
					long bytesRead = intent.getLongExtra("bytes_read", 0);
					switch (status) {
					case 0: // complete
						downloadDialog.setProgress(downloadDialog.getMax());
						downloadInProgress = false;
						// The delivered file becomes currentFile and the item is refreshed before
						// anything is shown; with the file picker enabled nothing is displayed.
						currentFile = (File) intent.getSerializableExtra("file");
						setCurrentItem(item);
						downloadDialog.dismiss();
						if (!FilrPreferences.isFilePickerEnabled(getActivity())) {
							// A download started by openExternally ends by opening the file in
							// another app instead of showing it.
							if (openingExternal) {
								openingExternal = false;
								openExternally();
							} else {
								if (!onlinePreview) {
									final BitmapFactory.Options opts = new BitmapFactory.Options();
									File cf = fileManager.getCachedFile(item, false);
									if (cf != null) {
										final String mimeType = FilrUtils.getMimeType(item.getName());
										// A HEIC file is decoded again here; if BitmapFactory
										// returns null, the error pane is shown instead of the
										// image viewer.
										if ("image/heic".equals(mimeType)) {
											Bitmap heicImage = BitmapFactory.decodeFile(cf.getAbsolutePath(), opts);
											if (heicImage == null) {
												showUnableToView();
											} else {
												displayFile();
											}
										} else {
											displayFile();
										}
									} else {
										displayFile();
				                    }
				                }
							}
							refreshDownloadButton();
							refreshFileLists(currentItem);
						}
						// Every final status unregisters the receiver; the next download registers
						// it again.
						unregisterDownloadReceiver();
						break;
					case 1: // error
						downloadDialog.setProgress(0);
						downloadDialog.dismiss();
						downloadInProgress = false;
						Throwable exception = (Throwable) intent.getSerializableExtra("exception");
						// FileStorageException means the file does not fit the cache and leads to
						// the too-large dialog, whose Yes adds it to downloads; any other error
						// resets openingExternal and shows a message.
						if(exception != null && 
								exception instanceof FileStorageException) {
							showFileTooBigDialog();
						} else {
							openingExternal = false;
							showDownloadError(
									FileDownloadService.getLastResponseCode(),
									exception);
						}
						unregisterDownloadReceiver();
						break;
					case 3: // canceled
						downloadDialog.setProgress(0);
						downloadDialog.dismiss();
						Log.e("FileViewFragment",
								"error downloading file");
						downloadInProgress = false;
						downloadCanceled = true;
						// A previewable item that was not being opened externally gets the
						// canceled pane with a retry; otherwise showItem restarts the item's
						// normal flow.
						if (!openingExternal && canPreview(currentItem)) {
							showDownloadCanceled();
						} else {
							showItem(item);
						}
						openingExternal = false;
						unregisterDownloadReceiver();
						break;

					case 2: // progress
						downloadInProgress = true;
						downloadProgress = bytesRead;
						// The dialog takes int values, so sizes above Integer.MAX_VALUE are shown
						// in KiB: a 3221225472-byte file gives a maximum of 3145728.
						int divisor = 1;
						if (item.getSize() > Integer.MAX_VALUE) {
							divisor = 1024;
						}
						// Progress reopens the dialog only when the download was not canceled and
						// the dialog is not already showing, for example after the fragment was
						// recreated.
						if(!downloadCanceled && !downloadDialog.isShowing()) {
							downloadDialog.setMessage(buildProgressMessage(getActivity()));
							downloadDialog.show();
						}
						downloadDialog.setMax((int) (item.getSize() / divisor));
						downloadDialog.setProgress((int) (bytesRead / divisor));
						break;
					default:
						Log.e("FileViewFragment",
								"unknown status in download broadcast receiver");
						throw new IllegalStateException(
								"Unknown status code " + status);
					}
				}
                } catch (IllegalStateException ie) {
                    Log.e("FileViewFragment", "Broadcast receive(): dropping " + "IllegalStateException");
                }
			}
		};

		// Set after the receiver exists, so the static helpers always register the current
		// receiver.
		localBroadcast = LocalBroadcastManager.getInstance(getActivity()
				.getApplicationContext());

		// Re-applies a restored or earlier static item so the file lists mark it again.
		if (currentItem != null) {
			setCurrentItem(currentItem);
		}

		// FileManager is needed on almost every path; if it cannot be opened the host activity is
		// finished.
		try {
			fileManager = FileManager.getInstance(getActivity()
					.getApplicationContext());
		} catch (IOException e) {
			Log.e("FileViewFragment",
					"Failed to open file manager.");
			getActivity().finish();
		}

		nextPageButton = view.findViewById(R.id.nextPageButton);
		nextPageButton.setVisibility(View.INVISIBLE);
		prevPageButton = view.findViewById(R.id.prevPageButton);
		prevPageButton.setVisibility(View.INVISIBLE);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		pageControlLayout = view.findViewById(R.id.pageControlLayout);
		pageControlLayout.setVisibility(View.INVISIBLE);
		pageControlCurrent = (TextView)
				view.findViewById(R.id.pageControlCurrent);
		pageControlMax = (TextView) view.findViewById(R.id.pageControlMax);
		// Tapping the page counter opens a number picker for pages 1 to totalPages; the choice
		// returns through onDialogPositive with RESULT_SET_PAGE.
		pageControlLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                NumberPickerDialogFragment dialog = NumberPickerDialogFragment.newNumberPicker(getId(), null,
                        RESULT_SET_PAGE, -1, R.string.enter_page_number,
                        "Enter page number (1 - " + totalPages + ")",
                        R.string.ok, R.string.cancel);
                dialog.show(getSherlockActivity().getSupportFragmentManager(), "pndf");
			}
		});

		return view;
	}

	private static boolean isHtmlMime(String mimeType) {
		return mimeType != null && mimeType.equals("text/html");
	}

	private static boolean isPdfMime(String mimeType) {
		return mimeType != null && mimeType.equals("application/pdf");
	}

	private static boolean isTextMime(String mimeType) {
		Log.d("FileViewFragment", "isText: mimeType is " + mimeType);
		return mimeType != null && mimeType.equals("text/plain");
	}

	/**
	 * Formats shown by the image viewer; HEIC files are also tested for decodability in canPreview
	 * and on download completion.
	 */
	private static boolean isImageMime(String mimeType) {
		Log.d("FileViewFragment", "isImage: mimeType is " + mimeType);
		return mimeType != null
				&& (mimeType.equals("image/jpeg") || mimeType.equals("image/png")
						|| mimeType.equals("image/gif")
						|| mimeType.equals("image/bmp")
						|| mimeType.equals("image/x-ms-bmp") || mimeType.equals("image/heic"));
	}

	/**
	 * Any video/ type counts except video/quicktime below API 23; video/mp4 passes on every
	 * version, and a null type returns false.
	 */
	private static boolean isVideoMime(String mimeType) {
        Log.d("FileViewFragment", "isMedia: mimeType is " + mimeType);
		boolean isMarshmallowOrNewer = Build.VERSION.SDK_INT >= 23;
        // quicktime is only played on API 23 and newer
        if("video/quicktime".equals(mimeType) && !isMarshmallowOrNewer)
        {

            return false;
        }
        return mimeType != null && mimeType.startsWith("video/");
    }

	/**
	 * destroyWebView nulls webView, which the delayed load in displayFile checks; the updater is
	 * stopped before the player it polls is released.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyWebView();
		handler.removeCallbacks(progressUpdater);
		controlsContainer.setVisibility(View.GONE);
		playPauseButton.setVisibility(View.INVISIBLE);
		releaseMediaPlayer();
	}

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);

    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Stops the progress updater and pauses playback, then drops download broadcasts; onResume
     * re-registers through showDownloadProgress while a download is still running.
     */
    @Override
	public void onPause() {
		if (handler != null && progressUpdater!= null) {
			handler.removeCallbacks(progressUpdater);
		}
        if(mediaPlayer != null) {
            mediaPlayer.pause();
        }
		super.onPause();

		unregisterDownloadReceiver();
	}

    /**
     * Rebuilds what is shown from the saved flags: online preview, download progress, canceled
     * pane, a fresh load through showItem, or displayFile for a file already on hand. A dialog
     * deferred by onActivityResult is shown at the end.
     */
    @Override
	public void onResume() {
		super.onResume();

		FragmentActivity activity = getActivity();
		// false when the main activity shows a single pane
		boolean canShowFile = !(activity != null
				&& activity instanceof FilrMainActivity && !((FilrMainActivity) activity).multiPane);

		if (activity != null && activity instanceof FileViewActivity) {
			hideHeader();
		} else {
			showHeader();
		}

		updateToolbarButtons();

		// Starts from the empty placeholder; ACTION_PAGE replaces it when an item is selected.
		showState(CONTENT_PAGE);

		if (currentItem != null) {
			showState(ACTION_PAGE);
			filenameTitle.setText(currentItem.getName());

			// A saved in-progress flag is cleared when FileDownloadService is no longer
			// downloading, so a finished or stopped download falls through to the normal display
			// path.
			if (downloadInProgress) {
				if (!FileDownloadService.isDownloadInProgress()) {
					downloadInProgress = false;
				}
			}

			if (!downloadInProgress) {
				// Items without a local viewer keep showing the online preview they had.
				if (!canPreview(currentItem) && onlinePreview) {
					Log.d("FileViewFragment", "showing web view");
					showState(WEB_PAGE);
				} else if (currentFile == null) {
					if (!downloadCanceled && canShowFile) {
						showItem(currentItem);
					} else {
						showDownloadCanceled();
					}
				} else if (canShowFile) {
					displayFile();
				}
			} else {
				showDownloadProgress(getActivity());
			}
		}

		if (pendingDialog != null) {
			pendingDialog.show(getSherlockActivity().getSupportFragmentManager(), "alertDialog");
			pendingDialog = null;
		}

		refreshFileLists(currentItem);

		// Refresh the list of available files.
		FilrRestService.requestFullSync(getActivity().getApplicationContext());
	}

	@Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        saveState.putSerializable("current_file", currentFile);
        saveState.putParcelable("current_item", currentItem);
        saveState.putSerializable("current_writable_file", writableFile);

        saveState.putBoolean("download_in_progress", downloadInProgress);
        saveState.putLong("current_progress", downloadProgress);
        saveState.putBoolean("canceled_download", downloadCanceled);
        saveState.putBoolean("open_file_external", openingExternal);
        saveState.putBoolean("online_preview_showing", onlinePreview);
        saveState.putInt("current_view", currentView);
        saveState.putInt("commentsCount", commentsCount);
        saveState.putInt("current_page_number", currentPage);
        saveState.putInt("total_pages", totalPages);

        webView.saveState(saveState);

        if(mediaPlayer != null)
        {
            saveState.putInt("videoview_position", mediaPlayer.getCurrentPosition());
            saveState.putString("current_duration", currentDuration.getText().toString());
            saveState.putString("total_duration",totalDuration.getText().toString());
        }
    }

    /**
     * The player draws onto the surface only once it reports its size; surfaceDestroyed detaches
     * it again.
     */
    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.d("FileViewFragment", "Surface changed called ");
        mediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

        Log.d("FileViewFragment", "Surface created called");

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("FileViewFragment", "Surface destroyed called ");
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(null);
		}

	}

	/**
	 * Opening in another app only happens when the security mode is not off.
	 */
	protected void onExternalOpenClicked() {
		if (!FilrAppState.getInstance().isSecurityOff()) {
			openExternally();
		}
	}

	/**
	 * Called by PDFView when the document has loaded, with its page count.
	 */
	@Override
	public void loadComplete(int totalPages) {
		this.totalPages = totalPages;
	}

	/**
	 * PDFView pages are zero-based: index 0 of 12 stores currentPage 1 and totalPages 12, then
	 * refreshes the controls.
	 */
	@Override
	public void onPageChanged(int currentPage, int totalPages) {
		this.currentPage = currentPage + 1;
		this.totalPages = totalPages;
		updatePageControls();
	}

	/**
	 * With a null cursor the last known count stays, or 0 is shown if none was ever loaded.
	 */
	public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null) {
			commentsCount = cursor.getCount();
			commentsButton.setText(Integer.valueOf(commentsCount).toString());
		} else {
			if (commentsCount != -1) {
				commentsButton.setText(Integer.valueOf(commentsCount).toString());
			} else {
				commentsButton.setText(Integer.valueOf(0).toString());
			}
		}
	}

	/**
	 * Handles the positive button of every dialog by id. Upload registers the upload receiver
	 * before the conflict check so its broadcasts are caught; the new-version and no-Wi-Fi choices
	 * fetch the file and show download progress.
	 */
	@Override
	public void onDialogPositive(SherlockDialogFragment fragment, int id) {
		switch (id) {
		case RESULT_UPLOAD_FILE:
			// do check then upload
			registerUploadReceiver();
			checkFileConflict();
			break;
		case VIEW_NEW_VERSION:
			FilrDatabaseHelper.saveFile(getActivity(), currentItem, null, null);

			// force re-download of the file
			fileManager.getFile2(currentItem, true);
			showLoading();
			showDownloadProgress(getActivity());
			break;
		case RESULT_DOWNLOAD_ERROR:
			break;
		case RESULT_NO_WIFI_OPEN:
		case RESULT_NO_WIFI_DOWNLOAD:
		case RESULT_CACHE_FILE_TOO_LARGE:
			// No-Wi-Fi open fetches into the cache through getFile2; the download and too-large
			// choices add the file to downloads, and too-large first checks the quota, which shows
			// its own dialog when exceeded.
			if (id == RESULT_NO_WIFI_DOWNLOAD || id == RESULT_CACHE_FILE_TOO_LARGE) {
				if (id == RESULT_CACHE_FILE_TOO_LARGE && !hasSpaceForDownload()) {
					showDownloadCanceled();
					break;
				}
				fileManager.downloadFile2(currentItem, null, 0);
			} else {
				fileManager.getFile2(currentItem, false);
			}
			showLoading();
			showDownloadProgress(getActivity());
			break;
		case RESULT_UPLOAD_CANCEL_FILE_CHANGED:
			FilrDatabaseHelper.saveFile(getActivity(), currentItem, null, null);

			// force re-download of the file
			fileManager.getFile2(currentItem, true);
			saveCopyOfFile();
			// falls through
		default:
			Log.e("FileViewFragment", "onPositiveClick(): bad dialogId");
			break;
        case RESULT_SET_PAGE:
            // The picker returns a one-based page under "result"; PDFView is zero-based, so page 3
            // jumps to index 2.
            int selectedPage = fragment.getArguments().getInt("result");
            pdfView.jumpTo(selectedPage - 1);
            break;
		}
	}

	/**
	 * Entry point for selecting an item: clears previous state, calls recordFileView, restarts the
	 * comments loader, shows the loading pane and then loads the file.
	 */
	public void showItem(FilrItem fileEntry) {
		resetState();
		setCurrentItem(fileEntry);

		recordFileView();

		// for comments
		initLoader();

		filenameTitle.setText(fileEntry.getName());
		refreshDownloadButton();

		fileContentView.setVisibility(View.VISIBLE);
		FileIconHelper.setFileThumbnail(errorImageView,
				currentItem.getName(), false);
		showLoading();
        nextPageButton.setVisibility(View.GONE);
        prevPageButton.setVisibility(View.GONE);


		CommentsViewFragment cvf = (CommentsViewFragment) getActivity()
				.getSupportFragmentManager().findFragmentById(
						R.id.commentsViewFragment);
		// The comments panel is refreshed only when it exists and is visible.
		if (cvf != null && !cvf.isHidden()) {
			cvf.showItem(fileEntry, -1L, 5, 0, true);
		}

		// For downloaded items a background metadata sync runs alongside the load and may offer a
		// newer version when it finishes.
		if (FilrDatabaseHelper.isDownloaded(getActivity(), currentItem)) {
			checkDownloadedFile();
		} 
		loadFile(fileEntry);
	}

	/**
	 * Limits before fetching a previewable item: off Wi-Fi, an item not yet downloaded and over 5
	 * MB (5242880 bytes) needs confirmation; on Wi-Fi, 50 MB (52428800 bytes) or more does.
	 * Otherwise a cached file is shown at once, or a null result means a download started and
	 * progress is shown.
	 */
	private void loadFile(FilrItem item) {
		if (canPreview(currentItem)) {
			if (!fileManager.isDownloaded(item)
					&& !NetworkMonitor.getInstance(getActivity()).isWifi()
					&& item.getSize() > 5 * 1024 * 1024) {
				showNoWifiDialog(item.getSize(), RESULT_NO_WIFI_OPEN);
			} else if (NetworkMonitor.getInstance(getActivity()).isWifi()
					&& item.getSize() >= 50 * 1024 * 1024) {
				confirmLargeDownload(item.getSize());
			} else {
				File file = fileManager.getFile2(item, false);
				if (file != null) {
					clearWebView();
					currentFile = file;
					displayFile();
				} else {
					showLoading();
					showDownloadProgress(getActivity());
				}
			}
		} else {
			showUnableToView();
		}
	}
	
	protected void setSlideIcon(boolean open) {
		if(open) {
			slideButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_bar_slide));
		} else {
			slideButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_bar_slide_right));
		}
	}
	
	/**
	 * Toggles the item in downloads, only when the site config allows screen capture: a downloaded
	 * item is removed; otherwise the quota and the 5 MB off-Wi-Fi limit are checked before
	 * downloading. Callbacks do nothing once the activity is gone.
	 */
	protected void onDownloadClicked() {
		final SiteInfo siteInfo = FilrAppState.getInstance().getConfig();

		if (siteInfo != null && siteInfo.getAllowScreenCapture()) {
			if (currentItem != null) {
				// Cleared first so the displayed copy is not reused; a successful download sets it
				// again.
				currentFile = null;
				if (FilrDatabaseHelper.isDownloaded(getActivity(), currentItem)) {
					fileManager.removeFromDownloads(currentItem,
							new ResultCallback<Void>() {

								@Override
								public void onError(int errorCode,
										Throwable error) {
									// Check that we are still active.
									if (getActivity() != null
											&& !getActivity().isFinishing()) {
										Toast.makeText(
												getActivity(),
												getString(R.string.unable_to_remove_download),
												Toast.LENGTH_SHORT).show();
										Log.e("FileViewFragment",
												"Unable to remove file from downloads.",
												error);
									}

								}

								@Override
								public void onSuccess(Void result) {
									// Check that we are still active.
									if (getActivity() != null
											&& !getActivity().isFinishing()) {
										refreshDownloadButton();

										refreshFileLists(currentItem);

										Toast.makeText(
												getActivity(),
												getString(R.string.file_removed_from_downloads),
												Toast.LENGTH_SHORT).show();
									}

								}
							});
				} else if(hasSpaceForDownload()) {
					if (!fileManager.isDownloaded(currentItem)) {

						if (!fileManager.isDownloaded(currentItem)
								&& !NetworkMonitor.getInstance(getActivity())
										.isWifi()
								&& currentItem.getSize() > 5 * 1024 * 1024) {
							showNoWifiDialog(currentItem.getSize(),
									RESULT_NO_WIFI_DOWNLOAD);
							return;
						}
					}
					// Registered before the download starts so the first progress broadcast is not
					// missed.
					registerDownloadReceiver();
					fileManager.downloadFile2(currentItem,
							new ResultCallback<File>() {

								@Override
								public void onError(int errorCode,
										Throwable error) {
									// Check that we are still active.
									if (getActivity() != null
											&& !getActivity().isFinishing()) {

										Toast.makeText(
												getActivity(),
												getString(R.string.unable_to_add_download),
												Toast.LENGTH_SHORT).show();
										Log.e("FileViewFragment",
												"Unable to add file to downloads.",
												error);
									}
								}

								@Override
								public void onSuccess(File resultFile) {
									// Check that we are still active.
									if (getActivity() != null
											&& !getActivity().isFinishing()) {
										currentFile = resultFile;
										refreshDownloadButton();
										refreshFileLists(currentItem);
										Toast.makeText(
												getActivity(),
		
												getString(R.string.file_added_download),
												Toast.LENGTH_SHORT).show();
									}
								}

							}, 0);
				}
			}
		}
	}

	/**
	 * Inside FileViewActivity the state lives in its menu; elsewhere the button shows a blocked
	 * icon, a download icon, or is hidden when neither applies.
	 */
	protected void refreshDownloadButton() {
		try {
			FileManager manager = FileManager.getInstance(getActivity());
			if (getActivity() instanceof FileViewActivity) {
				((FileViewActivity) getActivity()).updateDownloadMenu(currentItem, manager);
			} else {
				boolean visible = true;
				if (DownloadUtils.isDownloadBlocked(getActivity(), manager, currentItem)) {
					downloadButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_deselect));
				} else if (DownloadUtils.shouldDownload(getActivity(), manager, currentItem)) {
					downloadButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_select));
				} else {
					visible = false;
				}
				downloadButton.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Negative buttons: discarding an upload deletes the scratch copy, declining a new version
	 * shows the cached copy, and declining a download or error shows the unable-to-view pane.
	 */
	@Override
	public void onDialogNegative(SherlockDialogFragment fragment, int id) {
		switch (id) {
		case RESULT_UPLOAD_FILE:
			cleanupTempFile();
			break;
		case VIEW_NEW_VERSION:
			// load existing file
			currentFile = fileManager.getFile2(currentItem, false);
			displayFile();
			break;
		case RESULT_DOWNLOAD_ERROR:
		case RESULT_NO_WIFI_OPEN:
		case RESULT_NO_WIFI_DOWNLOAD:
		case RESULT_CACHE_FILE_TOO_LARGE:
			showUnableToView();
			break;
		case RESULT_UPLOAD_CANCEL_FILE_CHANGED:
			showNewVersionDialog();
			// falls through
		default:
			Log.e("FileViewFragment", "onNegativeClick(): bad dialogId");
			break;
        case RESULT_SET_PAGE:
            break;
		}
	}

	public FilrItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Writes the static field, so every instance sees the new item, and tells the list and search
	 * fragments to mark it.
	 */
	public void setCurrentItem(FilrItem currentItem) {
		FileViewFragment.currentItem = currentItem;

		FragmentActivity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			refreshFileLists(FileViewFragment.currentItem);
		}
	}

	/**
	 * On return from the external app, a changed scratch copy queues an upload-or-discard dialog
	 * for onResume.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case INTENT_REQUEST_OPEN_EXTERNAL:
			// if file hasChanged prompt to upload
			if (hasFileChanged()) {
                pendingDialog = AlertDialogFragment.newInstance(getId(),
                        RESULT_UPLOAD_FILE, -1, R.string.upload_file, getString(R.string.upload_discard_prompt),
                        R.string.upload, R.string.discard);
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Routes taps on the content area and the video controls; a tap on the content toggles the
	 * control bar.
	 */
	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mainContent:
                toggleControls();
                break;
            case R.id.rewind_btn:
                rewind();
                break;
            case R.id.play_pause_btn:
                // A pending restored position is applied first; playing true means stopped, so the
                // press starts the player and then shows the pause icon.
                if(videoPosition != -1) {
                    mediaPlayer.seekTo(videoPosition);
                }
                if (playing) {
                    mediaPlayer.start();
                } else {
                    mediaPlayer.pause();
                }
                setPlayPauseIcon(!playing);
                break;
            case R.id.fast_forward_btn:
                fastForward();
                break;
            case R.id.restart_btn:
                    restartVideo();
                break;
        }

	}

	/**
	 * True for HTML, text within limits, or PDF on API 16 and newer, or while an online preview is
	 * active; FileWebViewClient only switches panes while this holds.
	 */
	public boolean isShowingContent() {
		return (currentItem != null && canShowInline(currentItem)) || onlinePreview;
	}

	private void showLoading() {
		showState(LOADING_PAGE);
		loadingText.setText(R.string.loading);
		loadingContentView.setOnClickListener(null);
	}

	/**
	 * Compares used download space plus the item size with the configured maximum in MB: with 100
	 * MB allowed (104857600 bytes), 90 MB used and a 15 MB item, the projected 105 MB reaches the
	 * limit, so the quota dialog is shown and false returned.
	 */
	public boolean hasSpaceForDownload() {
		long bytesFilrMax = FilrPreferences.getMaxDownloadSize(getActivity()) * 1024 * 1024;
		long bytesFilrCurrent = FilrDatabaseHelper.getDownloadsSize(getActivity());
		long projected = bytesFilrCurrent + currentItem.getSize();
		if (projected >= bytesFilrMax) {
			showQuotaExceeded();
			return false;
		} 
		return true;
	}
	
	private void showFileTooBigDialog() {
		AlertDialogFragment existing = (AlertDialogFragment) getSherlockActivity().getSupportFragmentManager().findFragmentByTag(
				"fileTooBigDialog");
		// The tag lookup keeps repeated failures from stacking copies of the same dialog; a dialog
		// already being removed is replaced.
		if (existing == null || existing.isRemoving()) {
			AlertDialogFragment
					.newInstance(
							getId(),
                            RESULT_CACHE_FILE_TOO_LARGE,
							-1,
							R.string.download_failed_title,
							getString(R.string.file_too_big_for_cache),
							R.string.yes,
							R.string.no).show(getActivity().getSupportFragmentManager(), "fileTooBigDialog");
		}
	}

    private void unregisterDownloadReceiver() {
		localBroadcast.unregisterReceiver(downloadReceiver);
	}
	
	private void showQuotaExceeded() {
		AlertDialogFragment existing = (AlertDialogFragment) getSherlockActivity().getSupportFragmentManager().findFragmentByTag(
				"quotaexceeded");
		if (existing == null || existing.isRemoving()) {

			AlertDialogFragment
					.newInstance(
							getId(),
                            RESULT_QUOTA_EXCEEDED,
							-1,
							R.string.notification_title,
							getString(R.string.download_quota_exceeded),
							R.string.ok,
							-1).show(getActivity().getSupportFragmentManager(), "quotaexceeded");
		}
	}

	/**
	 * Calls RemoteFileFetcher with the item's entry id and URL and no callback; nothing waits for
	 * the result.
	 */
	private void recordFileView() {
		RemoteFileFetcher fetcher = new RemoteFileFetcher(getActivity()
				.getApplicationContext());
		fetcher.fetchRemote(currentItem.getEntryId(),
				currentItem.getEntryUrl(), null);
	}

	/**
	 * Switches the visible pane. Every pane except the empty and loading panes releases the media
	 * player, so MEDIA_PAGE must be set before a new player is created. Views not named in a case
	 * keep their visibility.
	 */
	private void showState(int state) {
		switch (state) {
		case CONTENT_PAGE:
			emptyContentView.setVisibility(View.VISIBLE);
                    webViewContainer.setVisibility(View.GONE);
			loadingContentView.setVisibility(View.INVISIBLE);
			errorView.setVisibility(View.INVISIBLE);
			// The offline banner shows whenever the app state is not active.
			offlineView
					.setVisibility(FilrAppState.getInstance().isActive() ? View.GONE
							: View.VISIBLE);
			imageView.setVisibility(View.INVISIBLE);
			imageView.setImageDrawable(null);
			surfaceContainer.setVisibility(View.INVISIBLE);
			fileContentView.setVisibility(View.INVISIBLE);
			pdfView.setVisibility(View.INVISIBLE);
			break;
		case WEB_PAGE:
                    webViewContainer.setVisibility(View.VISIBLE);
			loadingContentView.setVisibility(View.INVISIBLE);
			errorView.setVisibility(View.INVISIBLE);
			emptyContentView.setVisibility(View.INVISIBLE);
			imageView.setVisibility(View.INVISIBLE);
			pdfView.setVisibility(View.INVISIBLE);
			surfaceContainer.setVisibility(View.INVISIBLE);
			releaseMediaPlayer();
			imageView.setImageDrawable(null);
			break;
		case LOADING_PAGE:
			loadingContentView.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.INVISIBLE);
			emptyContentView.setVisibility(View.INVISIBLE);
			imageView.setVisibility(View.INVISIBLE);
			webViewContainer.setVisibility(View.GONE);
			pdfView.setVisibility(View.INVISIBLE);
			surfaceContainer.setVisibility(View.INVISIBLE);
			imageView.setImageDrawable(null);
			break;
		case ERROR_PAGE:
			errorView.setVisibility(View.VISIBLE);
			loadingContentView.setVisibility(View.INVISIBLE);
			emptyContentView.setVisibility(View.INVISIBLE);
			webViewContainer.setVisibility(View.GONE);
			pdfView.setVisibility(View.INVISIBLE);
			surfaceContainer.setVisibility(View.INVISIBLE);
			releaseMediaPlayer();
			imageView.setVisibility(View.INVISIBLE);
			offlineView
					.setVisibility(FilrAppState.getInstance().isActive() ? View.GONE
							: View.VISIBLE);
			errorImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.filr_unabletoview));
			imageView.setImageDrawable(null);
			break;
		case IMAGE_PAGE:
			imageView.setVisibility(View.VISIBLE);
			emptyContentView.setVisibility(View.INVISIBLE);
                    webViewContainer.setVisibility(View.GONE);
			loadingContentView.setVisibility(View.INVISIBLE);
			surfaceContainer.setVisibility(View.INVISIBLE);
			releaseMediaPlayer();
			errorView.setVisibility(View.INVISIBLE);
			pdfView.setVisibility(View.INVISIBLE);
			break;
		case ACTION_PAGE:
			fileContentView.setVisibility(View.VISIBLE);
			emptyContentView.setVisibility(View.INVISIBLE);
			surfaceContainer.setVisibility(View.INVISIBLE);
			releaseMediaPlayer();
			webViewContainer.setVisibility(View.INVISIBLE);
			pdfView.setVisibility(View.INVISIBLE);
			break;
		case PDF_PAGE:
			pdfView.setVisibility(View.VISIBLE);
                    webViewContainer.setVisibility(View.GONE);
			loadingContentView.setVisibility(View.INVISIBLE);
			errorView.setVisibility(View.INVISIBLE);
			emptyContentView.setVisibility(View.INVISIBLE);
			surfaceContainer.setVisibility(View.INVISIBLE);
			releaseMediaPlayer();
			imageView.setVisibility(View.INVISIBLE);
			imageView.setImageDrawable(null);
			break;
		case MEDIA_PAGE:
            surfaceContainer.setVisibility(View.VISIBLE);
            pdfView.setVisibility(View.INVISIBLE);
            webViewContainer.setVisibility(View.GONE);
            loadingContentView.setVisibility(View.INVISIBLE);
        	errorView.setVisibility(View.INVISIBLE);
        	emptyContentView.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.INVISIBLE);
            imageView.setImageDrawable(null);
            pageControlLayout.setVisibility(View.INVISIBLE);
            releaseMediaPlayer();
            break;
		default:
			break;
		}
		// used to track view changes
		currentView = state;
	}

	/**
	 * Formats milliseconds as mm:ss, padding values under ten: 125000 ms gives 125 s, 2 min and 5
	 * s, shown as 02:05. Minutes are not wrapped into hours, so 65 minutes shows as 65.
	 */
	private void setDurationText(int duration, TextView tv) {
        final int VALUE_UNDER_TEN = 10;
		int seconds = duration/1000;
        int minutes = seconds/60;

		String minutesDisplayed = minutes / VALUE_UNDER_TEN == 0 ? "0"
				+ minutes : String.valueOf(minutes);
		String secondsDisplayed = seconds % 60 / VALUE_UNDER_TEN == 0 ? "0"
				+ seconds % 60 : String.valueOf(seconds % 60);
		tv.setText(minutesDisplayed + ":" + secondsDisplayed);
	}

	/**
	 * Exception types choose the message first; otherwise the HTTP code does. 401 opens the login
	 * screen and returns with no dialog, 403 and 404 have their own text, another positive code is
	 * put in the message, and no code falls back to an offline or generic text.
	 */
	@SuppressLint("StringFormatMatches")
	private void showDownloadError(int responseCode, Throwable exception) {
		String errorString = "";
		if (exception != null) {
			if (exception instanceof ServerIOException) {
				errorString = getString(R.string.no_space_left);

			} else if (exception instanceof ServiceIOException) {
					errorString = getString(R.string.file_corrupt);
			} else if (exception instanceof StorageException) {
				errorString = getString(R.string.external_storage_not_available);
			}
		}

		if (TextUtils.isEmpty(errorString)) {
			String downloadAction = "";
			switch (responseCode) {
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				// Prompt login.
				FilrUtils.startLoginActivity(getActivity());
				// There is no dialog to show here.
				return;
			case HttpURLConnection.HTTP_FORBIDDEN:
				downloadAction = getString(R.string.insufficient_right_to_open_file);
				break;
			case HttpURLConnection.HTTP_NOT_FOUND:
				downloadAction = getString(R.string.file_not_found);
				break;
			default:

				if (responseCode > 0) {
					downloadAction = getString(
							R.string.failed_to_download_with_code,
							responseCode);
				} else if (!NetworkMonitor.getInstance(getActivity())
						.isOnline()) {
					downloadAction = getString(R.string.error_no_connection);
				} else {
					downloadAction = getString(R.string.failed_to_download_no_code);
				}
				break;
			}

			errorString = downloadAction;
		}

		AlertDialogFragment
				.newInstance(getId(),
						RESULT_DOWNLOAD_ERROR,
						-1, R.string.download_failed_title, errorString,
						R.string.ok, -1)
				.show(getSherlockActivity().getSupportFragmentManager(), "alert");

		// Previewable items get the error pane with a retry that runs showItem again; others get
		// the unable-to-view pane.
		if(canPreview(currentItem)) {
			showState(ERROR_PAGE);
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setText(R.string.try_again);
			actionButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(currentItem != null) {
						showItem(currentItem);
					}
				}
			});
			unableToViewText.setText(errorString);
		} else {
			showUnableToView();
		}
	}

	/**
	 * Error pane for items without a local viewer. Over-limit text shows the too-large image with
	 * no action; otherwise the file icon, an explanation when the security mode is not Off, and,
	 * while the app is active, an online preview button enabled only when screen capture is
	 * allowed.
	 */
	private void showUnableToView() {
		Log.d("FileViewFragment", "show unable to show file");
		if (currentItem == null) {
			Log.e("FileViewFragment", "no file selected");
			showState(ERROR_PAGE);
		} else {
			showState(ERROR_PAGE);
			if (isTooLarge(currentItem)) {
				errorImageView.setImageDrawable(getResources().getDrawable(
						R.drawable.filr_too_big));
				unableToViewText.setText(R.string.file_too_large);
				actionButton.setVisibility(View.GONE);
			} else {
				FileIconHelper.setFileThumbnail(errorImageView,
						currentItem.getName(), false);
                if (FilrAppState.getInstance().getSecurityMode() != AccessSettings.AccessMode.Off) {
                    // show the "open in" icon inside the explanation text in place of the marker
                    final String downloadButtonMarker = "$button$";
                    String unableToViewExplanationText = getString(R.string.unable_to_view_explanation, downloadButtonMarker);
                     Drawable icon = getResources().getDrawable(R.drawable.ic_open_in);
                    assert icon != null;
                    // 20 dp converted to pixels, for example 40 px at density 2.0; the span covers
                    // exactly the characters of the marker.
                    int dimens = (int) (20.0 * getResources().getDisplayMetrics().density);
                    icon.setBounds(0, 0, dimens, dimens);
                    ImageSpan imageSpan = new ImageSpan(icon,DynamicDrawableSpan.ALIGN_BASELINE);
                    SpannableString unableToViewExplanationSpannable = new SpannableString(unableToViewExplanationText);
                    unableToViewExplanationSpannable.setSpan(imageSpan,unableToViewExplanationText.indexOf(downloadButtonMarker),unableToViewExplanationText.indexOf(downloadButtonMarker) + downloadButtonMarker.length(),0);
                    unableToViewText.setText(unableToViewExplanationSpannable,TextView.BufferType.SPANNABLE);
                    unableToViewText.setVisibility(View.VISIBLE);
                } else {
					unableToViewText.setVisibility(View.GONE);
				}
				Boolean screenCapturePref = FilrDatabaseHelper
						.isScreenCaptureAllowed(getActivity()
								.getApplicationContext());
				if (FilrAppState.getInstance().isActive()) {
					actionButton.setVisibility(View.VISIBLE);
					actionButton.setEnabled(screenCapturePref);
					actionButton.setText(R.string.view_online_preview);
					actionButton.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							if (currentItem != null) {
								showOnlinePreview();
							}
						}
					});
				} else {
					actionButton.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Shown when the server reports that its HTML conversion failed.
	 */
	private void showConversionFailed() {
		Log.d("FileViewFragment", "showConversionFailed");
		showState(ERROR_PAGE);
		unableToViewText.setText(R.string.file_conversion_error);
		actionButton.setVisibility(View.GONE);
	}

	/**
	 * Loads the server's HTML rendering from the home URL with the item's vibe file id and an
	 * extra request header taken from the site config, with JavaScript and the wide viewport on.
	 * Needs a site config and a current item.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void showOnlinePreview() {

		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		configureZoom();
		SiteInfo info = FilrAppState.getInstance().getConfig();
		Map<String, String> map = new HashMap<String, String>();
		map.put("Authorization", info.getShareUrl());
		webView.loadUrl(info.getHomeUrl()
				+ "/ssf/s/viewFile?viewType=html&fileId="
				+ currentItem.getVibeFileId(), map);
		onlinePreview = true;
	}

	/*
	 * Saves the changed file as a new file named with the "copy of" prefix
	 * and a timestamp suffix, then uploads it.
	 */
	private void saveCopyOfFile() {
		String name = currentItem.getName();
		// get the suffix date up to seconds
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss");

		String format = s.format(new Date());

		// A name with no dot gets the timestamp at its end: "notes" gives dot 5 and an empty
		// suffix, while "report.docx" becomes the copy prefix, "report_", the timestamp and
		// ".docx".
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			dot = name.length();
		}

		String updatedName = getString(R.string.copy_of_file_prefix)
				+ name.substring(0, dot) + ("_") + format
				+ name.substring(dot);

		// make new fileEntry Item
		FilrItem filrItem = new FilrItem(updatedName, 0);
		filrItem.setParentFolderUrl(currentItem.getParentFolderUrl());

		uploadFile(filrItem);
	}

	/**
	 * Syncs metadata in the background; FileConflictTask.onResult then uploads or asks about the
	 * conflict, chosen by pendingAction.
	 */
	private void checkFileConflict() {
		pendingAction = "checkFileConflict";
		new FileConflictTask().execute(currentItem);
	}

	/**
	 * Builds the name and formatted size from the static currentItem, so an item must be selected.
	 */
	private static String buildProgressMessage(Context context) {
		String sizeString = context.getString(R.string.file_property_size);
		return String.format("%s\n%s: %s",
				currentItem.getName(),
				sizeString,
				FilrUtils.formatFileSize(context, currentItem.getSize()));
	}

	/**
	 * A cached copy is shown without asking; otherwise the user confirms the large download, and
	 * No shows the canceled pane.
	 */
	private void confirmLargeDownload(long fileSize) {
		File f = fileManager.getCachedFile(currentItem, false);
		if (f != null && f.exists()) {
			clearWebView();
			currentFile = f;
			displayFile();
			
		} else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					getActivity());
			alertDialogBuilder.setTitle(R.string.warning);
			alertDialogBuilder.setMessage(getString(
					R.string.file_download_big_size,
					FilrUtils.formatFileSize(getActivity(), fileSize)));
			alertDialogBuilder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							if (currentItem != null) {
								File file = fileManager.getFile2(currentItem, false);
								if (file != null) {
									clearWebView();
									currentFile = file;
									displayFile();

								} else {
									showLoading();
									showDownloadProgress(getActivity());
								}
							}
						}
					});
			alertDialogBuilder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							showDownloadCanceled();
						}
					});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	/**
	 * cancelAction is the dialog id routed back to onDialogPositive and onDialogNegative; it tells
	 * opening apart from adding to downloads.
	 */
	private void showNoWifiDialog(long fileSize, int cancelAction) {
		AlertDialogFragment existing = (AlertDialogFragment) getSherlockActivity()
				.getSupportFragmentManager().findFragmentByTag(
						"noWifiDialog");
		if (existing == null || existing.isRemoving()) {

			AlertDialogFragment
					.newInstance(
							getId(),
							cancelAction,
							-1,
							R.string.warning,
							getString(
									R.string.no_wifi_download,
									FilrUtils.formatFileSize(getActivity(),
											fileSize)),
							R.string.str_continue, R.string.cancel).show(
							getActivity().getSupportFragmentManager(),
							"noWifiDialog");
		}
	}

	/**
	 * Static so other screens can report a download they started: marks it running and not
	 * canceled, fills the dialog from the service's byte count, and registers the receiver only
	 * while the activity is not finishing.
	 */
	public static void showDownloadProgress(Activity activity) {
		downloadInProgress = true;
		downloadCanceled = false;
		// No file view has been made (the picker on a phone): its caller follows the download.
		if (downloadDialog == null) {
			return;
		}
		downloadDialog.setMessage(buildProgressMessage(activity));
		downloadDialog.setProgress((int) FileDownloadService.getBytesRead());
		if (!activity.isFinishing()) {
			downloadDialog.show();
			registerDownloadReceiver();
		}
	}

	/**
	 * Same size limits as loadFile, except the Wi-Fi confirmation starts above 50 MB rather than
	 * at it. Without a cached file the fetch starts, and openingExternal lets the completion
	 * broadcast call this method again.
	 */
	private void openExternally() {
		if (currentItem == null) {
			return;
		}

		if (!fileManager.isDownloaded(currentItem)
				&& !NetworkMonitor.getInstance(getActivity()).isWifi()
				&& currentItem.getSize() > 5 * 1024 * 1024) {
			openingExternal = true;
			showNoWifiDialog(currentItem.getSize(),
					RESULT_NO_WIFI_OPEN);
			return;
		} else if (NetworkMonitor.getInstance(getActivity()).isWifi()
				&& currentItem.getSize() > 50 * 1024 * 1024) {
			confirmLargeDownload(currentItem.getSize());
			return;
		}

		if (currentFile == null) {
			currentFile = fileManager.getFile2(currentItem, false);
			if (currentFile == null) {
				openingExternal = true;
				showDownloadProgress(getActivity());
				return;
			}
		}

		try {
			String mimeType = FilrUtils.getMimeType(currentItem.getName());
			// A missing MIME type is handled like a missing viewer and ends in the no-viewer
			// toast.
			if (TextUtils.isEmpty(mimeType)) {
				throw new ActivityNotFoundException();
			}

			// The external app gets a scratch copy, not the cached file; its MD5 is compared after
			// the app returns.
			writableFile = fileManager.copyToScratch(
					currentItem, currentFile);
			Intent target = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            }

			if (writableFile == null) {
				Log.e("FileViewFragment",
						"Failed to open. Unable to create scratch copy.");
				Toast.makeText(getActivity(),
						getString(R.string.external_storage_not_available),
						Toast.LENGTH_SHORT).show();
			} else {
				// The copy is shared through the app's FileProvider authority rather than as a
				// file URI.
				Uri uri = FileProvider.getUriForFile(getActivity(),"com.novell.filr.android.fileprovider", writableFile);

				// Mode All builds a VIEW intent with read and write grants; WhiteList builds a
				// chooser through FilrUtils; any other mode leaves target null, which ends in the
				// no-viewer toast.
				switch (FilrAppState.getInstance().getSecurityMode()) {
				case All:
					target = new Intent(Intent.ACTION_VIEW, uri);
					target.setData(uri);

					String name = currentItem.getName();
					int dot = name.lastIndexOf('.');
					String extension = "";
					if (dot > 0)
						extension = name.substring(dot + 1);
					Log.d("extension", "openFileInExternalApp: " + extension);
					// Both Excel extensions are sent with the ms-excel type.
					if ("xls".equals(extension) || "xlsx".equals(extension)) {
						target.setDataAndType(uri, "application/vnd.ms-excel");
					} else {
						target.setDataAndType(uri, mimeType);
					}

					target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					target.putExtra(Intent.EXTRA_TITLE, currentFile.getName());
					target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					target.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					break;
				case WhiteList:

					Bundle addParams = new Bundle();
					addParams.putString(Intent.EXTRA_TITLE,
							currentFile.getName());
					target = FilrUtils.createChooserIntent(getActivity(), uri,
							mimeType, Intent.ACTION_VIEW, addParams);
					break;

				default:
					break;
				}

				if (target == null || !FilrUtils.isActivityAvailable2(getActivity(), target)) {
					throw new ActivityNotFoundException();
				}

				// The request code makes onActivityResult check the scratch copy for changes.
				startActivityForResult(target, INTENT_REQUEST_OPEN_EXTERNAL);
			}

		} catch (StorageException e) {
			Log.e("FileViewFragment",
					"Failed to open. Unable to create scratch copy. No external storage",
					e);
			Toast.makeText(getActivity(),
					getString(R.string.external_storage_not_available),
					Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Log.e("FileViewFragment",
					"Failed to open. Unable to create scratch copy.", e);
			Toast.makeText(getActivity(),
					getString(R.string.external_storage_not_available),
					Toast.LENGTH_SHORT).show();
		} catch (ActivityNotFoundException e) {
			Toast.makeText(
					getActivity(),
					getString(R.string.no_viewer_available,
							currentItem.getName()), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Removes and destroys the WebView and nulls the field; code that runs later must check
	 * webView for null.
	 */
	private void destroyWebView() {
		webViewContainer.removeView(webView);
		webView.removeAllViews();
		webView.clearCache(true);
		webView.clearHistory();
		webView.destroy();
		webView = null;
	}

	/**
	 * The download button follows the site config's screen-capture flag; the open-in button
	 * follows the security mode.
	 */
	private void updateToolbarButtons() {

		final SiteInfo siteInfo = FilrAppState.getInstance().getConfig();

		if (siteInfo != null && siteInfo.getAllowScreenCapture()) {
			downloadButton.setVisibility(View.VISIBLE);
		} else {
			downloadButton.setVisibility(View.GONE);
		}

		if (!FilrAppState.getInstance().isSecurityOff()) {
			openExternalButton.setVisibility(View.VISIBLE);
		} else {
			openExternalButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears per-item state, including the static item and the download flags; callers set the new
	 * item afterwards.
	 */
	private void resetState() {
		clearWebView();

		currentFile = null;
		currentItem = null;
		writableFile = null;
		downloadInProgress = false;
		downloadProgress = 0;
		downloadCanceled = false;
		openingExternal = false;
		onlinePreview = false;
		commentsCount = -1;
		currentPage = 1;
	}

	private void clearWebView() {
		webView.loadUrl("about:blank");
		// clear landing page before showing to prevent quickly viewing
		// previous page. not required in level 18 or higher.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView.clearView();
		}
	}

	/**
	 * Loads the PDF from its file URI at the first page; this fragment receives the load and
	 * page-change callbacks that feed the page controls.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void showPdf() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			showState(PDF_PAGE);
			pdfView.fromUri(Uri.fromFile(currentFile)).defaultPage(0)
					.enableSwipe(true).onPageChange(this).enableDoubletap(true).enableAntialiasing(true)
					.onLoad(this).load();
		} else {
			showUnableToView();
		}
	}

	private void checkDownloadedFile() {
		pendingAction = "updateDownlaodedFile";
		new FileConflictTask().execute(currentItem);
	}

	/**
	 * Synchronizes the item's metadata off the UI thread and replaces the static currentItem with
	 * the result; onResult then compares it with the download on the UI thread. The Integer result
	 * is always null.
	 */
	public class FileConflictTask
			extends
			AsyncTask<FilrItem, Integer, Integer> {

		@Override
		protected Integer doInBackground(FilrItem... params) {
			return loadItem(params);
		}

		protected Integer loadItem(FilrItem... params) {
			FilrItem item = params[0];
			// Synchronize the metadata.
			try {
				// A failed sync is only printed; the old item stays and is used for the
				// comparison.
				item = FilrRestService.synchronizeFileMetadata(getActivity(),
						item);
			} catch (ServiceException2 e) {
				e.printStackTrace();
			}

			if (item != null) {
				currentItem = item;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			onResult(result);
		}

		protected void onResult(Integer result) {
			// After opening a downloaded file, an outdated download offers the new version; before
			// an upload, an outdated download leads to the conflict dialog and a current one
			// uploads directly.
			if (pendingAction.equals("updateDownlaodedFile")) {
				if (fileManager.isDownloadOutdated(currentItem)) {
					showNewVersionDialog();
				}
			} else if (pendingAction.equals("checkFileConflict")) {
				if (fileManager.isDownloadOutdated(currentItem)) {
					showFileConflictDialog();
				} else {
					uploadFile(currentItem);
				}
			}
		}
	}

	/**
	 * Yes saves the edited file as a new copy and uploads it; No offers the new version through
	 * showNewVersionDialog.
	 */
	private void showFileConflictDialog() {
		AlertDialogFragment existing = (AlertDialogFragment) getSherlockActivity()
				.getSupportFragmentManager().findFragmentByTag("fileConflictTag");
		if (existing == null || existing.isRemoving()) {
			AlertDialogFragment.newInstance(getId(),
					RESULT_UPLOAD_CANCEL_FILE_CHANGED, -1,
					R.string.file_conflict_title,
					getString(R.string.file_conflict_description), R.string.yes,
					R.string.no).show(
					getActivity().getSupportFragmentManager(), "fileConflictTag");
		}

	}

	/**
	 * Yes forces a new download; No shows the cached copy.
	 */
	private void showNewVersionDialog() {
		AlertDialogFragment existing = (AlertDialogFragment) getSherlockActivity()
				.getSupportFragmentManager().findFragmentByTag("newVersionDialog");
		if (existing == null || existing.isRemoving()) {
			AlertDialogFragment.newInstance(getId(), VIEW_NEW_VERSION, -1,
					R.string.new_version_title,
					getString(R.string.new_version_available), R.string.yes,
					R.string.no).show(
					getActivity().getSupportFragmentManager(), "newVersionDialog");
		}

	}

	/************************* PDF Views ************************************** */

	private void updatePageControls() {
		// Everything is hidden first; a PDF then gets its page counter and arrows, which fade over
		// 500 ms after a 3000 ms delay, while other files get the comments button when comments
		// are enabled. The previous arrow is hidden on page 1 and the next arrow on the last page.
		pageControlLayout.clearAnimation();
		pageControlLayout.setVisibility(View.INVISIBLE);
		nextPageButton.clearAnimation();
		nextPageButton.setVisibility(View.INVISIBLE);
		prevPageButton.clearAnimation();
		prevPageButton.setVisibility(View.INVISIBLE);
		commentsButton.clearAnimation();
		commentsButton.setVisibility(View.INVISIBLE);
		
		final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(500);
		fadeOutAnimation.setStartOffset(3000);
		if(currentItem != null && isPdfMime(FilrUtils.getMimeType(currentItem.getName()))
				&& isJellyBeanOrNewer()) {
			pageControlCurrent.setText(String.valueOf(currentPage));
			pageControlMax.setText("/ " + totalPages);
			if(currentPage == 1) {
				prevPageButton.setVisibility(View.GONE);
			} else {
				prevPageButton.startAnimation(fadeOutAnimation);
				prevPageButton.setEnabled(true);
				prevPageButton.setVisibility(View.VISIBLE);
				prevPageButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// PDFView pages are zero-based, so the step is applied to its own current
						// index.
						int newPage = pdfView.getCurrentPage() - 1;
						pdfView.jumpTo(newPage, true);				
					}
				});
			}
			if(currentPage == totalPages) {
				nextPageButton.setVisibility(View.GONE);
			} else {
				nextPageButton.startAnimation(fadeOutAnimation);
				nextPageButton.setEnabled(true);
				nextPageButton.setVisibility(View.VISIBLE);
				nextPageButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int newPage = pdfView.getCurrentPage() + 1;
						pdfView.jumpTo(newPage, true);
					}
				});
			}
			pageControlLayout.startAnimation(fadeOutAnimation);
			commentsButton.startAnimation(fadeOutAnimation);
		} else {
            if (FilrDatabaseHelper.isCommentsEnabled(getActivity().getApplicationContext())) {
                commentsButton.setVisibility(View.VISIBLE);
            }
        }
	}

	/**
	 * Pinch zoom stays on while the on-screen zoom buttons are hidden on API 11 and newer.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void configureZoom() {
		webView.getSettings().setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.getSettings().setDisplayZoomControls(false);
		}
	}
	
	/**
	 * Turns WebView events into pane changes on the fragment, held by a weak reference so the
	 * client does not keep a destroyed fragment alive; the literal URL "error" marks a failed
	 * load.
	 */
	private class FileWebViewClient extends WebViewClient {
		final ProgressBar spinner = new ProgressBar(getActivity());
		
		WeakReference<FileViewFragment> fragmentRef = null;
		
		public FileWebViewClient(FileViewFragment fragment) {
			fragmentRef = new WeakReference<FileViewFragment>(fragment);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("FileViewFragment", "onPageFinished: " + url);
			super.onPageFinished(view, url);
			
			// onReceivedError loads the literal URL "error"; its finish shows the unable-to-view
			// pane.
			if (url.equals("error")) {
				FileViewFragment fragment = fragmentRef.get();
				if (fragment != null) {
					fragment.showUnableToView();
				}
				return;
			}
	
			// about:blank is only loaded to clear the view
	
			if (!url.equals("about:blank")) {
				FileViewFragment fragment = fragmentRef.get();
				// Only real pages switch to the web pane, and only while the item is shown inline
				// or as an online preview.
				if (fragment != null && fragment.isShowingContent()) {
					fragment.showState(WEB_PAGE);
				}
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("FileViewFragment", "onPageStarted: " + url);
			FileViewFragment fragment = fragmentRef.get();
			if (fragment != null && fragment.isShowingContent()) {
				fragment.showLoading();
			}
			super.onPageStarted(view, url, favicon);
		}
	
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
	
			super.onReceivedError(view, errorCode, description, failingUrl);
	
			Log.d("FileViewFragment", "onReceivedError: " + failingUrl);
	
			view.loadUrl("error");
			FileViewFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.showUnableToView();
			}
		}
	
		/**
		 * With a certificate kept by the app state, the load proceeds only if the server presents
		 * the same encoded certificate. Without one, the user chooses in a dialog, and cancel or
		 * back leaves the screen.
		 */
		@Override
		public void onReceivedSslError(final WebView view,
				final SslErrorHandler handler, SslError error) {	
	
			// Check if site certificate fingerprint has changed
			final X509Certificate cert = FilrAppState.getInstance().getCertificate();
	
			sslAccepted = false;
			if (cert != null) {
	
				// We have a certificate from a previously accepted SSL
				// certificate.
	
				// Compare the encoded form of both certificates.
				final SslCertificate currCert = error.getCertificate();
	
				if (isSameCertificate(cert, currCert)) {
					handler.proceed();
				} else {
					handler.cancel();
				}
			} else {
				// display a dialog that will let the user either continue or
				// cancel
				String siteUrl = null;
				try {
					// siteUrl stays null when the page URL cannot be parsed, and the message is
					// then formatted with null.
					final URL url = new URL(view.getUrl());
					Log.d("FileViewFragment", "Coming inside this ssl error handler "
							+ view.getUrl());
					Log.d("FileViewFragment", "Coming inside this ssl error handler "
							+ url.getHost());
					siteUrl = "https://" + url.getHost();
				} catch (MalformedURLException e) {
					Log.e("FileViewFragment", "Invalid URL ");
				}

				spinner.setVisibility(View.GONE);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.could_not_verify_cert,
						siteUrl));
				builder.setPositiveButton(R.string.str_continue,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity().setRequestedOrientation(
										ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
								handler.proceed();
							}
						});
	
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity()
										.setRequestedOrientation(
												ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
								handler.cancel();
								getActivity().onBackPressed();
							}
						});
	
				AlertDialog dialog = builder.create();
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				          getActivity().onBackPressed();
					}
				});
				dialog.setTitle(R.string.untrusted_cert);
				dialog.show();
				// Locking keeps a rotation from recreating the activity while the dialog holds the
				// pending handler; each button and cancel unlocks it again.
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			}
		}

		/**
		 * Compares the encoded stored certificate with the bytes SslCertificate.saveState keeps
		 * under "x509-certificate"; any missing value counts as different.
		 */
		private boolean isSameCertificate(X509Certificate expected, SslCertificate actual) {
			if (expected == null || actual == null) {
				return false;
			}
			Bundle state = SslCertificate.saveState(actual);
			byte[] actualBytes = state == null ? null : state.getByteArray("x509-certificate");
			if (actualBytes == null) {
				return false;
			}
			try {
				return Arrays.equals(expected.getEncoded(), actualBytes);
			} catch (CertificateEncodingException e) {
				return false;
			}
		}

		/**
		 * Both the plus-encoded and the space form of the server's conversion-error value are
		 * matched; the load is then marked handled and, when isInLayout is true, the conversion
		 * error pane is shown.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("FileViewFragment", "shouldOverrideUrlLoading: " + url);
	
			boolean handled = false;
	
			// check for error URL, look into query part for "ssf-error" and
			// its value.
			if (!TextUtils.isEmpty(url)
					&& (url.contains("ssf-error=Html+conversion+failed") 
							|| url.contains("ssf-error=Html conversion failed"))) {
				Log.d("FileViewFragment",
						"shouldOverrideLoading: error conversion failed.");
				FileViewFragment fragment = fragmentRef.get();
				if (fragment != null && fragment.isInLayout()) {
					fragment.showConversionFailed();
				}
				handled = true;
			} else {
				handled = super.shouldOverrideUrlLoading(view, url);
			}
			return handled;
	
		}
	};

	/**
	 * Previewable means a local viewer exists: images, HTML, text, video, or PDF on API 16 and
	 * newer, within the text size limit. A cached HEIC file is fully decoded just to test it, and
	 * a null result means no preview.
	 */
	private boolean canPreview(FilrItem item) {
		boolean ret = false;
		if (item != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			final String mimeType = FilrUtils.getMimeType(item.getName());
			File cf = fileManager.getCachedFile(item, false);
			// a cached HEIC image that cannot be decoded is not previewable
			if (cf != null && "image/heic".equals(mimeType)) {
				Bitmap heicImage = BitmapFactory.decodeFile(cf.getAbsolutePath(), options);
				if (heicImage == null) {
					return false;
				} 
			}
			if (isImageMime(mimeType) || isHtmlMime(mimeType)
					|| isTextMime(mimeType) || isVideoMime(mimeType) || (isPdfMime(mimeType) && isJellyBeanOrNewer())) {
				ret = true;
			}

			if (isTooLarge(item)) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Only text and HTML have a limit: item.getSize() above 2 MB (2097152 bytes), with the type
	 * taken from currentItem's name, so currentItem must be non-null.
	 */
	private boolean isTooLarge(FilrItem item) {

		final String mimeType = FilrUtils.getMimeType(currentItem.getName());
		return (isTextMime(mimeType) || isHtmlMime(mimeType)) && item.getSize() > 2 * 1024 * 1024;
	}

	/**
	 * Methods annotated for calls from page JavaScript; such calls do not arrive on the UI thread,
	 * so UI work is posted with runOnUiThread, and pageLoading blocks swipe navigation while a
	 * page renders.
	 */
	public class PdfJsInterface {
		private boolean pageLoading = false;

		@JavascriptInterface
		public float getPageScale() {
			return 1.9f;
		}

		/**
		 * Returns the file URI of currentFile, or an empty string when none is set.
		 */
		@JavascriptInterface
		public String getFileUrl() {
			if (currentFile != null) {
				return Uri.fromFile(currentFile).toString();
			}
			return "";
		}

		@JavascriptInterface
		public void onRenderingStarted() {
			// Disables the arrows and shows the spinner until rendering completes or fails.
			pageLoading = true;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					prevPageButton.setEnabled(false);
					nextPageButton.setEnabled(false);
					nextPageButton.setOnClickListener(null);
					prevPageButton.setOnClickListener(null);
					progressBar.setVisibility(View.VISIBLE);
				}
			});

		}

		@JavascriptInterface
		public void onRenderingComplete() {
			pageLoading = false;
			// Re-enables the arrows and wires them to the page script's goNext and goPrevious.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					progressBar.setVisibility(View.GONE);
					prevPageButton.setEnabled(true);
					nextPageButton.setEnabled(true);
					nextPageButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							webView.loadUrl("javascript:goNext()");
						}
					});
					prevPageButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							webView.loadUrl("javascript:goPrevious()");
						}
					});
				}
			});
		}

		@JavascriptInterface
		public void onRenderingFailed() {
			// A failed render re-enables the controls the same way as a finished one.
			pageLoading = false;
			Log.e("FileViewFragment", "PDF Rendering error");
			onRenderingComplete();
		}

		@JavascriptInterface
		public void newPage(int pageNumber, int pageCount) {
			// Page numbers from the script are stored as given, then the controls are refreshed on
			// the UI thread.
			currentPage = pageNumber;
			totalPages = pageCount;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					updatePageControls();

				}
			});

		}

		@JavascriptInterface
		public int getCurrentPageNumber() {
			return currentPage;
		}

		public boolean isPageLoading() {
			return pageLoading;
		}
	}
	
	 /**
	  * Stores the comments visibility through CommentsViewFragment and, when showing, loads the
	  * current item into the panel if the panel exists.
	  */
	 public void showComments(FragmentActivity activity,
				boolean showComments) {
			FragmentManager fm = activity.getSupportFragmentManager();

			CommentsViewFragment.setCommentsVisible(activity, showComments);

			if (showComments) {
				CommentsViewFragment cvf = (CommentsViewFragment) fm
						.findFragmentById(R.id.commentsViewFragment);
				if (cvf != null) {
					cvf.showItem(currentItem, -1L, 5, 0, true);
				}

			}

		}

    /**
     * Flips the video control bar between visible and gone.
     */
    private void toggleControls() {
        if (controlsLayout != null) {
            if (controlsLayout.getVisibility() == View.VISIBLE) {
                controlsLayout.setVisibility(View.GONE);
            } else {
                controlsLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Restart pauses, seeks to 0 and plays again.
     */
    private void restartVideo() {
        Log.d("FileViewFragment", "restart");
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
        playPauseButton.setVisibility(View.VISIBLE);
    }

    /**
     * Fast-forward and rewind move 4000 ms from the current position.
     */
    private void fastForward() {
        Log.d("FileViewFragment", "fastForward: on 4000");
        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 4000);
    }

    private void rewind() {
        Log.d("FileViewFragment", "rewind: on 4000");
        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 4000);
    }

    /**
     * showState(MEDIA_PAGE) releases the previous player, so it must come before initMediaPlayer.
     * prepare() runs synchronously and onPrepared starts playback; an IOException or
     * IllegalStateException is only logged, and the updater is still created.
     */
    private void startPlayback() {
		showState(MEDIA_PAGE);
		initMediaPlayer();
        mediaPlayer.reset();

        try {
            mediaPlayer.setOnPreparedListener(this);

            Runnable setVideoPath = new Runnable() {

                @Override
                public void run() {
                    try {
                        mediaPlayer.setDataSource(currentFile.getAbsolutePath());
                    } catch (IOException e) {
                        Log.e("FileViewFragment", "setDataSource ", e);
                    }
                }

            };

            setVideoPath.run();

            mediaPlayer.setOnCompletionListener(this);

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();

        } catch (IOException e) {
            Log.e("FileViewFragment", "startPlaying: ", e);
        } catch (IllegalStateException e) {
            Log.e("FileViewFragment", "startPlaying: ", e);
        }


        setupProgressUpdater();
    }

    /**
     * progressUpdater converts the position to percent, 30000 ms of 120000 ms giving 25, skips a
     * zero duration, and reposts itself every 1000 ms until its callbacks are removed. The total
     * label is first filled from the current position.
     */
    private void setupProgressUpdater() {
        setDurationText(mediaPlayer.getCurrentPosition(), totalDuration);

		progressUpdater = new Runnable() {
			
			@Override
			public void run() {
                if (mediaPlayer != null && mediaPlayer.getDuration() != 0) {
                    int progress = mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration();
                    seekBar.setProgress(progress);
                    setDurationText(mediaPlayer.getCurrentPosition(), currentDuration);
                }
                handler.postDelayed(this, 1000);
            }
        };


	}

    /**
     * true shows the play icon, meaning stopped; false shows pause. Without an activity only the
     * flag changes.
     */
    private void setPlayPauseIcon(boolean playing) {
        Log.d("FileViewFragment", "switchPlayPauseButton switchPlayPauseButton: " + playing);
        this.playing = playing;
        if(getActivity() != null)
            playPauseButton.setBackground(ContextCompat.getDrawable(getActivity().getApplicationContext(), playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause));
    }

	/**
	 * Hands the scratch copy to UploadActivity as a SEND stream, with the target item and its
	 * parent folder found by parent binder id; the result is passed on to the superclass.
	 */
	private void uploadFile(FilrItem item) {
		FilrItem parentFolder = FilrDatabaseHelper
				.findEntryByVibeId(getActivity(),
						currentItem.getParentBinderId());
		Intent intent = new Intent(getActivity(), UploadActivity.class);
        intent.setAction(Intent.ACTION_SEND);
		intent.putExtra("filr_item", item);
		intent.putExtra("filr_folder_item", parentFolder);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(writableFile));
		intent.setType("*/*");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, INTENT_REQUEST_UPLOAD_FILE);
	}

	/**
	 * Status 0 and 1 both end the upload: the scratch copy is cleaned, the item is re-read from
	 * the file table by entry id and shown again, the lists are refreshed and the receiver is
	 * unregistered. Status 2 and 4 are ignored and any other throws.
	 */
	private void registerUploadReceiver() {
		// Register for notifications of upload progress.
		uploadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action != null
						&& action.equals("com.novell.filr.android.UPLOAD_PROGRESS")) {
					int status = intent.getIntExtra("status", -1);
					switch (status) {
					case 0:
					case 1:
						cleanupTempFile();
						long entryId = currentItem.getEntryId();

						if (getActivity() != null) {

							Cursor cursor = getActivity()
									.getContentResolver()
									.query(FilrDatabaseProvider.FILE_URI,
											null,
											"entry_id = ?",
											new String[] { String
													.valueOf(entryId) }, null);
							if (cursor != null) {
								if (cursor.moveToFirst()) {
									FilrItem item = new FilrItem(cursor);
									// refresh state of file view
									showItem(item);

									if (getActivity() instanceof FileViewActivity) {
										((FileViewActivity) getActivity()).setTitle(item.getName());
									}
								}
								cursor.close();
							}
							refreshFileLists(currentItem);
							unregisterUploadReceiver();

						}
						break;
					case 2:
					case 4:
						break;

					default:
						Log.e("FileViewFragment",
								"unknown status in download broadcast receiver");
						throw new IllegalStateException("Unknown status code "
								+ status);
					}
				}
			}
		};

		localBroadcast = LocalBroadcastManager.getInstance(getActivity()
				.getApplicationContext());
		registerUploadFilter();
	}

	private void registerUploadFilter() {
		IntentFilter intent = new IntentFilter();
		intent.addAction("com.novell.filr.android.UPLOAD_PROGRESS");
		localBroadcast.registerReceiver(uploadReceiver, intent);
	}

	/**
	 * Changed means the scratch copy's MD5 differs both from the item's MD5 and from the cached
	 * file's MD5; when the item or either file is missing the result is false.
	 */
	private boolean hasFileChanged() {
		if(currentItem != null && writableFile != null && currentFile != null) {
			String outDiskMd5 = FilrUtils.computeMd5(writableFile);
			return !currentItem.getMd5().equals(outDiskMd5)
					&& !outDiskMd5.equals(FilrUtils.computeMd5(currentFile));
		} else {
			return false;
		}
	}

	/**
	 * Passes the item, or null to clear the mark, to the file list and, when visible, the search
	 * fragment; skipped once the activity is gone.
	 */
	private void refreshFileLists(FilrItem item) {
		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		FragmentManager fm = activity.getSupportFragmentManager();
		FileListFragment flf = (FileListFragment) fm
				.findFragmentById(R.id.fileListFragment);
		if (flf != null) {
			flf.updateCurrentItem(item);
		}
		SearchFragment sf = (SearchFragment) fm.findFragmentById(R.id.searchFragment);
		if (sf != null && !sf.isHidden()) {
			sf.setCurrentItem(item);
		}
	}

	public void unregisterUploadReceiver() {
		localBroadcast.unregisterReceiver(uploadReceiver);
	}


	/**
	 * Deletes the scratch copy and clears FileManager's scratch area; failures are only logged.
	 */
	protected void cleanupTempFile() {
		if (writableFile != null) {
			writableFile.delete();
			writableFile = null;
		}

		try {
			fileManager.clearScratch();
		} catch (IOException e) {
			Log.e("FileViewFragment", "error during cleanup...", e);
		}
	}

	/**
	 * onCreateLoader reads the static currentItem, so each new item needs a fresh query: a running
	 * loader is restarted, otherwise loader 0 is destroyed and created again. The count is reset
	 * to unknown first.
	 */
	public void initLoader() {
		if (currentItem != null) {
			commentsCount = -1;
			if(loaderManager == null) {
				loaderManager = getLoaderManager();
			}
			
			if(loaderManager.hasRunningLoaders()) {
				loaderManager.restartLoader(0, null, this);
			} else {
				loaderManager.destroyLoader(0);
				loaderManager.initLoader(0, null, this);
			}

		}
	}

	private void hideHeader() {
		if(fileViewHeader != null) {
			fileViewHeader.setVisibility(View.GONE);
		}
	}

	private void showHeader() {
		if(fileViewHeader != null) {
			fileViewHeader.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns to the empty placeholder and clears the selection, comments and download receiver.
	 * In FilrMainActivity the status receiver is dropped when no list or search is visible;
	 * WhatsNewMainActivity hides the file view.
	 */
	public void closeFile() {
		resetState();
		showState(CONTENT_PAGE);
		refreshFileLists(null);
		showComments(getActivity(), false);
		unregisterDownloadReceiver();
		FragmentActivity activity = getActivity();
		if (activity instanceof FilrMainActivity) {
			FilrMainActivity mainActivity = (FilrMainActivity)activity;
			if (!mainActivity.hasVisibleListOrSearch()) {
				mainActivity.unregisterStatusReceiver();
			}
		} else if (activity instanceof WhatsNewMainActivity) {
			WhatsNewMainActivity wnma = (WhatsNewMainActivity)activity;
			wnma.showFileView(null, false);
		}
	}

	/**
	 * Error pane whose retry button runs showItem for the current item again.
	 */
	protected void showDownloadCanceled() {
		showState(ERROR_PAGE);
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setText(R.string.try_again);
		actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(currentItem != null) {
					showItem(currentItem);
				}
				
			}
		});
		unableToViewText.setText(R.string.download_canceled);
	}

	/**
	 * Only HTML, text within the size limit and PDF on API 16 and newer count; images and video
	 * are excluded.
	 */
	private boolean canShowInline(FilrItem item) {
		boolean ret = false;
		if (item != null) {
			final String mimeType = FilrUtils.getMimeType(item.getName());
			if (isHtmlMime(mimeType)
					|| isTextMime(mimeType)
					|| (isPdfMime(mimeType) && isJellyBeanOrNewer())) {
				ret = true;
			}
			if (isTooLarge(item)) {
				ret = false;
			}
		}
		return ret;
	}
}
