/*
 * Serves location search suggestions through the content provider query interface. Each query
 * takes the last path segment of the URI as the search term, calls the location server's
 * autocomplete endpoint over HTTP, and turns the returned JSON array into cursor rows shaped for
 * the Android search framework's suggestion columns. The server URL and language are read on the
 * first query and kept in fields for later calls. Failures and empty results become one
 * informational row, except for authorities containing ".tv", which get an empty cursor.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.Log2;
import rs.lib.json.JsonUtil;
import rs.lib.AndroidHost;
import rs.lib.net.InternetAccess;
import rs.lib.locale.RsLocale;
import rs.lib.util.Strings;

import yo.app.R;
import yo.lib.model.server.YoServer;

/**
 * Location auto-complete suggestions provider for location search.
 */
public class LocationSuggestionProvider extends ContentProvider {

	/**
	 * Stays null until the first query fills it, because onCreate does no setup.
	 */
	private String myServerUrl;
	private String myLanguage;

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Log2.log("LocationSuggestionProvider.query()");
		// Both fields are filled together, and only while the URL is unset, so a null server URL
		// is read again on every query.
		if (myServerUrl == null) {
			myServerUrl = YoServer.geti().locationServerUrl;
			myLanguage = RsLocale.getLanguageCode(RsLocale.getLanguage());
		}
		String[] match = {
				BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA,
				SearchManager.SUGGEST_COLUMN_ICON_1,
				SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
				SearchManager.SUGGEST_COLUMN_CONTENT_TYPE
		};
		MatrixCursor matrixCursor = new MatrixCursor(match);
		String query;
		query = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
		// The search framework sends this segment when no term was typed, so it is treated as an
		// empty term.
		if ("search_suggest_query".equals(query)) query = "";
		boolean isTv = uri.getAuthority().indexOf(".tv") != -1;
		String urlString = null;
		String q;
		try {
			q = URLEncoder.encode(query, "utf-8");
		}
		catch (UnsupportedEncodingException e1) {
			Log2.error(e1);
			return null;
		}
		String serverUrl = myServerUrl;
		if (serverUrl == null) {
			Log2.warn("serverUrl is null");
			return null;
		}
		// short terms are only searched when the server may accept a single character
		int minLength = Strings.isShortTermAllowed(query) ? 1 : -1;
		// When short terms are not allowed, terms of up to two characters return an empty cursor
		// with no network call. For example, "ab" stops here and "abc" goes on to the request.
		if (minLength == -1 && query.length() <= 2) return matrixCursor;
		urlString = myServerUrl + "/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=" + q;
		// set maximum suggestion count
		String extra = "";
		int maxCount = 20;
		extra += "&max_response_count=" + maxCount;
		// set minimum length
		if (minLength != -1) {
			extra += "&min_term_length=" + minLength;
		}
		if (myLanguage != null) {
			extra += "&lang=" + myLanguage;
		}
		urlString += extra;

		// These locals are declared outside the try block so that the finally block can close the
		// streams and the code after it can read error, isConnected and array.
		BufferedInputStream inputStream = null;
		ByteArrayOutputStream bos = null;
		boolean isConnected = false;
		Exception error = null;
		JSONArray array = null;
		try {
			boolean isLocked = InternetAccess.isLocked();
			// When access is locked, isConnected stays false, so the error row later reads
			// "Network not available".
			if (isLocked) error = new RsError("internetAccessLocked", "No connection");
			else {
				isConnected = AndroidHost.getInstance().isConnected();
				if (!isConnected) error = new RsError("noConnection", "No connection");
				else {
					Log2.log("LocationSuggestionProvider.query(): urlString=" + urlString);

					// Build HTTP client
					OkHttpClient.Builder builder = new OkHttpClient.Builder();
					// execute() below is synchronous, so these timeouts bound how long the calling
					// thread can block.
					builder.connectTimeout(2, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS);

					OkHttpClient client = builder.build();

					// Request
					Request.Builder requestBuilder = new Request.Builder();
					requestBuilder = requestBuilder.url(urlString);

					Response response = client.newCall(requestBuilder.build()).execute();

					if (response == null) {
						Log2.log("LocationSuggestionProvider.query(): response null!");
						error = new Exception("response null!");
					} else {
						Log2.log(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", response.code(), response.isSuccessful()));
						if (!response.isSuccessful()) {
							error = new RsError("httpError", "Http error " + response.code());
							// Only this path closes the response directly; the success path closes
							// its stream through inputStream in the finally block.
							response.close();
						}
						else {
							InputStream in = response.body().byteStream();
							inputStream = new BufferedInputStream(in);
							bos = null;
							bos = new ByteArrayOutputStream();
							// Reads the whole body into memory before parsing.
							copy(inputStream, bos);
							byte[] responseBytes = bos.toByteArray();
							Log2.log(String.format("LocationSuggestionProvider.query(): response bytes read %d", responseBytes.length));
							try {
								String string = null;
								string = new String(responseBytes, "UTF-8");
								array = null;
								array = new JSONArray(string);
							}
							catch (Exception e) {
								// A decoding or JSON failure is stored like a network error, so it
								// also produces the error row.
								error = e;
							}
						}
					}
				}
			}

		}
		catch (IOException e) {
			error = e;
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error != null) {
			if (isTv) return matrixCursor;
			// isConnected is true only after the connectivity check passed, so later HTTP, IO and
			// parse failures show "Network error". The intent data "error" marks the row as not a
			// real location.
			String text = !isConnected ? RsLocale.translate("Network not available") : RsLocale.translate("Network error");
			matrixCursor.addRow(new Object[]{"0", text, "", "error", R.drawable.ic_action_about, R.drawable.ic_yowindow_card, "application/mime"});
			return matrixCursor;
		}
		// array is non-null here, because every path that leaves error null has parsed the
		// response.
		if (array.length() == 0) {
			if (isTv) return matrixCursor;
			String s = RsLocale.format("Nothing was found for \"{0}\"", query);
			matrixCursor.addRow(new Object[]{"0", s, "", "error", R.drawable.ic_action_about, R.drawable.ic_yowindow_card, "application/mime"});
			return matrixCursor;
		}
		int length = array.length();
		// Declared outside the loop, so a value without ", " keeps the previous row's country. For
		// example, "Paris, France" sets "France" for that row and for a following row whose value
		// has no comma.
		String country = "";
		for (int i = 0; i < length; i++) {
			try {
				JSONObject towns = (JSONObject) array.get(i);
				String id = towns.getString("geoname_id");
				String name = towns.getString("name");
				// In debug builds the geoname id is appended in quotes to make rows easy to tell
				// apart.
				if (Log2.isDebug) name += " \"" + id + "\"";
				String value = towns.getString("value");
				int commaIndex = value.indexOf(", ");
				if (commaIndex != -1) country = value.substring(commaIndex + 2);
				Object[] values = {
						id,
						name,
						country,
						JsonUtil.toJsonString(towns),
						R.drawable.ic_empty,
						R.drawable.ic_yowindow_card,
						"application/mime"
				};
				matrixCursor.addRow(values);
			}
			catch (JSONException exc) {
				Log2.error(exc);
				// A malformed entry ends the loop, and the rows added before it are still
				// returned.
				return matrixCursor;
			}
		}
		return matrixCursor;

	}


	/**
	 * Copies in 4 KB chunks until end of stream and closes neither stream; query closes them.
	 */
	private void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024 * 4];
		int n = 0;
		while ((n = input.read(buffer)) != -1) {
			output.write(buffer, 0, n);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * The provider is read-only: insert returns null, and delete and update report zero rows.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
