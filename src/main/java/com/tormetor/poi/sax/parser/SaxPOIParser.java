package com.tormetor.poi.sax.parser;

import com.tormetor.poi.PointOfInterest;
import com.tormetor.poi.sax.handler.POIHandler;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * <p>
 * SAX XML parser for POI files
 * 
 */
public class SaxPOIParser {
	/**
	 * Parse provided input stream that contain POI data
	 * 
	 * @param inputStream
	 *            Input stream of data
	 * @return pois List of parsed pois. null if inputStream is null
	 */
	public static List<PointOfInterest> parse(InputStream inputStream) {
		// A null stream returns null without parsing.
		List<PointOfInterest> pois = null;
		if (inputStream != null) {
			SAXParserFactory factory = SAXParserFactory.newInstance();

			SAXParser parser;
			try {
				// Do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser = factory.newSAXParser();

				POIHandler handler = new POIHandler();

				parser.parse(inputStream, handler);
				pois = handler.getPOIs();
			} catch (Exception e) {
				// Checked parser and I/O exceptions are rethrown unchecked, and no partial list is
				// returned.
				throw new RuntimeException(e);
			}
		}
		return pois;
	}
}
