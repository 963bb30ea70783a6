/*
 * Builds and resolves the values of an A2R2 values map, grouped by resource name and then by item
 * name. Callers add plain values or templates, optionally led by a "${mvmode:...}" prefix that
 * picks how several values are stored. The Dicom and XDS methods fill the templates from a KOS, a
 * study and its series, or from a parsed XDS document. The resolve methods rewrite every stored
 * item in place with override on, and handleUnresolvedValues then blanks whatever still holds a
 * variable. Adding, resolving and reading are skipped, or give null, while the map is null.
 */
package com.dalvelia.arc.handler.a2r2;

import com.dalvelia.arc.handler.common.VarFiller;
import com.dalvelia.ihe.a2r2.A2R2ValuesMap;
import com.dalvelia.ihe.a2r2.A2R2ValuesMap.MultiValueMode;
import com.dalvelia.ihe.a2r2.A2R2ValuesUtil;
import com.dalvelia.ihe.xds.base.XdsDocument;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;
import com.dalvelia.ihe.xds.valuereader.parser.XdsDocValueParser;
import com.dalvelia.ihe.xds.var.XdsDocValueVarFiller;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;

/**
 * Common Access to A2R2 Values
 */
public class A2R2ValuesFiller
{
	/**
	 * Resource names that group items in the map; the Metadata, Transaction and Dicom shortcut
	 * methods each pick one of these.
	 */
	public final static String ResourceAuditEventMetadata = "AuditEventMetadata";
	public final static String ResourceTransaction = "Transaction";
	public final static String ResourceDicom = "Dicom";

	/**
	 * Marks a value that still holds a variable; handleUnresolvedValues blanks any value
	 * containing it.
	 */
	public static final String VariableIndicator = "${";

	/**
	 * An optional "${mvmode:<mode>}" prefix of a value selects how the map stores several values.
	 */
	public static final String MultiValueModeStart = "${mvmode:";
	/**
	 * Lengths used by parseMultiValueMode to cut the mode text and the remaining value out of a
	 * prefixed value.
	 */
	public static final int MultiValueModeStartLength = MultiValueModeStart.length();
	public static final String MultiValueModeEnd = "}";
	public static final int MultiValueModeEndLength = MultiValueModeEnd.length();
	public static final String MultiValueModeDelimiter = "delimiter";
	public static final String MultiValueModeIndex = "index";
	/**
	 * Mode used when a value has no usable prefix, taken from the map class so both use the same
	 * default.
	 */
	public static final MultiValueMode DefaultMultiValueMode = A2R2ValuesMap.DefaultMultiValueMode;

	/**
	 * May be null, including through setValues; every add, resolve and get method checks it first.
	 */
	protected A2R2ValuesMap values;

	/**
	 * Starts with an empty map of its own.
	 */
	public A2R2ValuesFiller()
	{
		this(new A2R2ValuesMap());
	}

	/**
	 * Keeps a reference to the given map, so additions go straight into the caller's map.
	 */
	public A2R2ValuesFiller(A2R2ValuesMap values)
	{
		this.values = values;
	}

	public A2R2ValuesMap getValues()
	{
		return values;
	}

	public void setValues(A2R2ValuesMap values)
	{
		this.values = values;
	}

	public void addA2R2Value(String resourceName, String itemName, String itemValue)
	{
		addA2R2Value(resourceName, itemName, itemValue, false);
	}
	
	/**
	 * override is handed to the map as given; the shorter overload uses false.
	 */
	public void addA2R2Value(String resourceName, String itemName, String itemValue, boolean override)
	{
		if (values != null)
			values.addResourceItem(resourceName, itemName, itemValue, override);
	}

	public void addA2R2Values(String resourceName, String itemName, String[] itemValues, boolean override, MultiValueMode mvMode)
	{
		if (values != null)
			values.addResourceItems(resourceName, itemName, itemValues, override, mvMode);
	}

	/**
	 * Overloads without a mode leave the multi-value mode to the map; those without override pass
	 * false.
	 */
	public void addA2R2Values(String resourceName, String itemName, String[] itemValues, boolean override)
	{
		if (values != null)
			values.addResourceItems(resourceName, itemName, itemValues, override);
	}

	public void addA2R2Values(String resourceName, String itemName, String[] itemValues)
	{
		if (values != null)
			values.addResourceItems(resourceName, itemName, itemValues, false);
	}

	public void addA2R2Values(String resourceName, String itemName, List<String> itemValues, boolean override, MultiValueMode mvMode)
	{
		if (values != null)
			values.addResourceItems(resourceName, itemName, itemValues, override, mvMode);
	}

