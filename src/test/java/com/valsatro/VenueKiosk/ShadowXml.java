package com.valsatro.VenueKiosk;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.XMLReader;

/**
 * Robolectric has no native Expat behind android.util.Xml.parse; this gives Xml the JDK's
 * namespace-aware SAX reader instead, as Android's own host-side builds do. Registered for all
 * tests in robolectric.properties.
 */
@Implements(android.util.Xml.class)
public class ShadowXml {
    /**
     * Replaces Xml.newXMLReader for every Robolectric test, so parsing goes through the JDK's SAX
     * parser.
     */
    @Implementation
    protected static XMLReader newXMLReader() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness keeps element and attribute names split from their namespace URIs,
        // as Xml.parse's callers expect.
        factory.setNamespaceAware(true);
        return factory.newSAXParser().getXMLReader();
    }
}
