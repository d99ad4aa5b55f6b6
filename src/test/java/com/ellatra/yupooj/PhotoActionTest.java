/*
 * Covers PhotoAction's reading and changing of photos against the stub server, plus one
 * FavoriteAction call. Several tests write through one method and read back through another:
 * setMeta then getInfo, setPerms then getPerms, delete then getInfo. Each pair shows the server
 * kept the change, starting from fresh state in every test. Fields without getters are read
 * through LibraryTestSupport.field.
 */
package com.ellatra.yupooj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.ellatra.yupooj.model.Perms;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.Size;

public class PhotoActionTest extends LibraryTestSupport {
	private final PhotoAction photos = new PhotoAction();

	/** ispublic, iscontact, isfriends, isfamily of one of getPerms' entries. */
	private static String perm(HashMap<String, Perms> perms, String name) throws Exception {
		Perms p = perms.get(name);
		// Joining the four flags gives a string such as 0110, in the same digit order setPerms
		// accepts, so one assertEquals checks all four.
		return "" + field(p, "ispublic") + field(p, "iscontact") + field(p, "isfriends") + field(p, "isfamily");
	}

	@Test
	public void getInfoReadsEveryField() throws Exception {
		Photo p = photos.getInfo("bob-token", "58-81451450");
		assertEquals("58-81451450", p.getPhotoid());
		assertEquals("West Lake in spring", p.getTitle());
		assertEquals("The lake at dusk, seen from the <b>Su causeway</b>.", p.getDescription());
		assertEquals("58", p.getOwner().getUserID());
		assertEquals("lily", p.getOwner().getUserName());
		assertEquals("Lily", p.getOwner().getNickName());
		assertEquals(0, field(p, "license"));
		assertEquals("png", field(p, "originalformat"));
		// Only the form of the secret is checked, hex digits, because its value is not fixed by
		// the test.
		assertTrue(((String) field(p, "secret")).matches("[0-9a-f]+"));
		assertEquals(1, p.getIsfavorite());
		// 1000 means public, and not limited to contacts, friends or family.
		assertEquals("1000", "" + p.getIsPublic() + field(p, "iscontacts") + field(p, "isfriends")
				+ field(p, "isfamily"));
		assertEquals(1, p.getCancomment());
		assertEquals(0, field(p, "canaddmeta"));
		assertEquals("1305320000", p.getPosted());
		// The stub counts comments live, so this photo's twelve comments appear here.
		assertEquals("12 48 0 2", p.getStat().getComments() + " " + p.getStat().getViews() + " "
				+ p.getStat().getNotes() + " " + p.getStat().getFavorites());
		// host, dir, bucket, key and filename make the image urls the server answers
		assertTrue(p.getSquareUrl().startsWith(server.getBaseUrl() + "/photos/lily/"));
		assertTrue(p.getSquareUrl().endsWith("/square/81451450.png"));
		// Downloading the original through the built URL and decoding it shows the URL reaches a
		// real image of the stored size.
		BufferedImage original = ImageIO.read(new URL(p.getOrginalUrl()));
		assertEquals("800x600", original.getWidth() + "x" + original.getHeight());
	}

	@Test
	public void setMetaIsSeenByGetInfo() throws Exception {
		photos.setMeta("tester-token", "1001-5001", "New title", "New text");
		Photo p = photos.getInfo("tester-token", "1001-5001");
		assertEquals("New title", p.getTitle());
		assertEquals("New text", p.getDescription());
		// An empty description must come back empty rather than keep the text from the previous
		// call.
		photos.setMeta("tester-token", "1001-5001", "Other", "");
		assertEquals("", photos.getInfo("tester-token", "1001-5001").getDescription());
	}

	@Test
	public void getContextOfTheNewestPhotoHasNoPrev() throws Exception {
		Photo[] context = photos.getContext("tester-token", "58-81451450");
		// The photo is first in its owner's stream, so the server sends an empty prev element and
		// the parsed photo has no id.
		assertNull(context[0].getPhotoid());
		assertEquals("58-81451449", context[1].getPhotoid());
		assertEquals("Mountain trail", context[1].getTitle());
		assertEquals("Lily", context[1].getOwner().getNickName());
		// The photo two places on must have 58-81451449 as its prev, so prev and next link the
		// same stream from both sides.
		assertEquals(context[1].getPhotoid(), photos.getContext("tester-token", "58-81451448")[0].getPhotoid());
	}

