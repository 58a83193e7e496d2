/*
 * Fetches JSON for one or more paths on a background task. Each path is joined to a prefix, which
 * is either the server from Environment or a given one, and sent as a GET or as a form POST. The
 * parsed list goes to a DataConsumer on the UI thread, or the consumer is told of failure. NONE
 * parses every response afresh. TEMPORARY keeps parsed objects in a shared in-memory map, with
 * timestamps that a cleaner thread uses to expire them. PERMANENT also saves the raw text in
 * DataStore and reads it back before going online. A single failing path aborts the whole run.
 */
package com.caltaVio.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.caltaVio.R;
import com.caltaVio.data.env.Environment;
import com.caltaVio.util.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DataProvider extends AsyncTask<String, Void, List<JSONObject>> {

	/**
	 * A process-wide key/value store with no link to the requests. ConcurrentHashMap rejects null
	 * keys and values with an exception.
	 */
	private static final Map<String, String> messages = new ConcurrentHashMap<String, String>();

	public static void sendMessage(String key, String body) {
		messages.put(key, body);
	}

	public static String getMessage(String key) {
		return messages.get(key);
	}

	public static void clearMessages() {
		messages.clear();
	}

	/**
	 * Keyed by the path given to execute, not the full URL, so the same path under different
	 * prefixes shares one entry.
	 */
	private static final Map<String, JSONObject> cache = new ConcurrentHashMap<String, JSONObject>();
	/**
	 * Only TEMPORARY requests stamp a path, so only those entries expire. PERMANENT entries stay
	 * for the life of the process.
	 */
	private static final Map<String, Long> temporaryCacheTimestamps = new ConcurrentHashMap<String, Long>();

	/**
	 * Each call starts another endless thread. An entry is removed when its age exceeds period at
	 * a sweep. With period 60000, a path stamped at 10 s survives the sweep at 60 s (age 50 s) and
	 * is removed at 120 s (age 110 s).
	 */
	public static final void startCacheCleaner(final long period) {
		Thread cleaner = new Thread() {

			@Override
			public void run() {
				while (true) {
					try {
						// An interrupt is only printed, and the loop keeps running.
						Thread.sleep(period);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					long currentTime = System.currentTimeMillis();
					List<String> expired = new LinkedList<String>();
					for (Map.Entry<String, Long> entry : temporaryCacheTimestamps
							.entrySet()) {
						if (currentTime - entry.getValue() > period)
							expired.add(entry.getKey());
					}
					for (String ex : expired) {
						cache.remove(ex);
						temporaryCacheTimestamps.remove(ex);
					}
				}
			}
		};
		cleaner.start();
	}

	public enum CacheType {
		NONE, PERMANENT, TEMPORARY
	}

	private CacheType cacheType;
	private ProgressDialog progressDialog;
	private Context context;
	private String urlPrefix;
	private final DataConsumer consumer;

	private DefaultHttpClient httpClient;
	private String postBody;

	public DataProvider(Context context, CacheType cacheType,
			DataConsumer consumer) {
		this(context, cacheType, true, consumer);

	}

	public DataProvider(Context context, CacheType cacheType,
			String staticData, DataConsumer consumer) {
		this(context, cacheType, false, consumer);
		urlPrefix = staticData;
	}

	public DataProvider(Context context, CacheType cacheType,
			boolean showProcessDialog, DataConsumer consumer) {
		this.context = context;
		this.consumer = consumer;
		this.cacheType = cacheType;
		urlPrefix = Environment.getServerDomain() + Environment.getServerName();

		// PERMANENT requests never get a progress dialog, even when one is requested.
		if (showProcessDialog && cacheType != CacheType.PERMANENT) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getResources().getString(
					R.string.retrieve_data));
			progressDialog.setIndeterminate(true);
		}
	}

	/**
	 * Sends each request as a POST with this form-encoded body, so that values such as a password
	 * stay out of the URL.
	 */
	public DataProvider post(String body) {
		postBody = body;
		return this;
	}

	@Override
	protected void onPreExecute() {
		if (progressDialog != null)
			progressDialog.show();
	}

	private String downloadRequest(String url) {
		if (httpClient == null)
			httpClient = new DefaultHttpClient();

		try {
			HttpRequestBase request = postBody == null ? new HttpGet(url) : new HttpPost(url);
			request.setHeader("Accept", "application/json");
			if (postBody == null) {
				request.setHeader("Content-Type", "application/json");
				request.addHeader("Content-Encoding", "gzip");
			} else {
				StringEntity form = new StringEntity(postBody, "UTF-8");
				form.setContentType("application/x-www-form-urlencoded");
				((HttpPost) request).setEntity(form);
			}

			HttpResponse response = httpClient.execute(request);
			// An error answer is a failure, and is neither parsed nor stored.
			if (response.getStatusLine().getStatusCode() >= 400)
				return null;

			// Lines are joined without separators, so line breaks in the body are dropped.
			InputStream inputStream = response.getEntity().getContent();
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(inputStream));
			StringBuffer stringBuffer = new StringBuffer();
			String bufferedStrChunk = null;
			while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
				stringBuffer.append(bufferedStrChunk);
			}

			return stringBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception, like an error status, yields null, which the caller treats as failure.
		return null;
	}

	@Override
	protected List<JSONObject> doInBackground(String... urls) {
		List<JSONObject> res = new LinkedList<JSONObject>();
		for (String url : urls) {
			String data = null;
			// An in-memory hit skips both DataStore and the network, and leaves data null.
			JSONObject responseObject = cache.get(url);
			if (responseObject == null) {
				if (cacheType == CacheType.PERMANENT)
					data = DataStore.getInstnace(context).getData(url);

				if (data == null) {
					Logger.debug("Data loaded from server");
					data = downloadRequest(urlPrefix + url);
					if (data == null) {
						// One failed path discards the results already gathered, and the consumer
						// gets fail.
						return null;
					}
					if (cacheType == CacheType.PERMANENT)
						DataStore.getInstnace(context).saveData(url, data);
				}
			}
			// TEMPORARY falls through into PERMANENT after refreshing the timestamp, so every
			// request for a path keeps its entry alive.
			switch (cacheType) {
			case TEMPORARY:
				temporaryCacheTimestamps.put(url, System.currentTimeMillis());
			case PERMANENT:
				responseObject = cache.get(url);
				if (responseObject == null) {
					try {
						// A body shorter than 5 characters becomes an empty object; for example,
						// "" or "[]" gives {}.
						cache.put(
								url,
								responseObject = new JSONObject(data.length() < 5 ? "{}"
										: data));
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
				}
				break;
			case NONE:
				try {
					// An in-memory hit (cached by a TEMPORARY request of the same URL) left data null.
					if (responseObject == null)
						responseObject = new JSONObject(data);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			res.add(responseObject);
		}
		return res;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(List<JSONObject> result) {

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Every failure reaches the consumer with the same reason text.
		if (result == null)
			consumer.fail("Null");
		else
			consumer.setData(result);
	}
}
