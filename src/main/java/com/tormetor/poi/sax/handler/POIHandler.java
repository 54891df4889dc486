/*
 * Turns a POI XML document into a list of PointOfInterest objects: startDocument creates the list
 * and text buffer, each poi start tag creates an object from its name, latitude and longitude
 * attributes, child end tags copy their trimmed text into it, and the poi end tag marks it
 * unmodified and appends it. startDocument must run first, since every other callback uses
 * builder.
 */
package com.tormetor.poi.sax.handler;

import com.tormetor.poi.PointOfInterest;
import com.tormetor.poi.exception.UnknownRecordException;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class POIHandler extends DefaultHandler {
	/**
	 * Null until startDocument, and each parsed document starts a fresh list.
	 */
	private List<PointOfInterest> pois;
	protected StringBuilder builder;
	private PointOfInterest currentPOI;

	public List<PointOfInterest> getPOIs() {
		return pois;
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

		if (currentPOI != null) {
			if (qName.equalsIgnoreCase(PointOfInterest.TAG_DESCRIPTION)) {
				// Empty or whitespace-only text leaves the field unset instead of storing an empty
				// string; each text field below follows the same rule.
				if (builder.length() > 0) {
					String description = builder.toString().trim();
					if (description.length() > 0) {
						currentPOI.setDescription(description);
					}
				}
			} else if (qName.equalsIgnoreCase(PointOfInterest.TAG_NOTES)) {
				if (builder.length() > 0) {
					String notes = builder.toString().trim();
					if (notes.length() > 0) {
						currentPOI.setNotes(notes);
					}
				}
			} else if (qName.equalsIgnoreCase(PointOfInterest.TAG_PHONE_NUMBER)) {
				if (builder.length() > 0) {
					String phoneNumber = builder.toString().trim();
					if (phoneNumber.length() > 0) {
						currentPOI.setPhoneNumber(phoneNumber);
					}
				}
			} else if (qName.equalsIgnoreCase(PointOfInterest.TAG_UNIQUE_ID)) {
				if (builder.length() > 0) {
					String uniqueId = builder.toString().trim();
					if (uniqueId.length() > 0) {
						currentPOI.setUniqueId(uniqueId);
					}
				}
			} else if (qName.equalsIgnoreCase(PointOfInterest.TAG_EXTRA)) {
				if (builder.length() > 0) {
					String extra = builder.toString().trim();
					if (extra.length() > 0) {
						currentPOI.setExtra(extra);
					}
				}
			} else if (qName.equalsIgnoreCase(PointOfInterest.TAG_POI)) {
				currentPOI.setModified(false);
				pois.add(currentPOI);
			}
			// Cleared here only while a POI is open; startElement clears it on every start tag as
			// well.
			builder.setLength(0);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		pois = new ArrayList<PointOfInterest>();
		builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if (qName.equalsIgnoreCase(PointOfInterest.TAG_POI)) {
			try {
				// An UnknownRecordException from the constructor is rethrown as a SAXException
				// carrying only its message, which ends the parse.
				currentPOI = new PointOfInterest(2);
				if (attributes != null) {
					for (int index = 0; index < attributes.getLength(); index++) {
						String key = attributes.getLocalName(index);
						if (key != null) {
							String value = attributes.getValue(index);
							// Attribute names match exactly, unlike element names, which match
							// ignoring case; any other attribute is ignored.
							if (key.equals(PointOfInterest.ATTR_NAME)) {
								currentPOI.setName(value);
							} else if (key.equals(PointOfInterest.ATTR_LATITUDE)) {
								// Values must be whole integers: "48250000" is accepted, while
								// "48.25" throws NumberFormatException, which is not caught here
								// and ends the parse.
								int latitude = Integer.parseInt(value);
								currentPOI.setLatitude(latitude);
							} else if (key.equals(PointOfInterest.ATTR_LONGITUDE)) {
								int longitude = Integer.parseInt(value);
								currentPOI.setLongitude(longitude);
							}
						}
					}
				}
			} catch (UnknownRecordException ex) {
				throw new SAXException(ex.getMessage());
			}
		}
		// Reset content
		builder.setLength(0);
	}
}
