package com.tormetor.poi.sax.handler;

import com.tormetor.poi.POIPool;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the document written by POIPool.transfer: the pool's name, file name and icon from the
 * poiPool element, and its poi elements as POIHandler does.
 */
public class POIPoolTransferHandler extends POIHandler {
	private String name;
	private String fileName;
	private String icon;

	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}

	public String getIcon() {
		return icon;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equalsIgnoreCase(POIPool.TAG_POI_POOL) && attributes != null) {
			name = attributes.getValue(POIPool.ATTR_NAME);
			fileName = attributes.getValue(POIPool.ATTR_FILE_NAME);
			icon = attributes.getValue(POIPool.ATTR_ICON);
		}
		super.startElement(uri, localName, qName, attributes);
	}
}
