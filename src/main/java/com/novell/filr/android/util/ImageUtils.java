package com.novell.filr.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class ImageUtils {
    public static final String TAG = "ImageUtils";

    /**
     * Given in dp and converted to pixels in getThumbnailImageBitmap.
     */
    public static final int THUMBNAIL_SIZE=36;  //36dp
    public static final int REVIEW_IMAGE_SIZE=800;

    /**
     * @param options   <br/>
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Taking the smaller of the rounded ratios keeps the tighter side near the request.
        // 4000x3000 for 800x800 gives ratios 5 and 4, so 4 is chosen and the result is about
        // 1000x750. The decoder rounds values that are not powers of two down to a power of two.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }


    /**
     * @param path
     * @return the image rotation, degrees, based on the image's EXIF info
     */
    private static int getExifRotation(String path) {

        // Flip orientations, undefined orientation and EXIF read errors all yield 0, meaning no
        // rotation.
        int angle = 0;
        int exifOrientation = ExifInterface.ORIENTATION_UNDEFINED;

        // Apply any EXIF stuff
        try {
            ExifInterface exif = new ExifInterface(path);
            exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException ex) {
            Log.e(TAG, "Error getting exif info", ex);
            return angle; // can't determine orientation
        }

        // Angle is the clockwise rotation amount (degrees) necessary to ensure proper picture orientation.

        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
                break;
        }

        return angle;

    }

    /**
     * Get a smaller version of a photo for use as a thumbnail. The requested size
     * is THUMBNAIL_SIZE dp in both directions, or THUMBNAIL_SIZE pixels when no
     * system resources are available. EXIF rotation is applied.
     *
     * @param imageFile
     * @return
     */
    public static Bitmap getThumbnailImageBitmap(File imageFile) {
        int reqWidth=THUMBNAIL_SIZE;
        int reqHeight=THUMBNAIL_SIZE;
        Resources sys = Resources.getSystem();
        if(null!=sys) {
            // At density 3.0 the thumbnail request is 108 px on each side.
            reqWidth= (int)(THUMBNAIL_SIZE * sys.getDisplayMetrics().density);
            reqHeight= (int)(THUMBNAIL_SIZE * sys.getDisplayMetrics().density);
        }

        Log.d(TAG, "getThumbnailImageBitmap(): reqWidth " + reqWidth + ", reqHeight " + reqHeight);

        return(decodeSampledBitmap(imageFile, reqWidth, reqHeight));
    }

    private static Bitmap decodeSampledBitmap(File imageFile, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only outWidth and outHeight and allocates no pixels. An undecodable file
        // leaves them non-positive, so the sample size stays 1 and the second decode returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap thumbnailBitmap= BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

        if (thumbnailBitmap == null)
            return null;

        // If there are any EXIF rotation instructions, apply that rotation
        int imageRotation = getExifRotation(imageFile.getAbsolutePath());
        if (imageRotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(imageRotation);
            // Rotation creates a new filtered bitmap. For 90 and 270 degrees, width and height
            // swap.
            thumbnailBitmap = Bitmap.createBitmap(thumbnailBitmap, 0, 0, thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight(), matrix, true);
        }

        return thumbnailBitmap;
    }

    /**
     * Get a larger version of a photo for preview. The requested size is the
     * screen size (400x400 pixels when no system resources are available),
     * limited to REVIEW_IMAGE_SIZE pixels in each direction.
     *
     * @param imageFile
     * @return
     */
    public static Bitmap getPreviewableImageBitmap(File imageFile) {
        int reqWidth=400;
        int reqHeight=400;
        Resources sys = Resources.getSystem();
        if(null!=sys){
            // A 1080x1920 screen requests 800x800 once clamped to REVIEW_IMAGE_SIZE.
            reqWidth= sys.getDisplayMetrics().widthPixels;
            reqHeight= sys.getDisplayMetrics().heightPixels;
        }

        Log.d(TAG, "getPreviewableImageBitmap(): reqWidth " + reqWidth + ", reqHeight " + reqHeight);

        return(decodeSampledBitmap(imageFile, Math.min(reqWidth, REVIEW_IMAGE_SIZE), Math.min(reqHeight, REVIEW_IMAGE_SIZE)));
    }
}