	public void addA2R2Values(String resourceName, String itemName, List<String> itemValues, boolean override)
	{
		if (values != null)
			values.addResourceItems(resourceName, itemName, itemValues, override);
	}

	public void addA2R2Values(String resourceName, String itemName, List<String> itemValues)
	{
		if (values != null)
			values.addResourceItems(resourceName, itemName, itemValues, false);
	}

	/**
	 * Returns null when no map is set, otherwise whatever the map holds for that resource and
	 * item.
	 */
	public String getA2R2Value(String resourceName, String itemName)
	{
		String value = null;

		if (values != null)
			value = values.getResourceItem(resourceName, itemName);

		return value;
	}

	public void addA2R2ValueMetadata(String itemName, String itemValue)
	{
		addA2R2Value(ResourceAuditEventMetadata, itemName, itemValue);
	}

	public void addA2R2ValuesMetadata(String itemName, String[] itemValues)
	{
		addA2R2Values(ResourceAuditEventMetadata, itemName, itemValues);
	}

	public void addA2R2ValueTransaction(String itemName, String itemValue)
	{
		addA2R2Value(ResourceTransaction, itemName, itemValue);
	}

	public void addA2R2ValuesTransaction(String itemName, String[] itemValues)
	{
		addA2R2Values(ResourceTransaction, itemName, itemValues);
	}

	/**
	 * These Dicom shortcuts store literal values; the template-filling overloads follow.
	 */
	public void addA2R2ValueDicom(String itemName, String itemValue)
	{
		addA2R2Value(ResourceDicom, itemName, itemValue, false);
	}
	
	public void addA2R2ValueDicom(String itemName, String itemValue, boolean override)
	{
		addA2R2Value(ResourceDicom, itemName, itemValue, override);
	}

	public void addA2R2ValuesDicom(String itemName, String[] itemValues)
	{
		addA2R2Values(ResourceDicom, itemName, itemValues, false);
	}
	
	public void addA2R2ValuesDicom(String itemName, String[] itemValues, boolean override)
	{
		addA2R2Values(ResourceDicom, itemName, itemValues, override);
	}
	
	/**
	 * The template overloads below all funnel into the eight-argument version, defaulting the
	 * resource to Dicom and both override and multiple to false.
	 */
	public void addA2R2ValueDicom(String itemName, String itemValue, Attributes sty, Attributes kos, List<Attributes> sers) throws ConfigurationException
	{
		addA2R2ValueDicom(itemName, itemValue, false, sty, kos, sers, false);
	}

	public void addA2R2ValueDicom(String itemName, String itemValue, boolean override, Attributes sty, Attributes kos, List<Attributes> sers) throws ConfigurationException
	{
		addA2R2ValueDicom(itemName, itemValue, override, sty, kos, sers, false);
	}
	
	public void addA2R2ValueDicom(String itemName, String itemValue, Attributes sty, Attributes kos, List<Attributes> sers, boolean multiple) throws ConfigurationException
	{
		addA2R2ValueDicom(itemName, itemValue, false, sty, kos, sers, multiple);
	}

	public void addA2R2ValueDicom(String itemName, String itemValue, boolean override, Attributes sty, Attributes kos, List<Attributes> sers, boolean multiple) throws ConfigurationException
	{
		addA2R2ValueDicom(ResourceDicom, itemName, itemValue, override, sty, kos, sers, multiple);
	}

	public void addA2R2ValueDicom(String resourceName, String itemName, String itemValue, Attributes sty, Attributes kos, List<Attributes> sers) throws ConfigurationException
	{
		addA2R2ValueDicom(resourceName, itemName, itemValue, false, sty, kos, sers, false);
	}

	public void addA2R2ValueDicom(String resourceName, String itemName, String itemValue, boolean override, Attributes sty, Attributes kos, List<Attributes> sers)
			throws ConfigurationException
	{
		addA2R2ValueDicom(resourceName, itemName, itemValue, override, sty, kos, sers, false);
	}