	@Test
	public void getContactsPhotosPages() throws Exception {
		List<Photo> first = photos.getContactsPhotos("tester-token", 1, 10, 0);
		int total = photos.getTotal();
		int pages = photos.getPages();
		assertEquals(10, first.size());
		assertEquals("58-81451450", first.get(0).getPhotoid());
		// pages is total / 10 rounded up, as the stub's Paging computes it.
		assertEquals((total + 9) / 10, pages);
		Set<String> ids = new HashSet<String>();
		for (int page = 1; page <= pages; page++) {
			for (Photo p : photos.getContactsPhotos("tester-token", page, 10, 0)) {
				ids.add(p.getPhotoid());
			}
		}
		// Gathering ids from all pages into a set checks that pages neither overlap nor skip a
		// photo; either would leave fewer than total.
		assertEquals(total, ids.size());
		// A page past the end comes back empty rather than as an error.
		assertEquals(0, photos.getContactsPhotos("tester-token", pages + 1, 10, 0).size());
	}

	@Test
	public void deletedPhotoIsGone() throws Exception {
		photos.delete("tester-token", "1001-5014");
		// A deleted photo gets code 1, the same answer as an id that never existed.
		assertFails("1", "Photo not found", () -> photos.getInfo("tester-token", "1001-5014"));
	}

	@Test
	public void setPermsIsSeenByGetPerms() throws Exception {
		HashMap<String, Perms> perms = photos.getPerms("tester-token", "1001-5008");
		assertEquals("0000", perm(perms, "view"));
		assertEquals("1000", perm(perms, "comment"));
		assertEquals("0000", perm(perms, "addmeta"));
		// Before setPerms the photo is not public, so an anonymous getInfo cannot see it.
		// Afterwards, view "1" makes it public and the same call succeeds.
		assertFails("1", "Photo not found", () -> photos.getInfo(null, "1001-5008"));
		// "1" becomes 1000 (public only), "0110" is taken digit by digit, and null leaves addmeta
		// and the rest unchanged.
		photos.setPerms("tester-token", "1001-5008", "1", "0110", null, null, null);
		perms = photos.getPerms("tester-token", "1001-5008");
		assertEquals("1000", perm(perms, "view"));
		assertEquals("0110", perm(perms, "comment"));
		assertEquals("0000", perm(perms, "addmeta"));
		assertEquals("1001-5008", photos.getInfo(null, "1001-5008").getPhotoid());
	}

	@Test
	public void getSizeGivesEachLabelsDimensions() throws Exception {
		// Sizes come back in label order from square to original, with dimensions derived from the
		// stored 800x600 image and a photo page URL per label.
		ArrayList<Size> sizes = photos.getSize("YOUR_TOKEN", "58-81451450");
		String page = server.getBaseUrl() + "/photo/58-81451450/";
		assertEquals(List.of("square 75x75 " + page + "square/", "small 240x180 " + page + "small/",
				"medium 500x375 " + page + "medium/", "medish 640x480 " + page + "medish/",
				"original 800x600 " + page + "original/"), sizes.stream().map(Size::toString).toList());
		assertFails("1", "Photo not found", () -> photos.getSize("YOUR_TOKEN", "58-1"));
		System.setProperty("yupoo.server", server.getBaseUrl() + "/nothing");
		// The same unknown path as in AuthActionTest must give 404 here too, through getSize's own
		// request.
		assertFails("404", "Not Found", () -> photos.getSize("YOUR_TOKEN", "58-81451450"));
	}

	@Test
	public void failedConnectionIsAnError() throws Exception {
		String id = "1001-5001";
		// Every PhotoAction method, plus FavoriteAction.add, must report code -1 when the server
		// is down.
		assertEachFailsToConnect(() -> photos.getInfo("t", id), () -> photos.setMeta("t", id, "T", ""),
				() -> photos.getContext("t", id), () -> photos.getContactsPhotos("t", 1, 10, 0),
				() -> photos.delete("t", id), () -> photos.getPerms("t", id),
				() -> photos.setPerms("t", id, "1", "1", null, null, null), () -> photos.getSize("t", id),
				() -> new FavoriteAction().add("t", id));
	}
}
