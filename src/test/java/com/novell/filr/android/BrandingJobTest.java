/*
 * Tests that the branding pack on the server is downloaded after sign-in and applied where
 * BrandingUtil puts it. The pack holds blank PNGs of chosen sizes and a colors.xml, so each
 * drawable on screen is identified by its intrinsic size and the header by its gradient colours.
 * The second test checks that without a pack the app keeps its own logo and colours and makes no
 * drawable folder.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import com.novell.filr.android.util.BrandingUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** The server's branding pack is downloaded after sign-in and shown where BrandingUtil puts it. */
public class BrandingJobTest extends JobsTestBase {

	/**
	 * The image is blank; only its width and height matter, since tests tell drawables apart by
	 * size.
	 */
	private static void png(Path file, int width, int height) throws Exception {
		Files.createDirectories(file.getParent());
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file.toFile());
	}

	/** The action bar of the top screen: its logo, and the header drawable behind it. */
	private Drawable actionBarLogo() {
		// The logo is the framework's android.R.id.home ImageView in the window's decor view.
		return ((ImageView) driver.top().getWindow().getDecorView().findViewById(android.R.id.home)).getDrawable();
	}

	private Drawable actionBarHeader() {
		View container = driver.top().getWindow().getDecorView()
				.findViewById(android.content.res.Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
		return ReflectionHelpers.getField(container, "mBackground");
	}

	/** BrandingUtil keeps the colours it read for the life of the process. */
	@After
	public void endProcessColours() {
		// Without this, the colours read in one test would still be in place for the next.
		ReflectionHelpers.setStaticField(BrandingUtil.class, "brandingColors", null);
	}

	@Test
	public void brandingPackShowsItsLogoAndHeaders() throws Exception {
		Path pack = Files.createTempDirectory("branding");
		png(pack.resolve("drawable/main_page_logo.png"), 40, 20);
		png(pack.resolve("drawable/login_header.png"), 30, 10);
		// These are later expected as the header gradient: Color.RED first, then Color.BLUE.
		Files.writeString(pack.resolve("colors.xml"), "<branding><main_header_start>#FF0000</main_header_start>"
				+ "<main_header_end>#0000FF</main_header_end></branding>");
		server.setBrandingDir(pack);

		signIn();
		File logo = new File(BrandingUtil.getBrandingDir(driver.top()), "drawable/main_page_logo.png");
		// The download finishes in the background; waits up to 30 s for the logo file.
		assertTrue(await(logo::exists, 30000));

		openSettings();
		// A 40 by 20 logo proves the pack's main_page_logo.png is in the action bar.
		assertEquals(40, actionBarLogo().getIntrinsicWidth());
		assertEquals(20, actionBarLogo().getIntrinsicHeight());
		driver.top().finish();
		driver.settle();

		signOut();
		Drawable header = ((ImageView) driver.top().findViewById(R.id.imageView1)).getDrawable();
		// 30 by 10 is the pack's login_header.png on the sign-in screen.
		assertEquals(30, header.getIntrinsicWidth());
		assertEquals(10, header.getIntrinsicHeight());

		// Signs in again; the Settings header is then checked for the pack's colours.
		driver.type(R.id.password, "alice-pass");
		driver.click(R.id.loginButton);
		assertTrue(await(() -> driver.top() instanceof FilrHomePagerActivity, 30000));
		openSettings();
		assertArrayEquals(new int[] { Color.RED, Color.BLUE }, ((GradientDrawable) actionBarHeader()).getColors());
	}

	/** Without a branding pack on the server the app keeps its own logo and header. */
	@Test
	public void noBrandingPackKeepsTheAppsOwn() {
		signIn();
		openSettings();
		Drawable own = driver.top().getResources().getDrawable(R.drawable.main_page_logo);
		assertEquals(own.getIntrinsicWidth(), actionBarLogo().getIntrinsicWidth());
		assertEquals(own.getIntrinsicHeight(), actionBarLogo().getIntrinsicHeight());
		assertArrayEquals(new int[] { Color.parseColor("#64696B"), Color.parseColor("#3C4143") },
				((GradientDrawable) actionBarHeader()).getColors());
		// With no pack on the server, no drawable folder may exist under the branding directory.
		assertFalse(new File(BrandingUtil.getBrandingDir(driver.top()), "drawable").exists());
	}
}
