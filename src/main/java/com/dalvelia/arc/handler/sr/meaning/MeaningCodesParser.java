/*
 * Reads a code-meaning XML document with SAX into two maps supplied by the caller, each keyed
 * first by schema id and then by code. One map holds the meaning text from the m attribute and the
 * other holds the optional abbreviation from the a attribute. Each schema element starts fresh
 * inner maps in both, and the code elements that follow fill the most recently started pair.
 */
package com.dalvelia.arc.handler.sr.meaning;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MeaningCodesParser extends DefaultHandler {
    protected static final String TagSchema  = "schema";
    protected static final String TagCode    = "code";
    protected Map<String,Map<String,String>> meanings;
    protected Map<String,Map<String,String>> abbrevs;
    protected Map<String,String>             currM;
    protected Map<String,String>             currA;
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (TagSchema.equals(qName)) {
            final String schema = attributes.getValue("id");
            // Putting a new map for a schema id already seen replaces its earlier entries in both
            // maps.
            meanings.put(schema, currM = new HashMap<String,String>());
            abbrevs.put(schema, currA = new HashMap<String,String>());
        }
        if (TagCode.equals(qName)) {
            final String code = attributes.getValue("v");
            final String abbr = attributes.getValue("a");
            // The meaning is stored even when the m attribute is absent, as a null value, while
            // abbreviations are stored only when present, so abbrevs may lack codes that meanings
            // has.
            currM.put(code, attributes.getValue("m"));
            if (abbr != null) {
                currA.put(code, abbr);
            }
        }
    }

    public void read(final InputStream in, final Map<String,Map<String,String>> meanings, final Map<String,Map<String,String>> abbrevs) {
        this.meanings = meanings;
        this.abbrevs = abbrevs;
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
