/*
 * Adds a photo to, or removes it from, the authenticated user's favorites. The two public methods
 * differ only in the method name they hand to post, which sends a signed POST through
 * RESTResponse.request and ignores the body.
 */
package com.ellatra.yupooj;

import java.util.HashMap;
import java.util.Map;

public class FavoriteAction {

	/**
	 * Add a photo to the user's favorites.
	 * 
	 * @param authToken
	 * @param photoId
	 * @throws YupooException
	 */
	public void add(String authToken, String photoId) throws YupooException {
		post("yupoo.favorites.add", authToken, photoId);
	}

	/**
	 * Remove a photo from the user's favorites.
	 * 
	 * @param authToken
	 * @param photoId
	 * @throws YupooException
	 */
	public void remove(String authToken, String photoId) throws YupooException {
		post("yupoo.favorites.remove", authToken, photoId);
	}

	private void post(String method, String authToken, String photoId)
			throws YupooException {

		// Make the parameters hash.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", method);
		requestMap.put("api_key", "YOUR_API_KEY");
		requestMap.put("auth_token", authToken);
		requestMap.put("photo_id", photoId);

		// Nothing is returned; a failure shows only as a YupooException.
		RESTResponse.request(requestMap, true);
	}
}
