/*
 * Reads manifest meta-data of the running Unity activity, sends HTTP GET and POST requests on new
 * background threads, and converts between flat JSON objects and string maps. Both request methods
 * build a parameter string from the map, open an HttpURLConnection and route the outcome through
 * onSuccessResponse or onError. Those helpers call the listener on the worker thread, not the
 * caller's thread.
 */
package com.ixdaro;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKUtil {

	/**
	 * Looks up this package's ApplicationInfo with GET_META_DATA and returns the string stored
	 * under name. If the package lookup fails, the result stays the empty string.
	 * UnityPlayer.currentActivity must already be set.
	 */
	public static String getMetaData(String name) {
		String value = "";
		try {
			ApplicationInfo appInfo = UnityPlayer.currentActivity
					.getPackageManager().getApplicationInfo(
							UnityPlayer.currentActivity.getPackageName(),
							PackageManager.GET_META_DATA);
			value = appInfo.metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return value;
	}

	/**
	 * Returns at once. The query is appended to url and the GET runs on a new thread, and the
	 * listener later gets the body decoded with encode or an error text.
	 */
	public static void getRequest(final String url,
			final Map<String, String> params, final String encode,
			final OnResponseListner listner) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				StringBuffer stringBuffer = new StringBuffer(url);
				// With no params the URL goes out as it is, without the '?'.
				if (params != null && !params.isEmpty()) {
					stringBuffer.append("?");
					for (Map.Entry<String, String> entry : params.entrySet()) {
						stringBuffer.append(entry.getKey()).append("=")
								.append(Uri.encode(entry.getValue())).append("&");
					}

					// Drops the trailing '&', e.g. {a=1,b=2} gives url?a=1&b=2. Values are URL-encoded
					// as UTF-8; keys are appended as they are.
					stringBuffer.deleteCharAt(stringBuffer.length() - 1);
				}

				// Without a listener no connection is opened, because there is nowhere to deliver
				// a result.
				if (listner != null) {
					try {
						URL url1 = new URL(stringBuffer.toString());
						if (url1 != null) {
							urlConnection = (HttpURLConnection) url1
									.openConnection();

							urlConnection.setConnectTimeout(3000);
							urlConnection.setDoInput(true);
							urlConnection.setUseCaches(false);
							urlConnection.setRequestMethod("GET");
							urlConnection.setRequestProperty("Connection",
									"Keep-Alive");
							urlConnection.setRequestProperty("Charset", encode);

							// getResponseCode sends the request and waits for the status line.
							// Only 200 counts as success, so any other status, including other 2xx
							// codes, goes to onError with the reason phrase.
							int code = urlConnection.getResponseCode();
							if (code == HttpURLConnection.HTTP_OK) {
								onSuccessResponse(encode, listner,
										urlConnection);
							} else {
								onError(listner,
										urlConnection.getResponseMessage());
							}
						}
					} catch (Exception e) {
						// A bad URL, a connect timeout or an I/O error while reading the body is
						// reported as the exception's toString. The finally block still
						// disconnects.
						e.printStackTrace();
						onError(listner, e.toString());
					} finally {
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Same flow as getRequest, except the encoded params become the request body rather than a
	 * query string.
	 */
	public static void postRequest(final String url,
			final Map<String, String> params, final String encode,
			final OnResponseListner listner) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection urlConnection = null;

				StringBuffer stringBuffer = new StringBuffer();

				if (params != null && !params.isEmpty()) {
					for (Map.Entry<String, String> entry : params.entrySet()) {
						stringBuffer.append(entry.getKey()).append("=")
								.append(Uri.encode(entry.getValue())).append("&");
					}
					// Drops the trailing '&'. With no params the body is empty but is still
					// written.
					stringBuffer.deleteCharAt(stringBuffer.length() - 1);
				}

				if (listner != null) {
					try {
						URL url1 = new URL(url);
						if (url1 != null) {
							urlConnection = (HttpURLConnection) url1
									.openConnection();

							urlConnection.setConnectTimeout(3000);
							urlConnection
									.setDoOutput(true);
							urlConnection.setDoInput(true);
							urlConnection.setUseCaches(false);
							urlConnection.setRequestMethod("POST");
							urlConnection.setRequestProperty("Connection",
									"Keep-Alive");
							urlConnection.setRequestProperty("Charset", encode);

							// getBytes uses the platform default charset, not encode. encode only
							// sets the Charset header and decodes the reply.
							byte[] data = stringBuffer.toString().getBytes();

							OutputStream outputStream = urlConnection
									.getOutputStream();

							// post the data
							outputStream.write(data);
							outputStream.flush();
							outputStream.close();
							int code = urlConnection.getResponseCode();
							if (code == HttpURLConnection.HTTP_OK) {
								onSuccessResponse(encode, listner,
										urlConnection);
							} else {
								onError(listner,
										urlConnection.getResponseMessage());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						onError(listner, e.toString());
					} finally {
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					}
				}
			}
		}).start();
	}

	private static void onError(final OnResponseListner listner,
			final String error) {
		listner.onError(error);
	}

	/**
	 * Reads the whole body into memory in 1024-byte chunks and passes it to the listener as one
	 * string. An unknown encode name throws here, and the caller's catch turns that into onError.
	 */
	private static void onSuccessResponse(String encode,
			final OnResponseListner listner, HttpURLConnection urlConnection)
			throws IOException {
		InputStream inputStream = urlConnection.getInputStream();

		ByteArrayOutputStream responseArrayOutputStream = new ByteArrayOutputStream();
		byte[] responseBuffer = new byte[1024];
		int len = -1;

		if (inputStream != null) {
			while ((len = inputStream.read(responseBuffer)) != -1) {
				responseArrayOutputStream.write(responseBuffer, 0, len);
			}
			inputStream.close();
			listner.onSucess(new String(
					responseArrayOutputStream.toByteArray(), encode));
		}
	}

	/**
	 * Copies each top-level key with optString, so numbers and nested objects become their text
	 * form, e.g. {"a":1} gives a="1". Invalid JSON yields an empty map instead of an exception.
	 */
	public static HashMap<String, String> strToMap(String JsonStr) {
		HashMap<String, String> map = new HashMap<String, String>();
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(JsonStr);
		} catch (JSONException e) {
			return map;
		}
		Iterator<?> iterator = jsonObject.keys();
		while (iterator.hasNext()) {
			String key = String.valueOf(iterator.next());
			map.put(key, jsonObject.optString(key));
		}
		return map;
	}

	public static String mapToStr(HashMap<String, String> maps) {
		JSONObject jsonObject = new JSONObject(maps);
		return jsonObject.toString();
	}

	public interface OnResponseListner {
		void onSucess(String responseStr);

		void onError(String error);
	}
}
