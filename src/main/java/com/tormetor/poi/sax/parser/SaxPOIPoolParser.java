package com.tormetor.poi.sax.parser;

import com.tormetor.poi.POIPool;
import com.tormetor.poi.sax.handler.POIPoolHandler;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * <p>
 * SAX XML parser for POI pools file
 * 
 */
public class SaxPOIPoolParser {
	/**
	 * Parse provided input stream that contain POI pools data
	 * 
	 * @param inputStream
	 *            Input stream of data
	 * @return List of parsed POI Pools. null if inputStream is null
	 */
	public static List<POIPool> parse(InputStream inputStream) {
		// A null stream returns null without parsing.
		List<POIPool> pools = null;
		if (inputStream != null) {
			SAXParserFactory factory = SAXParserFactory.newInstance();

			SAXParser parser;
			try {
				// Do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser = factory.newSAXParser();

				POIPoolHandler handler = new POIPoolHandler();

				parser.parse(inputStream, handler);
				pools = handler.getPools();
			} catch (Exception e) {
				// Checked parser and I/O exceptions are rethrown unchecked, and no partial list is
				// returned.
				throw new RuntimeException(e);
			}
		}
		return pools;
	}
}
