package com.tormetor.poi.sax.parser;

import com.tormetor.poi.POIPool;
import com.tormetor.poi.sax.handler.POIPoolTransferHandler;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * <p>
 * SAX XML parser for POIPool transfer files
 * 
 */
public class SaxPOIPoolTransferParser {
	/**
	 * Parse provided input stream that contain POIPool data
	 * 
	 * @param inputStream
	 *            Input stream of data
	 * @return pool Parsed POI pool. null if inputStream is null
	 */
	public static POIPool parse(InputStream inputStream) {
		POIPool pool = null;
		if (inputStream != null) {
			SAXParserFactory factory = SAXParserFactory.newInstance();

			SAXParser parser;
			POIPoolTransferHandler handler = null;
			try {
				// Do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser = factory.newSAXParser();

				handler = new POIPoolTransferHandler();

				parser.parse(inputStream, handler);
			} catch (Exception e) {
				// A malformed or cut-off transfer is rethrown unchecked, and no partial pool is
				// returned.
				throw new RuntimeException(e);
			}
			pool = new POIPool();
			pool.setName(handler.getName());
			pool.setFileName(handler.getFileName());
			pool.setIcon(handler.getIcon());
			// Always false here, whatever the transfer file says.
			pool.setVisible(false);
			pool.setPois(handler.getPOIs());
		}
		return pool;
	}
}
