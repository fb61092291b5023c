/*
 * Runs a Flickr photo search on a background thread and collects thumbnail URLs for the UI.
 * search() stops any running task through reset(), clears the shared URL list and starts a
 * SearchTask. The task builds the request URL, fetches and checks the JSON, then turns each photo
 * into URLs, reporting each one to the listener, and finally reports progress and completion.
 * reset() raises stopRequested, which the photo loop checks, and waits for the thread to end;
 * getPageUrl and getResultCount read the synchronized list from the UI thread.
 */
package com.melmetro.android.game.yopuzzle;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlickrPhotoSource extends SearchProvider {
	private List<String> photoUrls;
	private String query = null;
	private Thread searchThread;
	/**
	 * Volatile so the search thread sees a stop set by reset() on another thread.
	 */
	private volatile boolean stopRequested;
	private boolean loading;

	public FlickrPhotoSource() {
		listener = null;
		query = null;
		retryCount = 0;
		searchOffset = 50;
		searchThread = null;
		resultCount = 4;
		maxResults = 1;
		pageIndex = 0;
		loading = false;
		// filled on the search thread and read on the UI thread
		photoUrls = Collections.synchronizedList(new ArrayList<String>());
	}

	@Override
	public void search(String criteria) {
		// Waits for the previous task to finish before the list is cleared, so two tasks do not
		// fill photoUrls at once.
		if (searchThread != null)
			reset();

		query = criteria;
		// maxResults is the page number the task requests, so a new search starts again at page 1.
		maxResults = 1;
		pageIndex = 0;
		photoUrls.clear();

		searchThread = new Thread(new SearchTask());
		searchThread.start();
	}

	@Override
	public void reset() {
		stopRequested = true;

		// wait for thread to stop
		while ((searchThread != null) && (searchThread.isAlive())) {
			stopRequested = true;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Cleared so the next search's loop is not stopped at once.
		stopRequested = false;
	}

	// build Flickr URL from parameters
	private String buildSearchUrl(String tags, int page, int quantity) {
		String url = "https://api.flickr.com/services/rest/?method=flickr.photos.search"
				+ "&api_key=YOUR_FLICKR_API_KEY"
				+ "&safe_search=1"
				+ "&content_type=7"
				+ "&media=photos"
				+ "&format=json&nojsoncallback=1"
				+ "&privacy_filter=1"
				+ "&sort=interestingness-desc"
				+ "&text=" + Uri.encode(tags)
				+ "&per_page=" + quantity
				+ "&page=" + page;
		return PageKeys.resolve(url);
	}

	// get JSON object from URL request
	private JSONObject fetchJson(String url) {
		JSONObject json = null;

		// get the document
		HttpURLConnection conn = null;
		try {
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(15 * 1000);
			conn.connect();
			StringBuilder sb = new StringBuilder();
			try (BufferedReader is = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
				String in;
				while((in = is.readLine()) != null) {
					sb.append(in);
				}
			}

			String data = sb.toString();
			json = new JSONObject(data);

			// Flickr marks failed calls with a stat other than "ok"; these return null so the task
			// reports zero photos.
			String status = json.getString("stat");
			if ((status != null) && (!status.equals("ok")))
				json = null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Clean up any connections allocated.
			if (conn != null)
				conn.disconnect();
		}

		return json;
	} // fetchJson

	// parse Flickr API JSON object into PhotoInfo structure
	private PhotoInfo parsePhoto(JSONObject json) {
		if (json == null)
			return null;

		PhotoInfo pi = new PhotoInfo();
		try {
			pi.id = json.getString("id");
			pi.secret = json.getString("secret");
			pi.server = json.getString("server");
			pi.farm = json.getInt("farm");
		}
		catch (Exception e) {
			e.printStackTrace();
			// A photo missing any of the four fields is dropped instead of producing a partial
			// URL.
			pi = null;
		}

		return pi;
	} // parsePhoto

	// add images from JSON object (for multiple images)
	private int parsePhotos(JSONObject json) {
		if (json == null)
			return 0;

		int count = 0;
		try {
			JSONObject contents = json.getJSONObject("photos");
			JSONArray photoArray = contents.getJSONArray("photo");
			// retryCount ends up holding the number of photos in this response, and pageIndex
			// holds the total page count that SearchTask passes to onProgress.
			retryCount = photoArray.length();
			pageIndex = contents.getInt("pages");

			int size = photoArray.length();
			for (int i=0 ; i < size ; i++) {
				JSONObject info = photoArray.getJSONObject(i);
				PhotoInfo pi = parsePhoto(info);
				if (pi != null) {
					String thumbnailUrl = pi.getThumbnailUrl();
					String mediumUrl = pi.getMediumUrl();
					photoUrls.add(thumbnailUrl);
					count++;
					if (listener != null) {
						// The running list size is passed along, so the third photo added reports
						// 3.
						listener.onImageFound(mediumUrl, thumbnailUrl, photoUrls.size());
					}
					// Checked after the add, so a stop keeps the photos already found.
					if (stopRequested) {
						break;
					}
				} // if
			} // for
		} // try
		catch (Exception e) {
			e.printStackTrace();
		}

		return count;
	} // parsePhotos()

	@Override
	public boolean loadPage(int index) {
		// No paging: every index returns false.
		return false;
	} // loadPage

	@Override
	public boolean isBusy() {
		return loading;
	} // isBusy

	// get image url from this page within collection
	@Override
	public String getPageUrl(int index) {
		if (index < photoUrls.size())
			return photoUrls.get(index);
		return null;
	}

	@Override
	public int getResultCount() {
		return photoUrls.size();
	}

	private class PhotoInfo {
		public String id = null;
		public String secret = null;
		public String server = null;
		public int farm = 0;

		private String buildUrl(int farm, String server, String id, String secret, String szChar) {
			String photoUrl = "https://farm" + farm + ".staticflickr.com/"
				+ server + "/" + id + "_" + secret + "_" + szChar + ".jpg";
			return PageKeys.resolve(photoUrl);
		}

		public String getThumbnailUrl() {
			return buildUrl(farm, server, id, secret, "c");
		}

		public String getMediumUrl() {
			return buildUrl(farm, server, id, secret, "m");
		}
	} // PhotoInfo

	private final class SearchTask implements Runnable {
    	@Override
    	public void run() {
    		retryCount = 0;
    		// Set here rather than in search(), so isBusy can still be false just after search()
    		// returns.
    		loading = true;

    		int page = maxResults;
    		// Requests 30 photos from the chosen page.
    		String url = buildSearchUrl(query, page, 30);
    		JSONObject json = fetchJson(url);
    		int count = (json != null) ? parsePhotos(json) : 0;

    		// reported after parsePhotos, which reads the total page count
    		if (listener != null)
    			listener.onProgress(page, pageIndex);

    		if (listener != null)
    			listener.onSearchDone(count);

    		loading = false;
    	} // run
    } // SearchTask

} // FlickrPhotoSource
