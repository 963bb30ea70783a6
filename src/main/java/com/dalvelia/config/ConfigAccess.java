package com.dalvelia.config;

import com.dalvelia.config.file.internal.util.SyntaxParserUtil;
import com.dalvelia.config.internal.ConfigNode;
import com.dalvelia.config.nodes.ICfgNode;
import com.dalvelia.event.EventManager;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the configuration of an event manager from the XML file &lt;folder&gt;/&lt;name&gt;.xml
 * (ADMIN.xml for "ADMIN"); the folder is the system property com.dalvelia.config.dir, else the
 * working directory.
 */
public class ConfigAccess {
	public static final String DirProperty = "com.dalvelia.config.dir";

	public static IConfig getConfig(EventManager man) throws Exception {
		return load(new File(System.getProperty(DirProperty, "."), man.getName()+".xml"));
	}

	/**
	 * Builds the tree of an XML file, one node per element; returns the root element's node.
	 */
	public static ConfigNode load(File file) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		final ICfgNode[] nodes = new ICfgNode[2];
		factory.newSAXParser().parse(file, new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				nodes[0] = SyntaxParserUtil.createCfgNode(null, nodes[0], qName, attributes);
				if(nodes[1] == null)
					nodes[1] = nodes[0];
			}
			@Override
			public void endElement(String uri, String localName, String qName) {
				nodes[0] = nodes[0].getParent();
			}
		});
		return (ConfigNode)nodes[1];
	}
}
