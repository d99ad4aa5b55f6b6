/*
 * Checks CommentAction's list, add, edit and delete on one photo that starts with twelve comments
 * on the stub server. Each changing test reads the whole list back through texts(), so the effect
 * is seen the way a client sees it. The fresh server per test keeps these changes out of the other
 * tests.
 */
package com.ellatra.yupooj;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.ellatra.yupooj.model.Comment;

public class CommentActionTest extends LibraryTestSupport {
	private static final String PHOTO = "58-81451450";
	private final CommentAction comments = new CommentAction();

	/** The contents of all the photo's comments, oldest first. */
	private List<String> texts() throws Exception {
		List<String> texts = new ArrayList<String>();
		for (Comment c : comments.getList("tester-token", PHOTO, 1, 50)) {
			texts.add(c.getContent());
		}
		return texts;
	}

	@Test
	public void getListPagesThroughTheComments() throws Exception {
		// Listing passes a null token, and the stub then answers as an anonymous viewer.
		ArrayList<Comment> first = comments.getList(null, PHOTO, 1, 5);
		// 12 comments at 5 per page give 3 pages, and page 3 holds only the last 2.
		assertEquals(3, comments.getPages());
		assertEquals(12, comments.getTotals());
		assertEquals(PHOTO, comments.getPhotoId());
		assertEquals(5, first.size());
		Comment c = first.get(0);
		assertEquals("9001", field(c, "id"));
		assertEquals("1001", field(c, "authorId"));
		assertEquals("Tester", c.getAuthorname());
		assertEquals(server.getBaseUrl() + "/icons/1001.png", c.getAuthoricon());
		assertEquals("1305323600", c.getDatecreate());
		assertEquals("Lovely colours!", c.getContent());
		ArrayList<Comment> last = comments.getList(null, PHOTO, 3, 5);
		assertEquals(2, last.size());
		assertEquals("Thanks for sharing!", last.get(1).getContent());
	}

	@Test
	public void addedCommentIsListedLast() throws Exception {
		// The markup and ampersand show that the text is escaped on the way out and read back
		// unchanged.
		String id = comments.add("tester-token", PHOTO, "Me <b>too</b> & more");
		List<String> texts = texts();
		assertEquals(13, texts.size());
		assertEquals("Me <b>too</b> & more", texts.get(12));
		// Page 13 at one comment per page is the thirteenth comment, so its id must be the one add
		// returned.
		assertEquals(id, field(comments.getList(null, PHOTO, 13, 1).get(0), "id"));
	}

	@Test
	public void editChangesTheText() throws Exception {
		comments.edit("tester-token", "9001", "Edited");
		assertEquals("Edited", texts().get(0));
	}

	@Test
	public void deleteRemovesTheComment() throws Exception {
		comments.delete("tester-token", "9001");
		List<String> texts = texts();
		assertEquals(11, texts.size());
		// With comment 9001 deleted, the list is one shorter and the next oldest comment comes
		// first.
		assertEquals("Where was this taken?", texts.get(0));
	}

	@Test
	public void failedConnectionIsAnError() throws Exception {
		assertEachFailsToConnect(() -> comments.getList(null, PHOTO, 1, 5),
				() -> comments.add("tester-token", PHOTO, "Hi"), () -> comments.edit("tester-token", "9001", "Hi"),
				() -> comments.delete("tester-token", "9001"));
	}
}
