package com.tormetor.applications.android.maps2go.sax.handler;

import com.tormetor.applications.android.maps2go.Map;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the map elements written by Map.save into a list of Map objects.
 */
public class MapHandler extends DefaultHandler {
	private List<Map> maps;
	private Map currentMap;
	private StringBuilder builder;

	/**
	 * Returns the map list, which is null until startDocument has run.
	 */
	public List<Map> getMaps() {
		return maps;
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
		if (currentMap != null) {
			if (qName.equalsIgnoreCase(Map.TAG_MAP)) {
				// The path is the element text.
				currentMap.setPath(builder.toString().trim());
				maps.add(currentMap);
				currentMap = null;
			}
			// Reset content
			builder.setLength(0);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		maps = new ArrayList<Map>();
		builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if (qName.equalsIgnoreCase(Map.TAG_MAP)) {
			currentMap = new Map();
			if (attributes != null) {
				currentMap.setName(attributes.getValue(Map.ATTR_NAME));
				String version = attributes.getValue(Map.ATTR_VERSION);
				// Map.save leaves the version out when it is 0.
				if (version != null) {
					currentMap.setVersion(Integer.parseInt(version));
				}
			}
		}
		// Reset content
		builder.setLength(0);
	}
}
