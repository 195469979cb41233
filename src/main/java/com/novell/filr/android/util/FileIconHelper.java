/*
 * Picks the drawable for a file from the extension in its name, as a small icon or a large
 * thumbnail, and answers whether a name has an extension or names an image. Every method starts
 * from getFileExtension, which uses indexOfExtension to find the dot. The two setters match the
 * lower-cased extension against fixed groups in an if-else chain and pass the chosen resource id
 * to setIconDrawable, which hands it to IconCache. Both setters can then halve the view's opacity,
 * and nothing here sets it back.
 */
package com.novell.filr.android.util;

import android.text.TextUtils;
import android.widget.ImageView;

import com.novell.filr.android.IconCache;
import com.novell.filr.android.R;

public class FileIconHelper {
	/**
	 * Returns the file extension, in lower case
	 * @return the extension, or an empty string if there is none
	 */
	public static String getFileExtension(String filename) {
		// Starts empty, so null names, empty names and names without an extension all return an
		// empty string rather than null, and callers can compare the result without a null check.
		String ext = "";
		if ( TextUtils.isEmpty(filename) )
			return ext;
		// indexOfExtension returns 0 or -1 when there is no usable dot, and a dot at index 0 (as
		// in ".profile") also means no extension, so only positions above 0 count; for example
		// "Report.PDF" gives 6, and the text after it lower-cases to "pdf".
		int dotPos = indexOfExtension(filename);
		if (dotPos > 0) {
			ext = filename.substring(dotPos + 1).toLowerCase();
		}
		return ext;
	}

