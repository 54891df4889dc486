/*
 * Builds one POIPool from KML SAX events: a Placemark start tag creates a PointOfInterest, the end
 * tags of its name, description and coordinates copy the text gathered in builder into it, and the
 * Placemark end tag adds it to the pool. The pool is never replaced, so a reused handler keeps
 * adding to it.
 */
package com.tormetor.poi.sax.handler;

import android.util.Log;

import com.tormetor.poi.POIPool;
import com.tormetor.poi.PointOfInterest;

import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmlHandler extends DefaultHandler {
	public static final String TAG_KML = "kml";
	public static final String TAG_DOCUMENT = "Document";
	public static final String TAG_PLACEMARK = "Placemark";
	public static final String TAG_NAME = "name";
	public static final String TAG_DESCRIPTION = "description";
	public static final String TAG_POINT = "Point";
	public static final String TAG_COORDINATES = "coordinates";

	private POIPool pool = new POIPool();
	/**
	 * Non-null only inside an open Placemark; text outside one, such as a Document name, is
	 * dropped because endElement skips every field while this is null.
	 */
	private PointOfInterest poi;

	/**
	 * Cleared on end tags only, so whitespace before a child element ends up in it: "\n
	 * <name>Foo</name>" leaves "\n  Foo" here, which trim turns into "Foo".
	 */
	protected StringBuilder builder = new StringBuilder();

	public POIPool getPool() {
		return pool;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (TAG_PLACEMARK.equals(qName)) {
			try {
				// On failure only a log line is written and poi keeps its old value, null outside
				// a Placemark, so that placemark's fields and its pool entry are skipped.
				poi = new PointOfInterest();
			} catch (Exception ex) {
				Log.e(KmlHandler.class.getName(),
						"Error creating new Point Of Interest");
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (poi != null) {
			if (TAG_NAME.equals(qName)) {
				// Point name
				poi.setName(builder.toString().trim());
			} else if (TAG_DESCRIPTION.equals(qName)) {
				// Read point description
				poi.setDescription(builder.toString().trim());
			} else if (TAG_COORDINATES.equals(qName)) {
				// Expected as longitude,latitude[,altitude], and only the first two tokens are
				// read; "2.5,48.25,0" gives longitude 2500000 and latitude 48250000, millionths of
				// a degree with any smaller fraction cut toward zero by the int cast.
				String content = builder.toString().trim();
				StringTokenizer tokenizer = new StringTokenizer(content, ",");

				if (!tokenizer.hasMoreTokens()) {
					// Handle error when <coordinates></coordinates> exist but
					// without any coordinates
					throw new SAXException(
							"Incorrect coordinates tag content. Expected comma separated coordinates");
				}

				// KML gives longitude first, then latitude.
				String longitude = tokenizer.nextToken();

				try {
					double lng = Double.parseDouble(longitude);
					poi.setLongitude((int) (lng * 1e6));
				} catch (NumberFormatException e) {
					Log.e(KmlHandler.class.getName(), "Incorrect longitude "
							+ longitude);
					// Simply fail in case of malformed longitude
					throw new SAXException("Incorrect longitude " + longitude);
				}

				if (!tokenizer.hasMoreTokens()) {
					// Handle error when <coordinates></coordinates> only
					// contain longitude
					throw new SAXException(
							"Incorrect coordinates tag content. Expected comma separated coordinates");
				}

				String latitude = tokenizer.nextToken();
				try {
					double lat = Double.parseDouble(latitude);
					poi.setLatitude((int) (lat * 1e6));
				} catch (NumberFormatException e) {
					Log.e(KmlHandler.class.getName(), "Incorrect latitude "
							+ latitude);
					// Simply fail in case of malformed latitude
					throw new SAXException("Incorrect latitude " + latitude);
				}

			} else if (TAG_PLACEMARK.equals(qName)) {
				// Add completed POI to POIPool
				pool.getPois().add(poi);
				// Reset POI
				poi = null;
			}
		}
		// Reset StringBuilder content
		builder.setLength(0);
	}
}
