/*
 * Checks that AttrsUtils serves an XML configuration tree as LDAP-style data: attributes read by
 * DN, and searches by base DN, filter and scope whose results come in the order the assertions
 * list. Each helper reloads the tree from the test resource, so tests share no state. Results are
 * checked by name, by their JSON form and through AttrsUtils.compare.
 */
package com.dalvelia.arc.config.attrs;

import static org.junit.Assert.*;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.nodes.ICfgNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.Test;

public class AttrsUtilsTest {
	/**
	 * Distinguished names are written leaf first, so each constant extends the one above it by its
	 * own relative names.
	 */
	static final String Base = "cn=DICOM Configuration,dc=dcm4che,dc=org";
	static final String Devs = "cn=Devices,"+Base;
	static final String Ae = "dicomAETitle=DCMQRSCP,dicomDeviceName=dcmqrscp,"+Devs;

	/**
	 * Loads a fresh tree on every call, so no assertion sees a tree another call has used.
	 */
	ICfgNode root() throws Exception {
		return ConfigAccess.load(new File("src/test/resources/dicom-config.xml"));
	}

	List<String> search(String dn, String filter, int scope) throws Exception {
		List<String> names = new ArrayList<String>();
		// Count and time limits of zero and a null attribute list mean no limit and every
		// attribute under the JNDI SearchControls contract; getNameInNamespace gives each result's
		// full DN.
		NamingEnumeration<SearchResult> en = AttrsUtils.searchAttributes(root(), dn, filter, new SearchControls(scope, 0, 0, null, false, false));
		while(en.hasMore())
			names.add(en.next().getNameInNamespace());
		return names;
	}

	@Test
	public void getAttributes() throws Exception {
		Attributes attrs = AttrsUtils.getAttributes(root(), Ae);
		// The lowercase id still finds dicomAETitle, so attribute lookup must ignore case.
		assertEquals("DCMQRSCP", attrs.get("dicomaetitle").get());
		Attribute refs = attrs.get("dicomNetworkConnectionReference");
		// A multi-valued reference comes back as one attribute whose values keep their configured
		// order.
		assertEquals(2, refs.size());
		assertEquals("cn=dicom,cn=Network,"+Base, refs.get(0));
		assertEquals("cn=tls,cn=Network,"+Base, refs.get(1));
		assertEquals(Ae, ((BasicAttributesDN)attrs).getDN());
		try {
			// An unknown DN must raise NoSuchElementException rather than return null or empty
			// attributes.
			AttrsUtils.getAttributes(root(), "dicomDeviceName=none,"+Devs);
			fail();
		} catch(NoSuchElementException e) {
		}
	}

	@Test
	public void searchScopesAndFilters() throws Exception {
		String scu = "dicomAETitle=STORESCU,dicomDeviceName=storescu,"+Devs;
		assertEquals(List.of(Ae, scu), search(Devs, "(objectclass=dicomNetworkAE)", SearchControls.SUBTREE_SCOPE));
		assertEquals(List.of(Ae), search(Devs, "(objectclass=dcmNetworkAE)", SearchControls.SUBTREE_SCOPE));
		// The filter value dicom matches both AEs although their references hold full DNs starting
		// with cn=dicom.
		assertEquals(List.of(Ae, scu), search(Base, "(dicomNetworkConnectionReference=dicom)", SearchControls.SUBTREE_SCOPE));
		assertEquals(List.of("dicomDeviceName=storescu,"+Devs), search(Devs, "(&(objectclass=dicomDevice)(dicomDeviceName=storescu))", SearchControls.SUBTREE_SCOPE));
		assertEquals(List.of("cn=tls,cn=Network,"+Base), search(Base, "(cn=tls)", SearchControls.SUBTREE_SCOPE));
		// With an empty filter, object scope yields the base entry by itself.
		assertEquals(List.of(Ae), search(Ae, "", SearchControls.OBJECT_SCOPE));
		// object scope: the base alone; one level: its children alone, the AEs under <AEs> among them, whatever follows <AEs>
		String dev = "dicomDeviceName=storescu,"+Devs;
		assertEquals(List.of(Devs), search(Devs, "", SearchControls.OBJECT_SCOPE));
		assertEquals(List.of("dicomDeviceName=dcmqrscp,"+Devs, dev), search(Devs, "", SearchControls.ONELEVEL_SCOPE));
		assertEquals(List.of(scu, "cn=Rules,"+dev), search(dev, "", SearchControls.ONELEVEL_SCOPE));
		// AEs lie three levels below the base: not one level, though the AEs node comes first
		assertEquals(List.of(), search(Base, "(objectclass=dicomNetworkAE)", SearchControls.ONELEVEL_SCOPE));
		// Null controls still reach the AE two levels down; getName is relative to the search
		// base, unlike getNameInNamespace.
		NamingEnumeration<SearchResult> en = AttrsUtils.searchAttributes(root(), Devs, "(cn=STORESCU)", null);
		assertEquals("dicomAETitle=STORESCU,dicomDeviceName=storescu", en.next().getName());
		en = AttrsUtils.searchAttributes(root(), "dc=dcm4che,dc=org", "(cn=x)", null);
		assertEquals(Base, en.next().getNameInNamespace());
		String aes = "(objectclass=dicomNetworkAE)";
		// Two runs of the same search compare equal; a different result set does not.
		assertTrue(AttrsUtils.compare(AttrsUtils.searchAttributes(root(), Devs, aes, null), AttrsUtils.searchAttributes(root(), Devs, aes, null)));
		assertFalse(AttrsUtils.compare(AttrsUtils.searchAttributes(root(), Devs, aes, null), AttrsUtils.searchAttributes(root(), Devs, "(cn=STORESCU)", null)));
		// a requested attribute that the node lacks is empty: printed as [], the copy keeps every result
		SearchControls cons = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, new String[] {"dicomAETitle", "none"}, false, false);
		assertEquals("[{\"cn\":null,\"na\":\"dicomAETitle=DCMQRSCP,dicomDeviceName=dcmqrscp\",\"ns\":\""+Ae+"\",\"attrs\":{\"none\":[],\"dicomAETitle\":\"DCMQRSCP\"}}]",
			AttrsUtils.toJSONArray(AttrsUtils.searchAttributes(root(), Devs, "(objectclass=dcmNetworkAE)", cons)));
		// dbg must hand back results that still compare equal to a fresh run of the same search.
		assertTrue(AttrsUtils.compare(AttrsUtils.dbg(AttrsUtils.searchAttributes(root(), Devs, aes, cons)), AttrsUtils.searchAttributes(root(), Devs, aes, cons)));
	}
}
