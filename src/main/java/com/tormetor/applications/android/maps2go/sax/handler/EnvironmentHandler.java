package com.tormetor.applications.android.maps2go.sax.handler;

import com.tormetor.applications.android.maps2go.Environment;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the environment file written by Environment.save: the active map's name and the paths of the
 * maps and pools files.
 */
public class EnvironmentHandler extends DefaultHandler {
	private Environment environment;
	private StringBuilder builder;

	/**
	 * Returns the environment, which is null until the root element has been read.
	 */
	public Environment getEnvironment() {
		return environment;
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
		if (environment != null) {
			if (qName.equalsIgnoreCase(Environment.TAG_MAPS)) {
				environment.setMapsFilePath(builder.toString().trim());
			} else if (qName.equalsIgnoreCase(Environment.TAG_POOLS)) {
				environment.setPoolsPath(builder.toString().trim());
			}
			// Reset content
			builder.setLength(0);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if (qName.equalsIgnoreCase(Environment.TAG_ROOT)) {
			environment = new Environment();
			String activeMapName = attributes != null ? attributes.getValue(Environment.ATTR_ACTIVE_MAP) : null;
			// Environment.save writes an empty value when no map is active.
			environment.setActiveMapName(activeMapName != null && activeMapName.length() > 0 ? activeMapName : null);
		}
		// Reset content
		builder.setLength(0);
	}
}
