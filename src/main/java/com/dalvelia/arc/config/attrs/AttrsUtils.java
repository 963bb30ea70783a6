/*
 * Serves a tree of configuration nodes as LDAP-style directory data, and compares such data with
 * results from a real directory. A lookup or search turns a DN into an XML path through the shared
 * mapper and walks the node tree. It then builds case-ignoring Attributes from the node's value
 * lists and widens network connection references to full DNs. Searches collect matching nodes with
 * their full DN and their name relative to the search base, following the scope and any list of
 * returned attributes. The compare and check methods print each difference to standard output, and
 * the dbg and JSON methods print results for inspection.
 */
package com.dalvelia.arc.config.attrs;

import com.dalvelia.arc.config.xml.Ldap2XmlMapper;
import com.dalvelia.config.IConfig;
import com.dalvelia.config.nodes.ICfgNode;
import com.dalvelia.config.nodes.ICfgValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttrsUtils {
	private static final Logger Log = LoggerFactory.getLogger(AttrsUtils.class);

	/**
	 * Returns every value of the node named by the DN, since no attribute filter is passed.
	 */
	public static Attributes getAttributes(ICfgNode root, String name) throws Exception {
		ICfgNode	node = resolveNode(root, name);
		return processAttributes(createAttributes(node, null, name));
	}

	public static NamingEnumeration<SearchResult> searchAttributes(ICfgNode root, String name, String filter, SearchControls cons) throws Exception {
		// Any DN shorter than the fixed configuration root DN, such as a suffix above it, gets one
		// synthetic entry for that root with an empty attribute set and no lookup in the node
		// tree.
		if(name.length() < "cn=DICOM Configuration,dc=dcm4che,dc=org".length()) {
			SearchResult	sr = new SearchResult("cn=DICOM Configuration", null, new BasicAttributesDN(true, "cn=DICOM Configuration"));
			sr.setNameInNamespace("cn=DICOM Configuration,dc=dcm4che,dc=org");
			BasicNamingEnumeration<SearchResult>	results = new BasicNamingEnumeration<SearchResult>();
			results.add(sr);
			return results;
		}

		ICfgNode	node = resolveNode(root, name);
		// Object scope maps to depth 0 and one-level scope to depth 1; subtree scope, or no
		// controls at all, keeps the unlimited depth.
		int			maxRecursions = Integer.MAX_VALUE;
		if(cons != null) {
			if(cons.getSearchScope() == SearchControls.OBJECT_SCOPE) {
				maxRecursions = 0;
			} else if(cons.getSearchScope() == SearchControls.ONELEVEL_SCOPE) {
				maxRecursions = 1;
			}
		}
		// A null list makes each hit report all of its node's value names.
		String[]	attrsFilter = (cons != null)?cons.getReturningAttributes():null;
		List<FilteredNode>					children = filterChildren(node, name, filter, maxRecursions);
		BasicNamingEnumeration<SearchResult>	results = new BasicNamingEnumeration<SearchResult>();
		for(int i=0; i<children.size(); i++) {
			FilteredNode	child = children.get(i);
			// The entry's name is the part of the hit's DN below the search base; the full DN goes
			// into the namespace name.
			SearchResult	sr = new SearchResult(child.getLdapPrefix(), null, processAttributes(createAttributes(child.node, attrsFilter, child.getLdapPath())));
			sr.setNameInNamespace(child.getLdapPath());
			results.add(sr);
		}
		return results;
	}


	/**
	 * One mapper is shared by every static call for DN-to-path and node-to-DN conversion.
	 */
	protected static final Ldap2XmlMapper	Mapper = new Ldap2XmlMapper();
	/**
	 * Descends from the given root one mapped path element at a time; an empty path returns the
	 * root itself.
	 */
	protected static ICfgNode resolveNode(final ICfgNode root, final String name) {
		List<String>	lookup = Mapper.toXmlPath(name);
		ICfgNode	node = root;
		for(int i=0; i<lookup.size(); i++) {
			node = node.node(lookup.get(i));
		}
		return node;
	}

	/**
	 * Pairs a search hit with its full DN and with the part of that DN below the search base.
	 */
	protected static class FilteredNode {
		protected String	ldapPath;
		protected String	ldapPrefix;
		public ICfgNode	node;
		public FilteredNode(final String ldapPath, final String ldapRoot, final ICfgNode node) {
			int idxPath = ldapPath.length();
			int idxRoot = ldapRoot.length();
			// Steps back over commas in both DNs together until the base runs out. For the path
			// "cn=a,cn=b,cn=r" and the base "cn=b,cn=r", idxPath ends at the first comma and the
			// prefix is "cn=a". A path equal to the base gives an empty prefix.
			while(idxPath >= 0 && idxRoot >= 0) {
				idxPath = ldapPath.lastIndexOf(',', idxPath-1);
				idxRoot = ldapRoot.lastIndexOf(',', idxRoot-1);
			}
			this.ldapPath = ldapPath;
			this.ldapPrefix = (idxPath>= 0)?ldapPath.substring(0,idxPath):"";
			this.node = node;
		}
		/**
		 * Returns the first RDN; a DN with no comma makes substring throw.
		 */
		public String getLdapName() {
			return ldapPath.substring(0,ldapPath.indexOf(','));
		}
		public String getLdapPrefix() {
			return ldapPrefix;
		}
		public String getLdapPath() {
			return ldapPath;
		}
		@Override
		public String toString() {
			return ldapPath+" -> "+node.getKey();			
		}
	}

	/**
	 * maxRecursions is 0 for an object search, 1 for one level and Integer.MAX_VALUE for a
	 * subtree. The mapping node of the base is resolved so that virtual levels can be told apart.
	 */
	protected static List<FilteredNode> filterChildren(ICfgNode cfgRoot, String ldapRoot, String ldapFilter, int maxRecursions) throws Exception {
		Ldap2XmlMapper.MappingNode	mapRoot = Mapper.resolveNode(ldapRoot);
		SearchFilter				sf = new SearchFilter(ldapFilter);
		
		List<FilteredNode>			hits = new ArrayList<FilteredNode>();
		// Any error during the walk is printed and rethrown, so no partial result is returned.
		try {
			// The base node is tested itself before its children, for an object or subtree search
			// only; an object search looks at no children.
			if((maxRecursions == 0 || maxRecursions == Integer.MAX_VALUE) && sf.accept(cfgRoot))
				hits.add(new FilteredNode(Mapper.toLdapPath(cfgRoot), ldapRoot, cfgRoot));
			if(maxRecursions > 0)
				rekFilterChildren(sf, cfgRoot, ldapRoot, mapRoot, hits, maxRecursions);
		} catch(Throwable th) {
			th.printStackTrace();
			throw th;
		}
		return hits;
	}
	/**
	 * Walks the children depth-first and appends hits in visiting order to the shared list.
	 */
	protected static void rekFilterChildren(final SearchFilter sf, final ICfgNode cfgNode, final String ldapRoot, final Ldap2XmlMapper.MappingNode mapNode, List<FilteredNode> hits, int maxRecursions) throws Exception {
		Iterator<? extends IConfig> itr = ((IConfig)cfgNode).getChildren();
		while(itr.hasNext()) {
			ICfgNode	cfgChild = (ICfgNode)itr.next();
			String		xmlKey = cfgChild.getKey();
			
			// A child with no mapping counts as non-virtual, and its own children get no mapping
			// either.
			Ldap2XmlMapper.MappingNode	mapChild = (mapNode!= null)?mapNode.resolveChildXml(xmlKey):null;
			// The levels left below the child, for this child alone; the unlimited value is left
			// as is.
			int childRecursions = maxRecursions;
			if(maxRecursions != Integer.MAX_VALUE && (mapChild == null || !mapChild.isVirtual())) {
				//virtual ldap nodes do not count towards the recursion depth
				childRecursions -= 1;
			}
			// A child is a hit where the search's depth ends, or at any depth of a subtree search.
			if((childRecursions == 0 || childRecursions == Integer.MAX_VALUE) && sf.accept(cfgChild)) {
				hits.add(new FilteredNode(Mapper.toLdapPath(cfgChild), ldapRoot, cfgChild));
			}
			
			// With one-level scope, a virtual child keeps depth 1. It is not tested itself, but
			// its children are tested at depth 0.
			if(childRecursions > 0) {
				rekFilterChildren(sf, cfgChild, ldapRoot, mapChild, hits, childRecursions);
			}
		}
	}
	
	/**
	 * Builds one attribute for each requested key, or for each value name of the node. A key with
	 * no values still yields an attribute with no values.
	 */
	protected static Attributes createAttributes(ICfgNode node, String[] attrsFilter, String dn) throws Exception {
		String[] keys = (attrsFilter != null)?attrsFilter:node.valueNames();
		Attributes attrs = new BasicAttributesDN(true, dn);
		for(int i=0; i<keys.length; i++) {
			String				key = keys[i];
			List<ICfgValue>		vals = node.get(key);
			// The attribute is unordered, and values are inserted at their list position.
			BasicAttribute		attr = new BasicAttribute(key, false);
			if(vals != null) {
				for(int j=0; j<vals.size(); j++) {
					try {
						attr.add(j, vals.get(j).getString());
					} catch(Throwable th) {
						// The failing value is logged with its index, key and DN, then the error
						// is rethrown to the caller.
						Log.error("Invalid item {} at {} for key {} in dn {}", vals.get(j).getString(), j, key, dn);
						throw th;
					}
				}
			}
			attrs.put(attr);
		}
		return attrs;
	}
	
	/**
	 * Prints a notice when compare finds a difference; compare itself has printed the details.
	 */
	public static boolean check(NamingEnumeration<SearchResult> resultCfg, NamingEnumeration<SearchResult> resultLdap) {
		
		if(!compare(resultCfg, resultLdap)) {
			System.out.println("Missmatch cfg/ldap.");
			return false;
		}
		return true;
	}
	
	public static boolean check(Attributes resultCfg, Attributes resultLdap) {
		if(!compare(resultCfg, resultLdap)) {
			System.out.println("Missmatch cfg/ldap:");
			System.out.println(resultCfg);
			System.out.println(resultLdap);
			return false;
		}
		return true;
	}
	
	/**
	 * Matches entries by relative name and consumes both enumerations. Two nulls are equal, and
	 * exactly one null is a mismatch.
	 */
	public static boolean compare(NamingEnumeration<SearchResult> srs1, NamingEnumeration<SearchResult> srs2) {
		boolean	ret = true;
		if(srs1 == null && srs2 == null) {
			return true;
		} else if(srs1 == null && srs2 != null) {
			System.out.println("No Search result, should exist.");
			return false;
		} else if(srs1 != null && srs2 == null) {
			System.out.println("Search result, but should be null.");
			return false;
		}

		Map<String, SearchResult>			srs1Lookup = new HashMap<String, SearchResult>();
		while(srs1.hasMoreElements()) {
			SearchResult sr1 = srs1.nextElement();
			// If two entries in the first result share a name, the later one replaces the earlier.
			srs1Lookup.put(sr1.getName(), sr1);
		}
		
		while(srs2.hasMoreElements()) {
			SearchResult 	sr2 = srs2.nextElement();
			String			key = sr2.getName();
			SearchResult	sr1 = srs1Lookup.remove(key);
			
			Attributes		attr1 = null;
			if(sr1 != null) {
				// The namespace names are compared from the first '=' on, so the attribute type of
				// the first RDN is ignored. A mismatch is only printed and does not change the
				// result.
				String ns1 = sr1.getNameInNamespace().substring(sr1.getNameInNamespace().indexOf('='));
				String ns2 = sr2.getNameInNamespace().substring(sr2.getNameInNamespace().indexOf('='));
				if(!ns1.equals(ns2)) {
					System.out.println("Missmatch NameInNamespace: "+sr1.getNameInNamespace()+" != "+sr2.getNameInNamespace());
				}
				attr1 = sr1.getAttributes();
			}
			if(attr1 == null) {
				System.out.println("Missing search result "+key);
				ret = false;
				continue;
			}
			if(!compare(attr1, sr2.getAttributes()))
				ret = false;
		}
		
		// Entries left over from the first result have no counterpart in the second, so the
		// comparison fails.
		if(!srs1Lookup.isEmpty()) {
			Iterator<String> itr = srs1Lookup.keySet().iterator();
			while(itr.hasNext()) {
				System.out.println("Overflow search result "+itr.next());
			}
			ret = false;
		}
		return ret;
	}
	

	/**
	 * Compares by attribute ID, and values by Attribute.equals. Sets that differ in case handling
	 * fail at once.
	 */
	public static boolean compare(Attributes as1, Attributes as2) {
		if(as1.isCaseIgnored() != as2.isCaseIgnored()) {
			System.out.println("Case missmatch: "+as1.size()+" != "+as2.size());
			return false;
		}
		boolean ret = true;
		Map<String, Attribute> attrs = new HashMap<String, Attribute>();
		// A failure while reading the first set is printed, and the comparison continues with the
		// IDs read so far.
		try {
			NamingEnumeration<String>	en = as1.getIDs();
			while(en.hasMore()) {
				String	id = en.next();
				attrs.put(id, as1.get(id));
			}
		} catch(Throwable th) {
			th.printStackTrace();
		}

		NamingEnumeration<String>	en = as2.getIDs();
		while(en.hasMoreElements()) {
			String		id = en.nextElement();
			Attribute	at1 = attrs.remove(id);
			Attribute	at2 = as2.get(id);
			if(at1 == null) {
				System.out.println("Missing attribute "+id+". "+at2);
				ret = false;
			} else {
				if(!at1.equals(at2)) {
					System.out.println("Attribute not equal "+id+". "+at1+" != "+at2);
					ret = false;
				}
			}
		}
		if(!attrs.isEmpty()) {
			Iterator<String> itr = attrs.keySet().iterator();
			while(itr.hasNext()) {
				String overflowKey = itr.next();
				// Extra "cn" and "objectClass" attributes in the first set are tolerated only
				// while no other difference has been found. After one earlier difference, they
				// also count as overflow.
				boolean ignore = ret && (overflowKey.equals("cn") || overflowKey.equals("objectClass"));
				if(!ignore) {
					System.out.println("Overflow attribute "+overflowKey);
					ret = false;
				}
			}
		}
		return ret;
	}
	

	/**
	 * Changes the set in place: each dicomNetworkConnectionReference value that does not start
	 * with "cn=" becomes a DN under the Network entry. For example, "store" becomes
	 * "cn=store,cn=Network,cn=DICOM Configuration,dc=dcm4che,dc=org".
	 */
	private static Attributes processAttributes(Attributes attrs) throws NamingException {
		NamingEnumeration<? extends Attribute> en = attrs.getAll();
		while(en.hasMoreElements()) {
			Attribute attr = en.nextElement();
			if("dicomNetworkConnectionReference".equals(attr.getID())) {
				for(int i = 0; i<attr.size(); i++) {
					String val = (String)attr.get(i);
					if(!val.startsWith("cn=")) {
						attr.set(i,  "cn="+val+",cn=Network,cn=DICOM Configuration,dc=dcm4che,dc=org");
					}
				}
			}
		}
		return attrs;
	}
	
	/**
	 * Prints the set as JSON and returns the same object, so it can wrap an expression.
	 */
	public static Attributes dbg(Attributes attributes) {
		try {
			System.out.println(AttrsUtils.toJSONString(attributes));
		} catch(Throwable th) {
			th.printStackTrace();
		}
		return attributes;
	}
	/**
	 * Results are printed as one JSON array. If printing fails, the copy holds only the results
	 * read before the failure.
	 */
	public static NamingEnumeration<SearchResult> dbg(NamingEnumeration<SearchResult> searchResults) {
		BasicNamingEnumeration<SearchResult>	copy = new BasicNamingEnumeration<SearchResult>();
		try {
			StringBuffer buf = new StringBuffer();
			buf.append("[");
			while(searchResults.hasMore()) {
				SearchResult	searchResult = searchResults.next();
				copy.add(searchResult);
				buf.append(AttrsUtils.toJSONString(searchResult));
				if(searchResults.hasMore())
					buf.append(",");
			}
			buf.append("]");
			System.out.println(buf.toString());
		} catch(Throwable th) {
			th.printStackTrace();
		}
		//the passed enumeration is consumed, so a copy is returned
		return copy;
	}

	/**
	 * Writes one JSON member per attribute ID. One value prints as a string, as in "a":"x". Zero
	 * values print as [] and two values as ["x","y"].
	 */
	public static String toJSONString(Attributes attributes) throws Exception {
		StringBuffer buf = new StringBuffer();
		buf.append("{");
		NamingEnumeration<? extends Attribute>	attrs = attributes.getAll();
		while(attrs.hasMore()) {
			Attribute		attr = attrs.next();
			buf.append("\""+attr.getID()+"\"");
			buf.append(":");
			// Multiple values, or none, print as a JSON array. A single null value prints null.
			if(attr.size() != 1) {
				buf.append("[");
				for(int i=0; i<attr.size(); i++) {
					buf.append("\""+attr.get(i)+"\"");
					if(i<attr.size()-1)
						buf.append(",");
				}
				buf.append("]");
			} else {
				if(attr.get() == null)
					buf.append("null");
				else
					buf.append("\""+attr.get()+"\"");
			}
			if(attrs.hasMore())
				buf.append(",");
		}
		buf.append("}");
		return buf.toString();
	}

	/**
	 * Writes the class name, relative name and namespace name under the keys "cn", "na" and "ns",
	 * followed by the attributes.
	 */
	protected static String toJSONString(SearchResult searchResult) throws Exception {
		StringBuilder buf = new StringBuilder();
		buf.append("{");
		if(searchResult.getClassName() != null)
			buf.append("\"cn\":\""+searchResult.getClassName()+"\",");
		else
			buf.append("\"cn\":null,");
		if(searchResult.getName() != null)
			buf.append("\"na\":\""+searchResult.getName()+"\",");
		else
			buf.append("\"na\":null,");
		if(searchResult.getNameInNamespace() != null)
			buf.append("\"ns\":\""+searchResult.getNameInNamespace()+"\",");
		else
			buf.append("\"ns\":null,");
		buf.append("\"attrs\":"+AttrsUtils.toJSONString(searchResult.getAttributes()));
		buf.append("}");
		return buf.toString();
	}
	
	
	/**
	 * Consumes the enumeration and returns null if any read or conversion fails.
	 */
	public static String toJSONArray(NamingEnumeration<SearchResult> searchResults) {
		try {
			StringBuffer buf = new StringBuffer();
			buf.append("[");
			while(searchResults.hasMore()) {
				SearchResult	searchResult = searchResults.next();
				buf.append(AttrsUtils.toJSONString(searchResult));
				if(searchResults.hasMore())
					buf.append(",");
			}
			buf.append("]");
			return buf.toString();

		} catch(Throwable th) {
			th.printStackTrace();
			return null;
		}
		
	}

}
