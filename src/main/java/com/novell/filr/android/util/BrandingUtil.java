/*
 * Supplies theme colors and images, reading overrides from a branding directory under the app's
 * files area. Colors are parsed from colors.xml into the static brandingColors cache, which each
 * color getter loads lazily and getLoginHeader reloads after copying staged files from the tmp
 * subfolder into the branding directory. Images are looked up first in a density-specific folder,
 * used as is; then in the generic drawable folder, scaled by screen density; and finally taken
 * from packaged resources. Every color falls back to a built-in default, both when its key is
 * absent and when its value fails to parse.
 */
package com.novell.filr.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Xml;

import com.novell.filr.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BrandingUtil {
	/**
	 * Null until the first loadColors, which then replaces it with a fresh Properties; if
	 * colors.xml is missing it stays empty, so every getter uses its defaults.
	 */
	private static Properties brandingColors;
	
	private static int parseColorWithFallback(String colorStr, String fallbackColorStr) {
		int result;
		try {
			// Color.parseColor throws IllegalArgumentException for strings it can't read; the
			// fallback string must itself be valid, or that exception escapes.
			result = Color.parseColor(colorStr);
		} catch (IllegalArgumentException e) {
			result = Color.parseColor(fallbackColorStr);
		}
		return result;
	}
	
	private static Bitmap loadBitmap(String imagePath) {
		Bitmap bitmap = null;
		try {
			// decodeFile yields null for a file it can't decode, and thrown exceptions are
			// swallowed, so callers only ever see null and fall back to a packaged resource.
			bitmap = BitmapFactory.decodeFile(imagePath);
		}
		catch(Exception e) {
			
		}
		return bitmap;
	}
	
	private static Drawable createCornerDrawable(int fillColor, float topLeftCornerRadius, float topRightCornerRadius, float bottomLeftCornerRadius, float bottomRightCornerRadius) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(fillColor);
		// Each radius is given twice, as the x and y of one corner, so every corner is a circular
		// arc.
		drawable.setCornerRadii(new float[]{
				topLeftCornerRadius,topLeftCornerRadius,
				topRightCornerRadius,topRightCornerRadius,
				bottomLeftCornerRadius,bottomLeftCornerRadius,
				bottomRightCornerRadius,bottomRightCornerRadius
		});
		
		return drawable;
	}
	
	private static Drawable createGradientDrawable(int startColor, int endColor) {
		// The gradient runs from startColor at the top to endColor at the bottom.
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor,endColor});
		drawable.setShape(GradientDrawable.RECTANGLE);
		return drawable;
	}
	
	private static Drawable createCornerGradientDrawable(int startColor, int endColor, float topLeftCornerRadius, float topRightCornerRadius, float bottomLeftCornerRadius, float bottomRightCornerRadius) {
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor,endColor});
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setCornerRadii(new float[]{
				topLeftCornerRadius,topLeftCornerRadius,
				topRightCornerRadius,topRightCornerRadius,
				bottomLeftCornerRadius,bottomLeftCornerRadius,
				bottomRightCornerRadius,bottomRightCornerRadius
		});
		return drawable;
	}
	
	public static Drawable getMainHeaderDrawable(Context context) {
		if(brandingColors == null)
			loadColors(context);
		
		// The default appears twice: getProperty uses it when the key is absent, and
		// parseColorWithFallback uses it when the stored value doesn't parse.
		String startColorStr = brandingColors.getProperty("main_header_start", "#64696B");
		String endColorStr = brandingColors.getProperty("main_header_end", "#3C4143");
		
		
		int startColor = parseColorWithFallback(startColorStr, "#64696B");
		int endColor = parseColorWithFallback(endColorStr, "#3C4143");
		
		return createGradientDrawable(startColor, endColor);
	}
	
	private static Drawable loadScaledDrawable(Context context, File file, DisplayMetrics dm, int fallbackResource) {
		Bitmap bitmap = loadBitmap(file.getAbsolutePath());
		Drawable drawable = null;
		
		if(bitmap != null) {
			int w,h;
			w = bitmap.getWidth();
			h = bitmap.getHeight();
			
			// Images in the generic folder are treated as baseline-density artwork. Both branches
			// equal size times density: 100 px gives 75 at density 0.75 and 100 + 50 = 150 at
			// density 1.5, and the int cast truncates.
			if(dm.density < 1.0f) {
				w = (int)(w * dm.density);
				h = (int)(h * dm.density);
			}
			else {
				w = (int)(w + (w * (dm.density - 1.0f)));
				h = (int)(h + (h * (dm.density - 1.0f)));
			}
			
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
			
			drawable = new BitmapDrawable(context.getResources(), scaledBitmap);
		}
		else
		{
			// Also reached when the file exists but fails to decode.
			drawable = context.getResources().getDrawable(fallbackResource);
		}
		
		return drawable;
	}
	
	private static Drawable loadUnscaledDrawable(Context context, File file, int fallbackResource) {
		Bitmap bitmap = loadBitmap(file.getAbsolutePath());
		if(bitmap != null) {
			return new BitmapDrawable(context.getResources(), bitmap);
		}
		return context.getResources().getDrawable(fallbackResource);
	}
	
	private static Drawable loadDrawableFromDir(Context context, File dir, String name, DisplayMetrics dm, int fallbackResource) {
		// Looks in the generic drawable folder, whose images are scaled to the display density.
		File drawableFile = new File(dir.getAbsolutePath() + "/drawable/" + name);
		boolean drawableAlternateExists = drawableFile.exists();
		if(drawableAlternateExists) {
			return loadScaledDrawable(context, drawableFile, dm, fallbackResource);
		}
		else {
			return context.getResources().getDrawable(fallbackResource);
		}
	}
	
	private static Drawable loadBrandedDrawable(Context context, String filename, int fallbackId, DisplayMetrics dm) {
		File brandingDir = getBrandingDir(context);
		Drawable drawable = null;
		
		// Without a branding directory, every image is the packaged resource.
		if(brandingDir.exists())
		{
			File densityFile;
			boolean densityFileExists;
			
			// A density with a matching folder uses that folder's file unscaled and otherwise
			// tries the generic folder; densities not listed here go straight to the generic
			// folder.
			switch(dm.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				densityFile = new File(brandingDir.getAbsolutePath() + "/drawable-ldpi/" + filename);
				densityFileExists = densityFile.exists();
				if(densityFileExists) {
					drawable = loadUnscaledDrawable(context, densityFile, fallbackId);
				}
				else {
					drawable = loadDrawableFromDir(context, brandingDir, filename, dm, fallbackId);
				}
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				densityFile = new File(brandingDir.getAbsolutePath() + "/drawable-mdpi/" + filename);
				densityFileExists = densityFile.exists();
				if(densityFileExists) {
					drawable = loadUnscaledDrawable(context, densityFile, fallbackId);
				}
				else {
					drawable = loadDrawableFromDir(context, brandingDir, filename, dm, fallbackId);
				}
				break;
			case DisplayMetrics.DENSITY_HIGH:
				densityFile = new File(brandingDir.getAbsolutePath() + "/drawable-hdpi/" + filename);
				densityFileExists = densityFile.exists();
				if(densityFileExists) {
					drawable = loadUnscaledDrawable(context, densityFile, fallbackId);
				}
				else {
					drawable = loadDrawableFromDir(context, brandingDir, filename, dm, fallbackId);
				}
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				densityFile = new File(brandingDir.getAbsolutePath() + "/drawable-xhdpi/" + filename);
				densityFileExists = densityFile.exists();
				if(densityFileExists) {
					drawable = loadUnscaledDrawable(context, densityFile, fallbackId);
				}
				else {
					drawable = loadDrawableFromDir(context, brandingDir, filename, dm, fallbackId);
				}
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				densityFile = new File(brandingDir.getAbsolutePath() + "/drawable-xxhdpi/" + filename);
				densityFileExists = densityFile.exists();
				if(densityFileExists) {
					drawable = loadUnscaledDrawable(context, densityFile, fallbackId);
				}
				else {
					drawable = loadDrawableFromDir(context, brandingDir, filename, dm, fallbackId);
				}
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				densityFile = new File(brandingDir.getAbsolutePath() + "/drawable-xxxhdpi/" + filename);
				densityFileExists = densityFile.exists();
				if(densityFileExists) {
					drawable = loadUnscaledDrawable(context, densityFile, fallbackId);
				}
				else {
					drawable = loadDrawableFromDir(context, brandingDir, filename, dm, fallbackId);
				}
				break;
			default:
				densityFile = new File(brandingDir.getAbsolutePath() + "/drawable/" + filename);
				drawable = loadDrawableFromDir(context, brandingDir, filename, dm, fallbackId);
				break;
			}
		}
		else
		{
			drawable = context.getResources().getDrawable(fallbackId);
		}
		
		return drawable;
	}
	
	private static DisplayMetrics getSystemDisplayMetrics() {
		// Uses the system display metrics rather than those of the passed context.
		return Resources.getSystem().getDisplayMetrics();
	}
	
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	    String result = "";
	    // For an empty element, next() lands on END_TAG and the result stays "", which still
	    // satisfies the END_TAG check in readTextElement; after text, nextTag moves to the closing
	    // tag, or throws if a child element follows.
	    if (parser.next() == XmlPullParser.TEXT) {
	        result = parser.getText();
	        parser.nextTag();
	    }
	    return result;
	}
	
	private static String readTextElement(XmlPullParser parser, String elementName) throws IOException, XmlPullParserException {
		// Passing null as the namespace skips the namespace check, so only the event type and
		// element name are matched.
		parser.require(XmlPullParser.START_TAG, null, elementName);
		String text = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, elementName);
		
		return text;
	}
	
	public static void prepareBrandingDir(File brandingDir) {
		// The tmp folder is a staging area: whatever it holds is copied into the branding
		// directory itself, so tmp/colors.xml lands at branding/colors.xml. tmp is not emptied
		// afterwards, so each call copies everything again and overwrites files with the same
		// names.
		File tmpDir = new File(brandingDir.getAbsolutePath() + "/tmp");
		if(!tmpDir.exists())
		{
			tmpDir.mkdirs();
		}
		
		File brandingDirFile = new File(brandingDir.getAbsolutePath());
		copyRecursively(tmpDir, brandingDirFile);
	}
	
	private static void copyRecursively(File source, File destination) {
		try {
			if (source.isDirectory()) {
				// File.list can return null; the resulting exception is caught below, which stops
				// only this subtree.
				String[] children = source.list();
				for (int i = 0; i < children.length; i++) {
					File sourceChild = new File(source, children[i]);
					File destinationChild = new File(destination, children[i]);
					copyRecursively(sourceChild, destinationChild);
				}
			} else {
				copyFile(source, destination);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Drawable getViewHeaderDrawable(Context context) {
		if(brandingColors == null)
			loadColors(context);
		
		// The same keys and defaults are used by getRoundedViewHeaderDrawable, so both headers
		// match.
		String startColorStr = brandingColors.getProperty("view_header_start", "#8BBBCB");
		String endColorStr = brandingColors.getProperty("view_header_end", "#408196");
		
		int startColor = parseColorWithFallback(startColorStr, "#8BBBCB");
		int endColor = parseColorWithFallback(endColorStr, "#408196");
		
		return createGradientDrawable(startColor, endColor);
	}
	
	private static void copyFile(File source, File destination) throws IOException {
		FileChannel src = null;
		FileChannel dst = null;
		
		// Missing parent folders and the target file are created first; opening a FileOutputStream
		// then truncates any existing content before the copy.
		if(!destination.getParentFile().exists())
		{
			destination.getParentFile().mkdirs();
		}
		
		if(!destination.exists()) {
			destination.createNewFile();
		}
		
		try {
			src = new FileInputStream(source).getChannel();
			dst = new FileOutputStream(destination).getChannel();
			// Copies from position 0 for the source's full size, as measured when the call is
			// made.
			dst.transferFrom(src, 0, src.size());
		}
		finally {
			if(src != null) {
				src.close();
			}
			if(dst != null) {
				dst.close();
			}
		}
	}

	public static Drawable getRoundedViewHeaderDrawable(Context context) {
		if(brandingColors == null)
			loadColors(context);
		
		String startColorStr = brandingColors.getProperty("view_header_start", "#8BBBCB");
		String endColorStr = brandingColors.getProperty("view_header_end", "#408196");
		
		int startColor = parseColorWithFallback(startColorStr, "#8BBBCB");
		int endColor = parseColorWithFallback(endColorStr, "#408196");
		// Radii are 4 for the two top corners and 0 for the bottom ones.
		return createCornerGradientDrawable(startColor, endColor,4.0f,4.0f, 0.0f,0.0f);
	}

	public static int getListHeaderTextColor(Context context) {
		if(brandingColors == null) {
			loadColors(context);
		}
		return parseColorWithFallback(brandingColors.getProperty("list_header_text", "#6DA4B0"), "#6DA4B0");
	}

	public static int getFormBackgroundColor(Context context) {
		if(brandingColors == null) {
			loadColors(context);
		}
		return parseColorWithFallback(brandingColors.getProperty("form_background", "#E6F1F3"), "#E6F1F3");
	}

	public static int getPropertyValueTextColor(Context context) {
		if(brandingColors == null) {
			loadColors(context);
		}
		return parseColorWithFallback(brandingColors.getProperty("property_value_text", "#135c8f"), "#135c8f");
	}

	public static Drawable getFormBackgroundDrawable(Context context) {
		if(brandingColors == null) {
			loadColors(context);
		}
		// Uses the same form_background color as getFormBackgroundColor; only one of the four
		// radius arguments is nonzero.
		return createCornerDrawable(parseColorWithFallback(brandingColors.getProperty("form_background", "#E6F1F3"), "#E6F1F3"), 0.0f, 0.0f, 4.0f, 0.0f);
	}

	public static int getBackgroundColor(Context context) {
		// getBackgroundColor and getDefaultBackgroundColor both return the form background color.
		return getFormBackgroundColor(context);
	}

	public static int getDefaultBackgroundColor(Context context) {
		return getFormBackgroundColor(context);
	}
	
	public static Drawable getLauncherIcon(Context context) {
		return loadBrandedDrawable(context, "ic_launcher.png", R.drawable.ic_launcher, getSystemDisplayMetrics());
	}

	public static Drawable getLoginHeader(Context context) {
		// The order matters: staged files are copied in first, so the colors reload and image
		// lookup below see them, and colors are reloaded without the null check, which refreshes
		// the cache that the other getters keep.
		prepareBrandingDir(getBrandingDir(context));
		loadColors(context);

		return loadBrandedDrawable(context, "login_header.png", R.drawable.login_header, getSystemDisplayMetrics());
	}

	public static Drawable getMainPageLogo(Context context) {
		return loadBrandedDrawable(context, "main_page_logo.png", R.drawable.main_page_logo, getSystemDisplayMetrics());
	}
	
	public static File getBrandingDir(Context context) {
		// getExternalFilesDir returns null when external storage is unavailable, so the internal
		// files directory is used instead; the branding directory is not created here.
		File root = context.getExternalFilesDir(null);
		if(root == null) {
			root = context.getFilesDir();
		}
		return new File(root.getAbsolutePath() + "/filr/branding");
	}

	private static void loadColors(Context context)
	{
		// The cache is replaced before parsing, so if parsing fails partway it keeps the entries
		// read so far, and lazy getters won't retry because it is no longer null.
		brandingColors = new Properties();
		File brandingDir = getBrandingDir(context);
		File colorsFile = new File(brandingDir.getAbsolutePath() + "/colors.xml");
		FileInputStream colorsFileStream = null;
		try {
			colorsFileStream = new FileInputStream(colorsFile);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the encoding from the document itself.
			parser.setInput(colorsFileStream, null);
			parser.nextTag();
			String elementName;
			elementName = "branding";
			// The root element must be named branding; each child element's name becomes a key and
			// its text becomes the value.
			parser.require(XmlPullParser.START_TAG, null, elementName);
			// After readTextElement the parser sits on the child's END_TAG, so next() moves past
			// it; whitespace text between children is skipped by the continue, and the loop ends
			// at the root's END_TAG.
			while(parser.next() != XmlPullParser.END_TAG) {
				if(parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				String value = readTextElement(parser, name);
				brandingColors.put(name, value);
			}
		} catch (XmlPullParserException e) {
			// A missing colors.xml raises FileNotFoundException, an IOException, so the cache
			// stays empty and defaults apply.
			if(colorsFileStream != null) {
				try {
					colorsFileStream.close();
				}
				catch (IOException ee) {}
			}
		} catch (IOException e) {
			if(colorsFileStream != null) {
				try {
					colorsFileStream.close();
				}
				catch(IOException ee) {}
			}
		} finally {
			if(colorsFileStream != null) {
				try {
					colorsFileStream.close();
				} catch(IOException e) {}
			}
		}
	}
}
