/*
 * Performs blocking HTTP GETs and returns the body as a UTF-8 string, a parsed XML DOM or a JSON
 * object. Every public method goes through fetch, which opens one connection per call with
 * 15-second connect and read timeouts. Any status other than 200 becomes an IOException, and the
 * connection is always disconnected. Parse failures in the DOM and JSON variants are rewrapped as
 * IOException, so callers catch one type; only getString swallows errors.
 */
package pro.caltalio.weather.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Plain GET requests for the weather and location services. Requests go through the JVM's proxy
 * settings like any HttpURLConnection.
 */
public class HttpClient {
	private static final int TIMEOUT_MS = 15000;

	public String get(String url) throws IOException {
		// Decodes as UTF-8 whatever charset the response declares.
		return new String(fetch(url), "UTF-8");
	}

	/**
	 * Returns an empty string when the request fails.
	 */
	public String getString(String url) {
		try {
			return get(url);
		} catch (IOException e) {
			return "";
		}
	}

	public Document getDocument(String url) throws IOException {
		return fetchDocument(url);
	}

	public Document fetchDocument(String url) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(fetch(url)));
		} catch (IOException e) {
			// Rethrown as it is, so network errors are not wrapped twice; parser configuration and
			// SAX errors fall to the next clause.
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public JSONObject getJson(String url) throws IOException {
		try {
			return new JSONObject(get(url));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private byte[] fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}