	/**
	 * itemValue is a template filled from the KOS, the study and the series. A null result is
	 * passed on unchanged. An optional "${mvmode:...}" prefix is split off before the variables are
	 * filled, so the prefix itself is never filled as a variable.
	 */
	public void addA2R2ValueDicom(String resourceName, String itemName, String itemValue, boolean override, Attributes sty, Attributes kos, List<Attributes> sers, boolean multiple)
			throws ConfigurationException
	{
		if (values != null)
		{
			String[] multiValueInfo = parseMultiValueMode(itemValue);
			itemValue = multiValueInfo[0];
			// The mode text must name a MultiValueMode constant after upper-casing, or valueOf
			// throws IllegalArgumentException. For "${mvmode:index}${x}", parseMultiValueMode
			// gives the template "${x}" and the mode text "INDEX".
			MultiValueMode mvMode = MultiValueMode.valueOf(multiValueInfo[1]);
			// The KOS is passed before the study, the reverse of this method's parameter order.
			String[] value = VarFiller.fill(itemValue, kos, sty, sers, multiple);

			// A single filled value may itself encode several values; when VarFiller recognises
			// the encoding, the value is split into an array before it is stored.
			if (value != null && value.length == 1)
			{
				String singleMultiValue = value[0];
				if (VarFiller.isMultiValue(singleMultiValue))
				{
					value = VarFiller.parseMultiValue(singleMultiValue);
				}
			}
			addA2R2Values(resourceName, itemName, value, override, mvMode);
		}
	}

	/**
	 * Re-fills every stored item of every resource from the DICOM objects, replacing each template
	 * with its result (override on, multiple on).
	 */
	public void resolveA2R2ValuesDicom(Attributes sty, Attributes kos, List<Attributes> sers) throws ConfigurationException
	{
		if (values != null)
		{
			for (Map.Entry<String, Map<String, String>> currentResource : values.getValues().entrySet())
			{
				String resourceName = currentResource.getKey();
	            Map<String, String> resourceItems = currentResource.getValue();
	            // Items are walked from a copy because each addA2R2ValueDicom call writes back
	            // into this same live item map.
	            Map<String, String> resourceItemsTmp = new HashMap<String, String>(resourceItems);
	            
	            if (resourceItems != null && !resourceItems.isEmpty())
	            {
		            for (Map.Entry<String, String> currentResourceItem : resourceItemsTmp.entrySet())
		            {
		            	String resourceItemName = currentResourceItem.getKey();
		            	String resourceItemValue = currentResourceItem.getValue();
		            	addA2R2ValueDicom(resourceName, resourceItemName, resourceItemValue, true, sty, kos, sers, true);
		            }
	            }
			}
		}
	}
	
	public void resolveA2R2ValuesXdsDocument(XdsStoreSoapReq soap) throws ConfigurationException
	{
		// Without a request, a submission set or a document, the values stay as they are.
		if (soap != null && soap.getSubmissionSetCount() > 0)
		{
			XdsStoreSoapReq.XdsStoreSubmissionSet submissionSet = soap.getSubmissionSet(0);	
			if (submissionSet != null && submissionSet.getDocumentCount() > 0)
			{
				XdsStoreSoapReq.XdsStoreDocument xdsDocument = submissionSet.getDocument(0);
				if (xdsDocument != null)
				{
					// only the first document of the first submission set is used
					resolveA2R2ValuesXdsDocument(xdsDocument);
				}
			}
		}
	}
	
	public void resolveA2R2ValuesXdsDocument(XdsDocument xdsDocument) throws ConfigurationException
	{
		if (values != null && xdsDocument != null)
		{
			// The document is parsed once, and the same parser serves every item below.
			XdsDocValueParser parser = new XdsDocValueParser(xdsDocument);
			parser.parse();
			
			for (Map.Entry<String, Map<String, String>> currentResource : values.getValues().entrySet())
			{
				String resourceName = currentResource.getKey();
	            Map<String, String> resourceItems = currentResource.getValue();
	            Map<String, String> resourceItemsTmp = new HashMap<String, String>(resourceItems);
	            
	            if (resourceItems != null && !resourceItems.isEmpty())
	            {
		            for (Map.Entry<String, String> currentResourceItem : resourceItemsTmp.entrySet())
		            {
		            	String resourceItemName = currentResourceItem.getKey();
		            	String resourceItemValue = currentResourceItem.getValue();
		            	// Override is on so that each resolved value replaces its template.
		            	addA2R2ValueXdsDocument(resourceName, resourceItemName, resourceItemValue, true, parser, true);
		            }
	            }
			}
		}
	}

