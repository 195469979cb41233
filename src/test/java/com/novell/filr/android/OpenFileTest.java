/*
 * Drives the app's file viewer from a seeded server. Text, image and PDF files are opened from My
 * Files and compared with the bytes served. A file is reopened from the cache with the server
 * stopped, a large file is held back by a warning when off Wi-Fi, and a download fails when the
 * data partition is unusable. The cached helper scans the app's cache directory for an exact byte
 * copy, which is how the tests prove that a download did or did not land. png and pdf build the
 * seeded files in memory so that their sizes and dimensions are known.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Opening a file in the app's viewer with the bytes from the server. */
public class OpenFileTest extends BrowsingTestBase {
	@Test
	public void aTextFileOpensWithTheBytesFromTheServer() throws Exception {
		seed("alice", "readme.txt", "read me");
		signIn();
		openMyFiles("readme.txt");
		clickRow("readme.txt");
		assertEquals(FileViewActivity.class, driver.top().getClass());
		assertEquals("read me", shownText());
	}

	@Test
	public void anImageOpensInTheZoomViewAndAPdfInThePdfView() throws Exception {
		Path dir = Files.createTempDirectory("seed");
		// The image is 40 by 30 with no padding, so the drawable's intrinsic size checked below
		// must match those numbers exactly.
		write(dir, "photo.png", png(40, 30, 0));
		write(dir, "paper.pdf", pdf());
		server.seed("alice", dir);
		signIn();
		openMyFiles("photo.png");
		clickRow("photo.png");
		await("the image", () -> driver.top().findViewById(R.id.imageView).isShown());
		Drawable image = ((android.widget.ImageView) driver.top().findViewById(R.id.imageView)).getDrawable();
		assertEquals(40, image.getIntrinsicWidth());
		assertEquals(30, image.getIntrinsicHeight());
		back();
		clickRow("paper.pdf");
		// The PDF view pages through Android's PdfRenderer, whose native code does not run under
		// Robolectric: the test sees the view shown over the file downloaded from the server.
		await("the PDF view", () -> driver.top().findViewById(R.id.pdfView).isShown());
		assertFalse(driver.top().findViewById(R.id.imageView).isShown());
		// pdf() builds the same bytes on every call, so a fresh copy can be compared with what the
		// download stored.
		assertTrue(cached(pdf()));
	}

	@Test
	public void aCachedFileOpensAgainWithTheServerDown() throws Exception {
		seed("alice", "readme.txt", "read me");
		signIn();
		openMyFiles("readme.txt");
		clickRow("readme.txt");
		assertEquals("read me", shownText());
		back();
		// With the server down, the text can only come from the copy stored by the first open.
		server.stop();
		clickRow("readme.txt");
		assertEquals("read me", shownText());
	}

	@Test
	public void aLargeFileAsksFirstOffWifiAndOpensAtOnceOnWifi() throws Exception {
		// Six MiB of zero padding after the PNG data puts the file just over 6 MB, the size the
		// warning text is expected to quote.
		byte[] photo = png(40, 30, 6 * 1024 * 1024);
		Path dir = Files.createTempDirectory("seed");
		write(dir, "big.png", photo);
		server.seed("alice", dir);
		signIn();
		openMyFiles("big.png");
		clickRow("big.png");
		String warning = str(R.string.no_wifi_download, "6 MB");
		assertTrue(driver.screen(), shows(warning));
		driver.clickText(str(R.string.cancel));
		// Cancelling the warning must leave no copy of the bytes in the cache.
		assertFalse(cached(photo));

		back();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The ConnectivityManager's shadow is told that the active network is a connected Wi-Fi
		// one, so the same tap now downloads without asking.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		clickRow("big.png");
		await("the image", () -> driver.top().findViewById(R.id.imageView).isShown());
		assertFalse(shows(warning));
		assertTrue(cached(photo));
	}

	@Test
	public void withNoSpaceLeftTheDownloadFailsAndNothingIsCached() throws Exception {
		seed("alice", "readme.txt", "read me");
		signIn();
		openMyFiles("readme.txt");
		// The data partition is pointed at a path that does not exist, and the test expects the
		// no-space message and no cached copy.
		setDataPartition(new File("/no/such/partition"));
		clickRow("readme.txt");
		awaitShown(str(R.string.no_space_left));
		assertTrue(shows(str(R.string.download_failed_title)));
		assertFalse(cached("read me".getBytes(StandardCharsets.UTF_8)));
	}

	/** Whether the app's file cache holds a copy of these bytes. */
	private static boolean cached(byte[] data) throws Exception {
		// listFiles gives null when the directory does not exist yet; that case is read as an
		// empty cache, so the result is false.
		File[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache/files").listFiles();
		for (File f : files == null ? new File[0] : files) {
			// Each file is read whole and compared byte for byte, and any single match is enough.
			if (Arrays.equals(data, Files.readAllBytes(f.toPath()))) {
				return true;
			}
		}
		return false;
	}

	/** A PNG image, followed by padding bytes that image readers skip. */
	private static byte[] png(int width, int height, int padding) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		// The zero bytes go after the image data, so a reader still sees the same picture while
		// the file grows by the padding.
		out.write(new byte[padding]);
		return out.toByteArray();
	}

	/** A one-page PDF, written out by hand with its cross-reference table. */
	private static byte[] pdf() {
		String[] objects = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>" };
		StringBuilder b = new StringBuilder("%PDF-1.4\n");
		// Each offset is taken before its object is appended, so it points at the start of that
		// object's "obj" line. After the 9-byte header, the first object starts at offset 9.
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = b.length();
			b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = b.length();
		// The table covers objects 0 to 3. Entry 0 is the fixed free entry, followed by one
		// 20-byte in-use line per object in numbering order.
		b.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			b.append(String.format("%010d 00000 n \n", offset));
		}
		// startxref carries the byte position of the xref keyword saved above. Size is the object
		// count plus the free entry, here 4.
		b.append("trailer\n<</Size ").append(objects.length + 1).append("/Root 1 0 R>>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		return b.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
