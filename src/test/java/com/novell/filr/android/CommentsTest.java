/*
 * Seeds a file with a two-level comment thread through the server's REST API, opens its comments
 * from the file view, and checks the app against the server's reply tree. The @Before step points
 * Environment's data folder at the parent of the app's files folder before any screen opens,
 * because the file view reads that folder's free space. seedThread must run before openComments,
 * which waits for both seeded texts. The server's commenting switch is turned off at different
 * moments, to test both the hidden button and a refused post.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job: the comments of a file, from the file view beside the list on a wide screen (the phone's
 * file screen hides the view's header with the comments button).
 */
@Config(qualifiers = "w1024dp-h768dp")
public class CommentsTest extends SharingTestBase {
	/**
	 * The file view checks the free space of the data folder; Robolectric leaves it at /data,
	 * which is not there on this machine. On a device it is the app's data partition.
	 */
	@Before
	public void dataFolder() {
		// Sets the static field by reflection, so data-folder lookups name a folder that exists
		// during the test.
		ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA",
				RuntimeEnvironment.getApplication().getFilesDir().getParentFile());
	}

	private long seedThread() throws Exception {
		long id = seedReport();
		// The first reply is posted to the file; its returned id then becomes the parent of the
		// second reply, which gives a reply to a reply.
		long comment = rest("alice", "POST", "/entries/" + id + "/replies",
				"{\"title\":\"t\",\"description\":{\"text\":\"First look\"}}").getLong("id");
		rest("alice", "POST", "/entries/" + comment + "/replies", "{\"title\":\"t\",\"description\":{\"text\":\"Agreed\"}}");
		return id;
	}

	private void openComments() {
		openMyFiles();
		openRow("report.txt");
		driver.click(R.id.comments_button);
		awaitText("First look");
		awaitText("Agreed");
	}

	@Test
	public void commentsAreListedAddedAndRepliedTo() throws Exception {
		long id = seedThread();
		openComments();
		driver.click(R.id.newCommentButton);
		driver.type(R.id.newComentEditText, "Looks good");
		driver.click(R.id.new_comment_add_button);
		awaitText("Looks good");
		// Taps the reply button in the row that holds First look, so the reply goes under that
		// comment and not at the top level.
		rowOf(onScreen("First look")).findViewById(R.id.comment_tree_item_reply_button).performClick();
		driver.settle();
		driver.type(R.id.replyCommentEditText, "Thanks");
		driver.click(R.id.reply_comment_button);
		awaitText("Thanks");
		// Four in total: the two seeded comments, the new comment and the reply.
		awaitText("Comments (4)");

		JSONArray top = rest("alice", "GET", "/entries/" + id + "/reply_tree", null).getJSONArray("children");
		// The top level holds First look at index 0 and the new comment at index 1; the reply is
		// expected as the last child of First look, after the seeded Agreed.
		assertEquals(2, top.length());
		assertEquals("Looks good", top.getJSONObject(1).getJSONObject("item").getJSONObject("description").getString("text"));
		JSONArray replies = top.getJSONObject(0).getJSONArray("children");
		JSONObject reply = replies.getJSONObject(replies.length() - 1).getJSONObject("item");
		assertEquals("Thanks", reply.getJSONObject("description").getString("text"));
	}

	@Test
	public void withCommentingOffInTheZoneConfigCommentsAreNotOffered() throws Exception {
		seedThread();
		// Turned off after seeding, so the thread exists on the server but the app must not offer
		// it.
		server.setCommentingAllowed(false);
		openMyFiles();
		openRow("report.txt");
		driver.click(R.id.comments_button);
		assertFalse(driver.top().findViewById(R.id.comments_button).isShown());
		assertNull(onScreen("First look"));
	}

	@Test
	public void aCommentThatTheServerRefusesGetsTheCodesMessage() throws Exception {
		seedThread();
		openComments();
		// Turned off only after the comments are open, so the button is still there and the
		// refusal comes from the server.
		server.setCommentingAllowed(false);
		driver.click(R.id.newCommentButton);
		driver.type(R.id.newComentEditText, "Too late");
		driver.click(R.id.new_comment_add_button);
		check("the refusal is shown", () -> driver.top().getString(R.string.insufficient_rights)
				.equals(ShadowToast.getTextOfLatestToast()));
		// The refused text must not be added to the list.
		assertNull(onScreen("Too late"));
	}
}