	/**
	 * Resolves one template against the parsed document: a null or blank resolution stores a null
	 * array, a multi-value encoding is split, and any other text is stored as a single value.
	 */
	public void addA2R2ValueXdsDocument(String resourceName, String itemName, String itemValue, boolean override, XdsDocValueParser xdsDocParser, boolean multiple) throws ConfigurationException
	{
		if (values != null)
		{
			String[] value = null;
			String[] multiValueInfo = parseMultiValueMode(itemValue);
			itemValue = multiValueInfo[0];
			MultiValueMode mvMode = MultiValueMode.valueOf(multiValueInfo[1]);
			
			String singleMultiValue = XdsDocValueVarFiller.resolve(itemValue, xdsDocParser);
			if (singleMultiValue != null && !singleMultiValue.trim().isEmpty())
			{
				if (XdsDocValueVarFiller.isMultiValue(singleMultiValue))
				{
					value = XdsDocValueVarFiller.parseMultiValue(singleMultiValue);
				}
				else
				{
					value = new String[]{ singleMultiValue };
				}
			}
			addA2R2Values(resourceName, itemName, value, override, mvMode);
		}
	}
	
	/**
	 * Stores the formatted time under the "datetime" metadata item without override.
	 */
	public void setA2R2ValueMetadataDateTime(Date date)
	{
		addA2R2ValueMetadata("datetime", A2R2ValuesUtil.createDateTime(date));
	}

	/**
	 * Stored under the Transaction resource without override.
	 */
	public void setA2R2ValueContextId(String contextId)
	{
		addA2R2Value(ResourceTransaction, A2R2ResourceItem.ContextId, contextId);
	}

	/**
	 * Null when no map is set or no context id has been stored.
	 */
	public String getA2R2ValueContextId()
	{
		return getA2R2Value(ResourceTransaction, A2R2ResourceItem.ContextId);
	}
	
	/**
	 * Adds a msgID to this filler's own map; does nothing while the map is null.
	 */
	public void populateDefinedAuditEventMetadata()
	{
		populateDefinedAuditEventMetadata(values);
	}
	
	/**
	 * Clears every value that still contains an unresolved variable.
	 */
	public void handleUnresolvedValues() throws Exception
	{
		// Call this after the resolve methods, because called before them it would blank the
		// templates they need. For example, an item left as "${study_date}" is overwritten with ""
		// using override, while null and empty values are kept.
		if (values != null)
		{
			for (Map.Entry<String, Map<String, String>> currentResource : values.getValues().entrySet())
			{
				String resourceName = currentResource.getKey();
	            Map<String, String> resourceItems = currentResource.getValue();
	            Map<String, String> resourceItemsTmp = new HashMap<String, String>(resourceItems);
	            
	            if (resourceItems != null && !resourceItems.isEmpty())
	            {
		            for (Map.Entry<String, String> currentResourceItem : resourceItemsTmp.entrySet())
		            {
		            	String resourceItemName = currentResourceItem.getKey();
		            	String resourceItemValue = currentResourceItem.getValue();
		            	if ((resourceItemValue != null && !resourceItemValue.isEmpty()) && resourceItemValue.contains(VariableIndicator))
		    			{
		            		addA2R2Value(resourceName, resourceItemName, "", true);
		    			}
		            }
	            }
			}
		}
	}
	
	/**
	 * Adds a freshly created message id under the "msgID" metadata item; a null map is ignored.
	 */
	public static void populateDefinedAuditEventMetadata(A2R2ValuesMap a2r2Values)
	{
		if (a2r2Values != null)
		{
			a2r2Values.addResourceItem(ResourceAuditEventMetadata, "msgID", A2R2ValuesUtil.createMsgId());
		} 
	}

	// Splits an optional "${mvmode:...}" prefix off the value; returns { value, upper-cased mode }
	protected String[] parseMultiValueMode(String itemValue)
	{
		// Null, blank and unprefixed values keep the default mode and come back unchanged.
		String mvMode = DefaultMultiValueMode.name();
		if (itemValue != null && !itemValue.trim().isEmpty())
		{
			int indexStart = itemValue.indexOf(MultiValueModeStart);
			if (indexStart >= 0)
			{
				// The first "}" in the value is taken as the end of the prefix:
				// "${mvmode:delimiter}${a}" gives mode "DELIMITER" and value "${a}". With no "}"
				// at all, the value keeps its prefix and the default mode.
				int indexEnd = itemValue.indexOf(MultiValueModeEnd);
				if (indexEnd > 0)
				{
					mvMode = itemValue.substring(indexStart + MultiValueModeStartLength, indexEnd);
					mvMode = mvMode.toUpperCase();
					itemValue = itemValue.substring(indexEnd + MultiValueModeEndLength);
				}
			}
		}
		return new String[]{ itemValue, mvMode };
	}
}
