/*
 * Checks AlbumAction against the stub server that LibraryTestSupport starts for each test: listing
 * a user's albums, paging through one album's photos, and turning a refused connection into an
 * error. The totals and page counts come from getters on the same AlbumAction, so they describe
 * the most recent call made on it.
 */
package com.ellatra.yupooj;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.ellatra.yupooj.model.Album;
import com.ellatra.yupooj.model.Photo;

public class AlbumActionTest extends LibraryTestSupport {
	private final AlbumAction albums = new AlbumAction();

	/**
	 * Reduces photos to their ids in order, so a whole page can be compared with one List.of.
	 */
	private static List<String> ids(List<Photo> photos) {
		List<String> ids = new ArrayList<String>();
		for (Photo p : photos) {
			ids.add(p.getPhotoid());
		}
		return ids;
	}

	@Test
	public void getListGivesTheUsersAlbums() throws Exception {
		ArrayList<Album> list = albums.getList("tester-token", "1001");
		assertEquals(3, albums.getTotals());
		assertEquals("1101", list.get(0).getId());
		assertEquals("My First Album", list.get(0).getTitle());
		assertEquals("The first photos I uploaded.", field(list.get(0), "description"));
		assertEquals("Tester", list.get(0).getOwnerNick());
		// The photo count has no getter and is read by reflection; the stub counts only the photos
		// the viewer can see.
		assertEquals(3, field(list.get(0), "photosNum"));
		assertEquals("Empty", list.get(2).getTitle());
		assertEquals(0, field(list.get(2), "photosNum"));
	}

	@Test
	public void getPhotosPagesThroughTheAlbum() throws Exception {
		ArrayList<Photo> first = albums.getPhotos("tester-token", "5801", 1, 5);
		assertEquals(12, albums.getPhotosTotal());
		// The stub's Paging gives ceil(12 / 5) = 3 pages.
		assertEquals(3, albums.getPhotosPage());
		assertEquals(List.of("58-81451406", "58-81451407", "58-81451408", "58-81451409", "58-81451410"),
				ids(first));
		assertEquals("Sunset over the lake", first.get(0).getTitle());
		assertEquals("58", first.get(0).getOwner().getUserID());
		// Page 3 starts at index (3 - 1) * 5 = 10, so only the last two of the twelve photos
		// remain.
		assertEquals(List.of("58-81451416", "58-81451417"), ids(albums.getPhotos("tester-token", "5801", 3, 5)));
	}

	@Test
	public void failedConnectionIsAnError() throws Exception {
		assertEachFailsToConnect(() -> albums.getList("tester-token", "1001"),
				() -> albums.getPhotos("tester-token", "5801", 1, 5));
	}
}
