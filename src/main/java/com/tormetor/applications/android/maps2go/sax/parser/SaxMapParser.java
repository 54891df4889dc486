/*
 * Reads an XML stream into a list of Map objects, using a new SAX parser with a MapHandler that
 * collects them during the parse.
 */
package com.tormetor.applications.android.maps2go.sax.parser;

import com.tormetor.applications.android.maps2go.Map;
import com.tormetor.applications.android.maps2go.sax.handler.MapHandler;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class SaxMapParser {

    public static List<Map> parse(InputStream fis) {
        List<Map> maps = null;
        // Null input returns null rather than an empty list.
        if (fis != null) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                SAXParser parser = factory.newSAXParser();

                MapHandler handler = new MapHandler();
                parser.parse(fis, handler);
                maps = handler.getMaps();
            } catch (Exception e) {
                // Any checked failure, including malformed XML, is rethrown wrapped in a
                // RuntimeException.
                throw new RuntimeException(e);
            }

        }
        return maps;
    }

}
