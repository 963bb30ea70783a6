/*
 * Streams a context-group XML document with SAX into a map supplied by the caller. Each cid
 * element starts a new ContextGroup stored under its id attribute. Each following code element
 * adds its s and c attributes to the most recently started group.
 */
package com.dalvelia.arc.handler.sr.context;

import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContextGroupParser extends DefaultHandler {
    protected static final String TagCid  = "cid";
    protected static final String TagCode = "code";
    protected Map<String,ContextGroup> groups;
    protected ContextGroup            currGroup;
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (TagCid.equals(qName)) {
            final String grpId   = attributes.getValue("id");
            final String grpName = attributes.getValue("name");
            // A later cid with the same id replaces the earlier group in the map.
            groups.put(grpId, currGroup = new ContextGroup(grpId, grpName));
        } else if (TagCode.equals(qName)) {
            final String schema = attributes.getValue("s");
            final String code   = attributes.getValue("c");
            currGroup.add(schema, code);
        }
    }

    public void read(final InputStream in, final Map<String,ContextGroup> groups) {
        // The map is kept in a field because startElement, which the parser calls back, writes
        // into it.
        this.groups = groups;
        final SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            // no external entities or DTDs
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            spf.newSAXParser().parse(in, this);
        } catch (Exception spe) {
            spe.printStackTrace();
        }
    }
}
