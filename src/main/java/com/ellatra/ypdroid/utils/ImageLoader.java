/*
 * Loads remote images into ImageViews, using a memory cache per instance and a pool of three
 * background threads shared by the whole process. displayImage records which URL each view wants
 * and serves a cache hit at once. Otherwise it queues a task that downloads the image, caches it
 * and posts the bitmap back through the activity's runOnUiThread. The wanted map is checked before
 * the download and again before the bitmap is set, so a view recycled in a list never shows a
 * stale image.
 */
package com.ellatra.ypdroid.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows images from URLs in ImageViews. A view shows the default image at once; the download runs
 * on a background thread and the bitmap is set on the activity's UI thread. Downloaded bitmaps
 * stay in a memory cache until clearCache.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";
	/**
	 * Timeouts are in milliseconds: 10 s to connect and 20 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;
	/**
	 * At most three downloads run at once across every loader; further tasks wait in the pool's
	 * queue.
	 */
	private static final int THREADS = 3;

	private int defaultImageResId;
	private Activity activity;
	/** url → bitmap. */
	private Map<String, Bitmap> cache = Collections
			.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * The url each view was last asked to show. It plays the part of a tag on the view: the view's
	 * own tag is left alone, because adapters keep their holders (or the ImageView itself) there.
	 * Weak keys, so recycled-away views are not kept alive.
	 */
	private Map<ImageView, String> wanted = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Shared by all loaders: adapters are rebuilt on every reload, and a pool per loader would
	 * leave its idle threads behind. Daemon threads, so a pending download never keeps the
	 * process alive.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(THREADS,
			new ThreadFactory() {
				public Thread newThread(Runnable r) {
					// Every pool thread gets the same name, so they show up together in thread
					// dumps.
					Thread t = new Thread(r, TAG);
					t.setDaemon(true);
					return t;
				}
			});

	/**
	 * @param context not needed beyond the activity; kept for the callers' form
	 * @param defaultImageResId drawable shown before and instead of a downloaded image
	 * @param activity whose UI thread sets the downloaded bitmaps
	 */
	public ImageLoader(Context context, int defaultImageResId, Activity activity) {
		this.defaultImageResId = defaultImageResId;
		this.activity = activity;
	}

	/**
	 * Shows the image at url in imageView. A cached image is set at once; otherwise the default
	 * image is shown and the download started. A null url shows the default image only. Must be
	 * called on the UI thread.
	 */
	public void displayImage(final String url, final ImageView imageView) {
		// A null url clears the view's wanted entry, so any queued or running task for that view
		// finds a mismatch and leaves the view alone.
		if (url == null) {
			wanted.remove(imageView);
			imageView.setImageResource(defaultImageResId);
			return;
		}
		// The url is recorded before the cache check, so a cache hit also overrides an older
		// pending download for this view.
		wanted.put(imageView, url);
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// The default image covers whatever a recycled view showed before.
		imageView.setImageResource(defaultImageResId);
		executor.execute(new Runnable() {
			public void run() {
				// The view may have been given another url while this waited in the queue.
				if (!url.equals(wanted.get(imageView))) {
					return;
				}
				// The check above and this download are not atomic. If the view is given another
				// url during the download, the bitmap is still cached, and only the check on the
				// UI thread keeps it off the view.
				final Bitmap downloaded = download(url);
				if (downloaded == null) {
					return;
				}
				// The bitmap is cached before it is posted, so a later request for the same url is
				// a hit even if this view has moved on. Two views that ask for one uncached url
				// both download it, and the later put replaces the earlier one.
				cache.put(url, downloaded);
				// ImageViews may only be touched on the UI thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// A recycled view that now wants another url keeps what it shows.
						if (url.equals(wanted.get(imageView))) {
							imageView.setImageBitmap(downloaded);
						}
					}
				});
			}
		});
	}

	/**
	 * Empties the memory cache. Bitmaps already on screen stay there.
	 */
	public void clearCache() {
		cache.clear();
	}

	/**
	 * The decoded image at url, or null when it cannot be fetched or decoded.
	 */
	private Bitmap download(String url) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			// new URL throws MalformedURLException, an IOException, for a badly formed url.
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// Redirects are followed; a final status other than 200 still counts as a failure
			// below.
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Utility.log(TAG, "HTTP " + conn.getResponseCode() + " for " + url);
				return null;
			}
			in = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, and displayImage treats that
			// like a failed download.
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			Utility.log(TAG, "failed " + url + ": " + e);
			return null;
		} catch (RuntimeException e) {
			// A malformed or non-http url from the server (ClassCastException, for instance).
			Utility.log(TAG, "failed " + url + ": " + e);
			return null;
		} finally {
			// Closing the stream and then disconnecting runs on every path, including the early
			// return for a non-200 status.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

}