	/**
	 * Every icon and thumbnail choice goes through here, so the view update is delegated to
	 * IconCache in one place.
	 */
	public static void setIconDrawable(ImageView imageview, int id)
	{
	   	   IconCache.setIconResource(imageview, id);
	}

	
	/**
	 * Sets the small file type icon matching the file's extension.
	 * @param iv the view to set the icon on
	 * @param filename the file name
	 */
	public static void setFileIcon(ImageView iv, String filename, boolean thumbnailDimming) {
		// Matching ignores case twice over: the extension is already lower-cased and each test
		// uses equalsIgnoreCase. The chain is checked from top to bottom and the first hit wins,
		// so a new type needs a branch both here and in setFileThumbnail.
		String extension = getFileExtension(filename);
		
		if (extension.equalsIgnoreCase("txt")) {
			setIconDrawable(iv, R.drawable.ic_txt_file);
		} else if (extension.equalsIgnoreCase("doc")
				|| extension.equalsIgnoreCase("docx")) {
			setIconDrawable(iv, R.drawable.ic_doc_file);
		} else if (extension.equalsIgnoreCase("pdf")) {
			setIconDrawable(iv, R.drawable.ic_pdf_file);
		} else if (extension.equalsIgnoreCase("png")) {
			setIconDrawable(iv, R.drawable.ic_gif_file);
		} else if (extension.equalsIgnoreCase("gif")) {
			setIconDrawable(iv, R.drawable.ic_gif_file);
		} else if (extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("jpg")
				|| extension.equalsIgnoreCase("jpe")) {
			setIconDrawable(iv, R.drawable.ic_jpg_file);
		} else if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx")) {
			setIconDrawable(iv, R.drawable.ic_xls_file);
		} else if (extension.equalsIgnoreCase("odt") || extension.equalsIgnoreCase("sxw")) {
		    setIconDrawable(iv, R.drawable.ic_odt_file);
		} else if (extension.equalsIgnoreCase("ods") || extension.equalsIgnoreCase("sxc")) {
		    setIconDrawable(iv, R.drawable.ic_ods_file);
		} else if (extension.equalsIgnoreCase("odp") || extension.equalsIgnoreCase("sxi")) {
		    setIconDrawable(iv, R.drawable.ic_odp_file);
		} else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")) {
		    setIconDrawable(iv, R.drawable.ic_ppt_file);
		} else if (extension.equalsIgnoreCase("one")) {
		    setIconDrawable(iv, R.drawable.ic_one_file);
		} else if (extension.equalsIgnoreCase("vsd")) {
		    setIconDrawable(iv, R.drawable.ic_vsd_file);
		} else if (extension.equalsIgnoreCase("wpd")) {
		    setIconDrawable(iv, R.drawable.ic_wpd_file);
		} else if ( extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("tar") ||
				extension.equalsIgnoreCase("tgz") || extension.equalsIgnoreCase("gz")) {
		    setIconDrawable(iv, R.drawable.ic_zip_file);
		} else if (extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm")) {
		    setIconDrawable(iv, R.drawable.ic_html_file);
		} else if (extension.equalsIgnoreCase("bmp")) {
		    setIconDrawable(iv, R.drawable.ic_bmp_file);
		} else if (extension.equalsIgnoreCase("aif") || extension.equalsIgnoreCase("mid") ||
				extension.equalsIgnoreCase("mpa") || extension.equalsIgnoreCase("mp3") ||
				extension.equalsIgnoreCase("m4a") || extension.equalsIgnoreCase("ra") ||
				extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("wma")) {
		    setIconDrawable(iv, R.drawable.ic_mp3_file);
		} else if (extension.equalsIgnoreCase("avi")) {
		    setIconDrawable(iv, R.drawable.ic_avi_file);
		} else if (extension.equalsIgnoreCase("flv")) {
		    setIconDrawable(iv, R.drawable.ic_flv_file);
		} else if (extension.equalsIgnoreCase("mov")) {
		    setIconDrawable(iv, R.drawable.ic_mov_file);
		} else if (extension.equalsIgnoreCase("mpg") || extension.equalsIgnoreCase("mpeg") ||
				extension.equalsIgnoreCase("mp4")) {
		    setIconDrawable(iv, R.drawable.ic_mpg_file);
		} else if (extension.equalsIgnoreCase("wmv")) {
		    setIconDrawable(iv, R.drawable.ic_wmv_file);
		}  else if (extension.equalsIgnoreCase("heic")) {
		    setIconDrawable(iv, R.drawable.ic_heic_file);
		} else {
			// Any extension not listed, including the empty one for names without an extension,
			// falls through to the unknown-file icon.
			setIconDrawable(iv, R.drawable.ic_unknown_file);
		}
		
		// 127 out of 255 draws the icon at about half opacity; when the flag is false the view's
		// alpha is left as it was.
		if (thumbnailDimming) {
			iv.setAlpha(127);
		}
	}


	/**
	 * Sets the large file type image matching the file's extension.
	 * @param iv the view to set the image on
	 * @param filename the file name
	 */
	public static void setFileThumbnail(ImageView iv, String filename, boolean themeDimming) {
		// Uses the same extension groups as setFileIcon but picks the drawables ending in 128; the
		// audio group maps to the wav image here, not the mp3 one.
		String extension = getFileExtension(filename);
		
		if (extension.equalsIgnoreCase("txt")) {
			setIconDrawable(iv, R.drawable.ic_txt_file_128);
		} else if (extension.equalsIgnoreCase("doc")
				|| extension.equalsIgnoreCase("docx")) {
			setIconDrawable(iv, R.drawable.ic_doc_file_128);
		} else if (extension.equalsIgnoreCase("pdf")) {
			setIconDrawable(iv, R.drawable.ic_pdf_file_128);
		} else if (extension.equalsIgnoreCase("png")) {
			setIconDrawable(iv, R.drawable.ic_gif_file_128);
		} else if (extension.equalsIgnoreCase("gif")) {
			setIconDrawable(iv, R.drawable.ic_gif_file_128);
		} else if (extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("jpg")
				|| extension.equalsIgnoreCase("jpe")) {
			setIconDrawable(iv, R.drawable.ic_jpg_file_128);
		} else if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx")) {
			setIconDrawable(iv, R.drawable.ic_xls_file_128);
		} else if (extension.equalsIgnoreCase("odt") || extension.equalsIgnoreCase("sxw")) {
		    setIconDrawable(iv, R.drawable.ic_odt_file_128);
		} else if (extension.equalsIgnoreCase("ods") || extension.equalsIgnoreCase("sxc")) {
		    setIconDrawable(iv, R.drawable.ic_ods_file_128);
		} else if (extension.equalsIgnoreCase("odp") || extension.equalsIgnoreCase("sxi")) {
		    setIconDrawable(iv, R.drawable.ic_odp_file_128);
		} else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")) {
		    setIconDrawable(iv, R.drawable.ic_ppt_file_128);
		} else if (extension.equalsIgnoreCase("one")) {
		    setIconDrawable(iv, R.drawable.ic_one_file_128);
		} else if (extension.equalsIgnoreCase("vsd")) {
		    setIconDrawable(iv, R.drawable.ic_vsd_file_128);
		} else if (extension.equalsIgnoreCase("wpd")) {
		    setIconDrawable(iv, R.drawable.ic_wpd_file_128);
		} else if ( extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("tar") ||
				extension.equalsIgnoreCase("tgz") || extension.equalsIgnoreCase("gz")) {
		    setIconDrawable(iv, R.drawable.ic_zip_file_128);
		} else if (extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm")) {
		    setIconDrawable(iv, R.drawable.ic_html_file_128);
		} else if (extension.equalsIgnoreCase("bmp")) {
		    setIconDrawable(iv, R.drawable.ic_bmp_file_128);
		} else if (extension.equalsIgnoreCase("aif") || extension.equalsIgnoreCase("mid") ||
				extension.equalsIgnoreCase("mpa") || extension.equalsIgnoreCase("mp3") ||
				extension.equalsIgnoreCase("m4a") || extension.equalsIgnoreCase("ra") ||
				extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("wma")) {
		    setIconDrawable(iv, R.drawable.ic_wav_file_128);
		} else if (extension.equalsIgnoreCase("avi")) {
		    setIconDrawable(iv, R.drawable.ic_avi_file_128);
		} else if (extension.equalsIgnoreCase("flv")) {
		    setIconDrawable(iv, R.drawable.ic_flv_file_128);
		} else if (extension.equalsIgnoreCase("mov")) {
		    setIconDrawable(iv, R.drawable.ic_mov_file_128);
		} else if (extension.equalsIgnoreCase("mpg") || extension.equalsIgnoreCase("mpeg") ||
				extension.equalsIgnoreCase("mp4")) {
		    setIconDrawable(iv, R.drawable.ic_mpg_file_128);
		} else if (extension.equalsIgnoreCase("wmv")) {
		    setIconDrawable(iv, R.drawable.ic_wmv_file_128);
		} else {
			// Unlisted or missing extensions show the unable-to-view image instead of a generic
			// file icon.
			setIconDrawable(iv, R.drawable.filr_unabletoview);
		}
		if( themeDimming )
		{
			iv.setAlpha(127);
		}
	}


	/**
	 * True only when getFileExtension finds a non-empty extension, so "archive." and ".hidden"
	 * count as having none.
	 */
	public static boolean hasFileExtension(String filepath) {
		String ext = getFileExtension(filepath);
		return ( TextUtils.isEmpty(ext) == false );
	}

	/**
	 * Returns the index of the last dot, or 0 when the dot sits too near the end or the name is
	 * null or empty. The test against length-2 rejects a trailing dot and a one-character
	 * extension: for "a.b" (length 3) the dot at 1 is at least 1, so the result is 0, while for
	 * "file.txt" (length 8) the dot at 4 is below 6 and is kept. With no dot at all, -1 is
	 * returned unless the name is one character long.
	 */
	public static int indexOfExtension(String filename) {
		int dotPos = 0;
		if (!TextUtils.isEmpty(filename)) {
			dotPos = filename.lastIndexOf('.');
			if (dotPos >= filename.length()-2)
				dotPos = 0;
		}
		return dotPos;
	}

	public static boolean isImageFile(String filepath) {
		// Grab the extension to check type.
		String ext = FileIconHelper.getFileExtension(filepath);
		// Set Image Mode
		boolean image_mode;
		// Plain equals is enough because getFileExtension has already lower-cased the value, so
		// "PHOTO.JPG" still matches. The set here is bmp, gif, jpg, jpeg, png and heic, so "jpe"
		// gets the jpeg icon but does not count as an image.
		image_mode = ( ext.equals("bmp") || ext.equals("gif")||
				ext.equals("jpg")|| ext.equals("jpeg") || ext.equals("png") ||
				ext.equals("heic"));
		return image_mode;
	}
	
}
