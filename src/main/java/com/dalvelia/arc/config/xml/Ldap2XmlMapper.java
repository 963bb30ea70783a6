package com.dalvelia.arc.config.xml;

import com.dalvelia.config.nodes.ICfgNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a DN below "cn=DICOM Configuration,dc=dcm4che,dc=org" to the keys of the XML configuration
 * nodes from the root down, and a node back to its DN. Each RDN value is a node key; the mapping
 * tree gives each level its RDN type ("cn" where it has none) and holds the virtual XML levels that
 * have no LDAP entry: the "AEs" node grouping a device's AEs.
 */
public class Ldap2XmlMapper {
	public static final String BaseDN = "cn=DICOM Configuration,dc=dcm4che,dc=org";

	public static class MappingNode {
		protected String	rdnType;
		protected String	xmlKey;
		protected boolean	virtual;
		protected List<MappingNode>	children = new ArrayList<MappingNode>();

		/**
		 * xmlKey null matches any key; a virtual node has no RDN type.
		 */
		protected MappingNode(String rdnType, String xmlKey, boolean virtual) {
			this.rdnType = rdnType;
			this.xmlKey = xmlKey;
			this.virtual = virtual;
		}

		protected MappingNode add(String rdnType, String xmlKey, boolean virtual) {
			MappingNode child = new MappingNode(rdnType, xmlKey, virtual);
			children.add(child);
			return child;
		}

		/**
		 * The child for an XML key: the one of this key, else the one for any key, else null.
		 */
		public MappingNode resolveChildXml(String key) {
			MappingNode any = null;
			for(MappingNode child : children) {
				if(key.equals(child.xmlKey))
					return child;
				if(child.xmlKey == null && any == null)
					any = child;
			}
			return any;
		}

		/**
		 * The child for an RDN, or the virtual child it lies below, or null.
		 */
		protected MappingNode resolveChildLdap(String type, String key) {
			for(MappingNode child : children) {
				if(!child.virtual && child.rdnType.equalsIgnoreCase(type) && (child.xmlKey == null || child.xmlKey.equals(key)))
					return child;
			}
			for(MappingNode child : children) {
				if(child.virtual && child.resolveChildLdap(type, key) != null)
					return child;
			}
			return null;
		}

		public boolean isVirtual() {
			return virtual;
		}
	}

	protected MappingNode root = new MappingNode("cn", null, false);

	public Ldap2XmlMapper() {
		root.add("cn", "Devices", false).add("dicomDeviceName", null, false).add(null, "AEs", true).add("dicomAETitle", null, false);
	}

	public List<String> toXmlPath(String dn) {
		List<String> path = new ArrayList<String>();
		walk(dn, path);
		return path;
	}

	/**
	 * The mapping node of the DN, or null for a level the mapping does not know.
	 */
	public MappingNode resolveNode(String dn) {
		return walk(dn, new ArrayList<String>());
	}

	protected MappingNode walk(String dn, List<String> path) {
		if(!dn.equalsIgnoreCase(BaseDN) && !dn.toLowerCase().endsWith(","+BaseDN.toLowerCase()))
			throw new IllegalArgumentException("DN not below "+BaseDN+": "+dn);
		String[] rdns = dn.substring(0, dn.length()-BaseDN.length()).split(",");
		MappingNode map = root;
		for(int i=rdns.length-1; i>=0; i--) {
			if(rdns[i].isEmpty())
				continue;
			int idx = rdns[i].indexOf('=');
			String type = rdns[i].substring(0, idx);
			String key = rdns[i].substring(idx+1);
			MappingNode child = (map != null)?map.resolveChildLdap(type, key):null;
			while(child != null && child.virtual) {
				path.add(child.xmlKey);
				map = child;
				child = map.resolveChildLdap(type, key);
			}
			path.add(key);
			map = child;
		}
		return map;
	}

	/**
	 * The DN of a node, its ancestors up to the tree's root (the base DN) taken as mapped.
	 */
	public String toLdapPath(ICfgNode node) {
		List<ICfgNode> chain = new ArrayList<ICfgNode>();
		for(ICfgNode n = node; n.getParent() != null; n = n.getParent())
			chain.add(0, n);
		String dn = BaseDN;
		MappingNode map = root;
		for(ICfgNode n : chain) {
			map = (map != null)?map.resolveChildXml(n.getKey()):null;
			if(map == null || !map.virtual)
				dn = ((map != null)?map.rdnType:"cn")+"="+n.getKey()+","+dn;
		}
		return dn;
	}
}
