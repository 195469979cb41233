/*
 * Stand-in for the outside PDF viewer library (com.github.barteksc.pdfviewer), which no package
 * registry serves. Written for this project from its caller, FileViewFragment: a View that opens
 * a PDF file with android.graphics.pdf.PdfRenderer (API 21 and later) and draws one page at a
 * time, fitted to the view. Pages are numbered from 0. A horizontal fling turns the page when
 * swiping is enabled; a double tap toggles a 2x zoom that can then be dragged when double tap is
 * enabled.
 */
package com.github.barteksc.pdfviewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;

/**
 * Opening and rendering run here on the calling thread, through the platform PdfRenderer, one
 * whole page at a time; the library decodes in the background with its own Pdfium binding, scrolls
 * the pages as one continuous strip and supports pinch zoom, none of which this stub does.
 */
public class PDFView extends View {
    private static final String TAG = "PDFView";
    private static final float ZOOM = 2f;

    /** Told the page count once a document has been opened. */
    public interface OnLoadCompleteListener {
        void loadComplete(int nbPages);
    }

    /** Told the shown page (from 0) and the page count each time the page changes. */
    public interface OnPageChangeListener {
        void onPageChanged(int page, int pageCount);
    }

    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private Bitmap pageBitmap;
    private int currentPage;
    private int pageCount;
    private boolean swipeEnabled = true;
    private boolean doubletapEnabled = true;
    private float zoom = 1f;
    private float panX;
    private float panY;
    private OnPageChangeListener pageChangeListener;
    private final Paint paint = new Paint();
    private final Matrix matrix = new Matrix();
    private final GestureDetector gestureDetector;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!swipeEnabled || zoom > 1f || Math.abs(velocityX) < Math.abs(velocityY)) {
                    return false;
                }
                jumpTo(velocityX < 0 ? currentPage + 1 : currentPage - 1, true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom <= 1f) {
                    return false;
                }
                panX -= distanceX;
                panY -= distanceY;
                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!doubletapEnabled) {
                    return false;
                }
                // A double tap toggles only between 1x and a fixed 2x here, while the library
                // steps through its mid and max zoom levels before resetting.
                if (zoom > 1f) {
                    zoom = 1f;
                    panX = 0;
                    panY = 0;
                } else {
                    // Keep the tapped point under the finger.
                    zoom = ZOOM;
                    panX = (getWidth() / 2f - e.getX()) * (ZOOM - 1f);
                    panY = (getHeight() / 2f - e.getY()) * (ZOOM - 1f);
                }
                invalidate();
                return true;
            }
        });
        paint.setFilterBitmap(true);
    }

    /** Starts the configuration of a document read from a file or content URI. */
    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    /** Shows the given page (from 0); values outside the document are clamped. */
    public void jumpTo(int page) {
        jumpTo(page, false);
    }

    /** Shows the given page (from 0), fading it in when withAnimation is set. */
    public void jumpTo(int page, boolean withAnimation) {
        if (renderer == null || pageCount == 0) {
            return;
        }
        page = Math.max(0, Math.min(page, pageCount - 1));
        boolean changed = page != currentPage || pageBitmap == null;
        currentPage = page;
        zoom = 1f;
        panX = 0;
        panY = 0;
        renderCurrentPage();
        // The page fades in here, where the library instead scrolls to the page with an animation.
        if (withAnimation) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(250).start();
        }
        if (changed && pageChangeListener != null) {
            pageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void open(Uri uri, int defaultPage, OnLoadCompleteListener loadListener) {
        close();
        // Below API 21 nothing is shown and no listener is called, unlike the library, which
        // renders through Pdfium on older versions too.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.e(TAG, "PdfRenderer needs API 21; the document is not shown");
            return;
        }
        try {
            descriptor = getContext().getContentResolver().openFileDescriptor(uri, "r");
            renderer = new PdfRenderer(descriptor);
            pageCount = renderer.getPageCount();
        } catch (IOException | RuntimeException e) {
            // Open errors are only logged; the library can report them to an onError listener,
            // which this Configurator does not offer.
            Log.e(TAG, "Failed to open " + uri, e);
            close();
            return;
        }
        if (loadListener != null) {
            loadListener.loadComplete(pageCount);
        }
        currentPage = -1;
        jumpTo(defaultPage);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void renderCurrentPage() {
        if (renderer == null) {
            return;
        }
        PdfRenderer.Page page = renderer.openPage(currentPage);
        try {
            // Render at the view's width (or the page's own size before layout), keeping the
            // page's aspect ratio.
            int width = getWidth() > 0 ? getWidth() : page.getWidth();
            int height = Math.max(1, Math.round((float) width * page.getHeight() / page.getWidth()));
            if (pageBitmap != null) {
                pageBitmap.recycle();
            }
            pageBitmap = Bitmap.createBitmap(Math.max(1, width), height, Bitmap.Config.ARGB_8888);
            pageBitmap.eraseColor(Color.WHITE);
            page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } finally {
            page.close();
        }
        invalidate();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void close() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close the document", e);
            }
            descriptor = null;
        }
        if (pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
        pageCount = 0;
        currentPage = 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (renderer != null && w != oldw) {
            renderCurrentPage();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Fit the page inside the view, centred, then apply the zoom about the centre.
        float scale = Math.min((float) getWidth() / pageBitmap.getWidth(),
                (float) getHeight() / pageBitmap.getHeight());
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - pageBitmap.getWidth() * scale) / 2f,
                (getHeight() - pageBitmap.getHeight() * scale) / 2f);
        matrix.postScale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
        matrix.postTranslate(panX, panY);
        canvas.drawBitmap(pageBitmap, matrix, paint);
    }

    /** Collects the settings of one document and opens it on load(). */
    public class Configurator {
        private final Uri uri;
        private int defaultPage;
        private boolean swipe = true;
        private boolean doubletap = true;
        private boolean antialiasing = true;
        private OnLoadCompleteListener onLoad;
        private OnPageChangeListener onPageChange;

        private Configurator(Uri uri) {
            this.uri = uri;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            swipe = enable;
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            doubletap = enable;
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            antialiasing = enable;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChange = listener;
            return this;
        }

        public void load() {
            swipeEnabled = swipe;
            doubletapEnabled = doubletap;
            paint.setAntiAlias(antialiasing);
            paint.setFilterBitmap(antialiasing);
            pageChangeListener = onPageChange;
            open(uri, defaultPage, onLoad);
        }
    }
}
