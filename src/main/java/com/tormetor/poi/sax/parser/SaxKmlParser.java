package com.tormetor.poi.sax.parser;

import android.util.Log;

import com.tormetor.poi.POIPool;
import com.tormetor.poi.sax.handler.KmlHandler;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * <p>
 * SAX XML parser for Kml files
 * 
 */
public class SaxKmlParser {
	/**
	 * Parse provided input stream that contain kml data
	 * 
	 * @param inputStream
	 *            Input stream of kml data
	 * @return pool POI pool of parsed pois. null if inputStream is null
	 */
	public static POIPool parse(InputStream inputStream) {
		// A null stream returns null without parsing.
		POIPool pool = null;
		if (inputStream != null) {
			SAXParserFactory factory = SAXParserFactory.newInstance();

			SAXParser parser;
			try {
				// Do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser = factory.newSAXParser();

				KmlHandler handler = new KmlHandler();

				parser.parse(inputStream, handler);
				pool = handler.getPool();
			} catch (Exception e) {
				Log.e(SaxKmlParser.class.getName(),
						"Exception detected while parsing Kml file "
								+ e.getMessage());
				// Any failure, including a malformed coordinate, becomes an unchecked exception,
				// and no partial pool is returned.
				throw new RuntimeException(e);
			}
		}
		return pool;
	}
}
