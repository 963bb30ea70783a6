/*
 * Turns SAX element attributes into configuration nodes and typed values. createCfgNode builds a
 * ConfigNode under currNode, keyed by the "key" attribute or else the element name, holding every
 * attribute in a map. The getters read a single attribute and fall back to a default, and
 * parseAttributes collects name/value pairs, optionally skipping some names.
 */
package com.dalvelia.config.file.internal.util;

import com.dalvelia.config.ConfigUtils;
import com.dalvelia.config.internal.ConfigNode;
import com.dalvelia.config.nodes.ICfgNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public class SyntaxParserUtil {

	public static ICfgNode createCfgNode( Object parserContext, ICfgNode currNode, String qName, String key, org.xml.sax.Attributes attributes ) {
		return new ConfigNode( currNode, qName, key, parseAttributes( attributes ) );
	}

	/**
	 * For example, <db key="main"> gets key "main", while a plain <db> gets key "db".
	 */
	public static ICfgNode createCfgNode( Object parserContext, ICfgNode currNode, String qName, org.xml.sax.Attributes attributes ) {

		// nodes without an explicit key attribute are keyed by their element name
		String key = attributes.getValue( "key" );
		if ( key == null ) {
			key = qName;
		}
		return createCfgNode( parserContext, currNode, qName, key, attributes );

	}

	/**
	 * A null, empty or whitespace-only attribute name skips the lookup and returns defaultValue.
	 * Otherwise a missing attribute or its conversion is left to
	 * ConfigUtils.attributeValueAsBoolean with the same default.
	 */
	public static boolean getAttributeValueBoolean( Attributes attributes, String attributeName, boolean defaultValue ) {
		boolean value = defaultValue;
		if ( attributes != null && attributeName != null && !attributeName.trim().isEmpty() ) {
			String attributeValue = attributes.getValue( attributeName );
			value = ConfigUtils.attributeValueAsBoolean( attributeValue, defaultValue );
		}
		return value;
	}

	/**
	 * Only an absent attribute yields defaultValue, so an attribute written as name="" returns ""
	 * instead.
	 */
	public static String getAttributeValueString( Attributes attributes, String attributeName, String defaultValue ) {
		String value = defaultValue;
		if ( attributes != null && attributeName != null && !attributeName.trim().isEmpty() ) {
			String attributeValue = attributes.getValue( attributeName );
			if ( attributeValue != null ) {
				value = attributeValue;
			}
		}
		return value;
	}

	public static int getAttributeValueInt( Attributes attributes, String attributeName, int defaultValue ) {
		int value = defaultValue;
		if ( attributes != null && attributeName != null && !attributeName.trim().isEmpty() ) {
			String attributeValue = attributes.getValue( attributeName );
			value = ConfigUtils.attributeValueAsInt( attributeValue, defaultValue );
		}
		return value;
	}

	public static Map<String, String> parseAttributes( Attributes attributes ) {
		return parseAttributes( attributes, null );
	}

	/**
	 * Keys are local names, so if two attributes share a local name, the later one overwrites the
	 * earlier. Null or empty attributes yield an empty map, never null, and a null ignore set
	 * keeps every attribute.
	 */
	public static Map<String, String> parseAttributes( Attributes attributes, Set<String> ignore ) {
		Map<String, String> attributeMap = new HashMap<>( 0 );
		if ( attributes != null && attributes.getLength() > 0 ) {
			for ( int i = 0; i < attributes.getLength(); i++ ) {
				String attributeName = attributes.getLocalName( i );
				String attributeValue = attributes.getValue( i );
				if ( ignore == null || !ignore.contains( attributeName ) ) {
					attributeMap.put( attributeName, attributeValue );
				}
			}
		} else {
			return attributeMap;
		}
		return attributeMap;
	}

	public static void parseAndSetAttributes( Attributes attributes, ICfgNode node ) {

		// A null node is ignored. Null attributes still reach setAttributes as an empty map.
		if ( node != null ) {

			Map<String, String> attributeMap = SyntaxParserUtil.parseAttributes( attributes );

			if ( attributeMap != null ) {
				node.setAttributes( attributeMap );
			}

		}

	}

}
