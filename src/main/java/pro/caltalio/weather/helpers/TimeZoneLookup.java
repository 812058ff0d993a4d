/*
 * Looks up the time zone of a latitude and longitude through the Google Maps Time Zone web
 * service, fetching its XML reply once in the constructor. The fetch runs on a separate thread,
 * but the constructor waits for it to finish. getTimeZoneId then reads time_zone_id from the
 * stored document and otherwise returns the device default zone's ID.
 */
package pro.caltalio.weather.helpers;

import java.io.IOException;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pro.caltalio.weather.model.HttpClient;

public class TimeZoneLookup {
	private static int SECONDS_PER_HOUR = 3600;
	private static int MILLIS_PER_SECOND = 1000;
	private static int MILLIS_PER_HOUR = 3600000;
	private Document document = null;

	private float rawOffset = 0, dstOffset = 0;
	private String timeZoneId = TimeZone.getDefault().getID();
	private double latitude;
	private double longitude;
	private TimeZone timeZone;

	public TimeZoneLookup(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		timeZone = TimeZone.getDefault();
		// The request needs seconds, rounded to the nearest: 12,345 ms becomes 12.
		long now = Math.round(System.currentTimeMillis() / (double) MILLIS_PER_SECOND);
		final String url = "https://maps.googleapis.com/maps/api/timezone/xml?sensor=false&timestamp="
				+ String.valueOf(now)
				+ "&location="
				+ this.latitude
				+ ","
				+ this.longitude;
		// document stays null when the request fails or throws.
		document = fetchXml(url);
	}

	/**
	 * Returns the text of the first child node of the first element named tag, or null when that
	 * element or its child is absent.
	 */
	public static String getElementText(Element e, String tag) {
		return (e.getElementsByTagName(tag).item(0) != null) ? ((e
				.getElementsByTagName(tag).item(0).getChildNodes().item(0) != null) ? e
				.getElementsByTagName(tag).item(0).getChildNodes().item(0)
				.getNodeValue() : null)
				: null;
	}

	private Document fetchXml(final String url) {
		ExecutorService service = Executors.newSingleThreadExecutor();
		Future future = service.submit(new Callable() {

			public Document loadDocument() throws IOException {
				return new HttpClient().fetchDocument(url);
			}

			@Override
			public Object call() throws IOException {
				return loadDocument();
			}

		});
		// shutdown only stops new tasks; the submitted request still runs, and future.get waits
		// for it.
		service.shutdown();

		try {
			// Blocks the caller until the request ends; any exception, including an interrupt or
			// I/O failure, yields null.
			return (Document) future.get();
		} catch (Exception e) {
		}
		return null;
	}

	public String getTimeZoneId() {
		if (document == null) {
			return timeZoneId;
		}
		try {
			Element root = document.getDocumentElement();
			// A missing time_zone_id element keeps the default.
			String id = getElementText(root, "time_zone_id");
			if (id != null) {
				// A found ID replaces the default, so later calls return it as well.
				timeZoneId = id;
			}
		} catch (Exception e) {
		}
		return timeZoneId;
	}

}
