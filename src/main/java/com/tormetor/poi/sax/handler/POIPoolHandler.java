/*
 * Reads POI pool entries from XML: startDocument creates the list and buffer, each pool start tag,
 * matched ignoring case, creates a POIPool from its attributes, and its end tag stores the trimmed
 * text as the path and appends the pool.
 */
package com.tormetor.poi.sax.handler;

import com.tormetor.poi.POIPool;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class POIPoolHandler extends DefaultHandler {
	private List<POIPool> pools;
	/**
	 * Null until the first pool start tag; endElement ignores every tag before then.
	 */
	private POIPool currentPool;
	private StringBuilder builder;

	public List<POIPool> getPools() {
		return pools;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (currentPool != null) {
			if (qName.equalsIgnoreCase(POIPool.TAG_POI_POOL)) {
				// builder is cleared on every start tag, so the path is the text after the pool
				// element's last start or end tag, such as "maps/a.xml" for a pool element holding
				// only that text.
				currentPool.setPath(builder.toString().trim());
				pools.add(currentPool);
			}
			// Reset content
			builder.setLength(0);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		pools = new ArrayList<POIPool>();
		builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if (qName.equalsIgnoreCase(POIPool.TAG_POI_POOL)) {
			currentPool = new POIPool();
			if (attributes != null) {
				for (int index = 0; index < attributes.getLength(); index++) {
					String key = attributes.getLocalName(index);
					if (key != null) {
						String value = attributes.getValue(index);
						if (key.equals(POIPool.ATTR_NAME)) {
							currentPool.setName(value);
						} else if (key.equals(POIPool.ATTR_IS_VISIBLE)) {
							// parseBoolean gives true only for "true" in any letter case, so "yes"
							// or "1" set visible to false.
							currentPool.setVisible(Boolean.parseBoolean(value));
						} else if (key.equals(POIPool.ATTR_ICON)) {
							currentPool.setIcon(value);
						} else if (key.equals(POIPool.ATTR_FILE_NAME)) {
							currentPool.setFileName(value);
						}
					}
				}
			}
		}
		// Reset content
		builder.setLength(0);
	}
}
