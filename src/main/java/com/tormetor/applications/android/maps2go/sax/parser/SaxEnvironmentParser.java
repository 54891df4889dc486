/*
 * Turns an XML stream into an Environment by running a new SAX parser with an EnvironmentHandler
 * and then reading back what the handler built.
 */
package com.tormetor.applications.android.maps2go.sax.parser;

import com.tormetor.applications.android.maps2go.Environment;
import com.tormetor.applications.android.maps2go.sax.handler.EnvironmentHandler;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class SaxEnvironmentParser {

    public static Environment parse(InputStream fis) {
        Environment environment = null;
        // A null stream skips parsing entirely and returns null.
        if (fis != null) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                SAXParser parser = factory.newSAXParser();

                EnvironmentHandler handler = new EnvironmentHandler();
                parser.parse(fis, handler);
                // The handler's result is read only after parse returns, once the whole document
                // has been seen.
                environment = handler.getEnvironment();
            } catch (Exception e) {
                // Parser setup, I/O and SAX errors all surface unchecked, so callers get either a
                // result or a RuntimeException wrapping the cause.
                throw new RuntimeException(e);
            }
        }
        return environment;
    }
}
