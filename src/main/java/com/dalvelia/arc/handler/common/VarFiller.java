package com.dalvelia.arc.handler.common;

import com.dalvelia.arc.handler.common.varfiller.function.VarFillerFunction;
import com.dalvelia.arc.handler.common.varfiller.function.impl.VarFillerFunctionAdmissionIdLogic1;
import com.dalvelia.arc.handler.common.varfiller.function.impl.VarFillerFunctionAdmissionIdLogic2;
import com.dalvelia.arc.handler.common.varfiller.function.impl.VarFillerFunctionAllInstitutionNames;
import com.dalvelia.arc.handler.common.varfiller.function.impl.VarFillerFunctionElgaXdsKosAuthor;
import com.dalvelia.arc.handler.common.varfiller.function.impl.VarFillerFunctionValueChanger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.util.TagUtils;

/**
 * Fills templates from DICOM data. Tokens:
 * <ul>
 * <li>${dtag:&lt;path&gt;} - value of the KOS, ${dtag:Qry.&lt;path&gt;} - value of the query set (the
 * study, per series merged with that series). A path is a keyword or a tag, or a sequence path
 * such as "ProcedureCodeSequence.CodeValue" (first items).</li>
 * <li>${func:&lt;Id&gt;[::&lt;param&gt;...]} - the VarFillerFunction with that Id, given the query set
 * (its fill(dcm, parameters)).</li>
 * </ul>
 * Tokens may be nested; inner tokens are filled first. Other tokens (e.g. ${mmv:...}) are left as
 * they are for later resolvers. A value that is absent fills as "". Several values of one token
 * are packed into one string, separated by '\', the DICOM value delimiter.
 */
public class VarFiller {

	public static final String TokenStart = "${";
	public static final String TokenEnd = "}";
	public static final String TokenDcmTag = "dtag:";
	public static final String TokenFunction = "func:";
	public static final String QueryPrefix = "Qry.";
	public static final String ParameterDelimiter = "::";
	public static final String MultiValueDelimiter = "\\";

	protected static final Map<String, VarFillerFunction> Functions = new HashMap<String, VarFillerFunction>();
	static {
		addFunction(new VarFillerFunctionAdmissionIdLogic1());
		addFunction(new VarFillerFunctionAdmissionIdLogic2());
		addFunction(new VarFillerFunctionElgaXdsKosAuthor());
		addFunction(new VarFillerFunctionValueChanger());
		addFunction(new VarFillerFunctionAllInstitutionNames());
	}

	protected static void addFunction(VarFillerFunction function) {
		Functions.put(function.getId(), function);
	}

	/**
	 * Same as fill(tpl, kos, sty, sers, false, false).
	 */
	public static String[] fill(String tpl, Attributes kos, Attributes sty, List<Attributes> sers) throws ConfigurationException {
		return fill(tpl, kos, sty, sers, false, false);
	}

	public static String[] fill(String tpl, Attributes kos, Attributes sty, List<Attributes> sers, boolean multiple) throws ConfigurationException {
		return fill(tpl, kos, sty, sers, multiple, false);
	}

	/**
	 * Fills tpl against the study merged with each series (the study alone without series) and
	 * keeps the distinct non-blank values in series order. multiple true gives them one by one;
	 * multiple false gives one value that packs them. With no such value the result is the blank
	 * value, or null if nullIfEmpty is set; a null template gives null.
	 */
	public static String[] fill(String tpl, Attributes kos, Attributes sty, List<Attributes> sers, boolean multiple, boolean nullIfEmpty)
			throws ConfigurationException {
		if (tpl == null)
			return null;
		List<String> values = new ArrayList<String>(1);
		String blank = null;
		for (int i = 0; i < Math.max(1, sers == null ? 0 : sers.size()); i++) {
			Attributes qry = sty;
			if (sers != null && !sers.isEmpty()) {
				qry = new Attributes();
				if (sty != null)
					qry.addAll(sty);
				qry.addAll(sers.get(i));
			}
			String value = fill(tpl, kos, qry);
			if (value.trim().isEmpty())
				blank = blank == null ? value : blank;
			else if (!values.contains(value))
				values.add(value);
		}
		if (values.isEmpty())
			return nullIfEmpty ? null : new String[] { blank };
		return multiple ? values.toArray(new String[values.size()]) : new String[] { String.join(MultiValueDelimiter, values) };
	}

	/**
	 * Fills tpl once, ${dtag:..} from kos, ${dtag:Qry...} and functions from qry; null stays null.
	 */
	public static String fill(String tpl, Attributes kos, Attributes qry) throws ConfigurationException {
		if (tpl == null)
			return null;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		int start;
		while ((start = tpl.indexOf(TokenStart, pos)) >= 0) {
			int end = MultiMapsValueResolver.getIndexOfClosingBracket(tpl, start);
			if (end < 0)
				throw new ConfigurationException("Malformed pattern specified: '" + tpl + "'");
			sb.append(tpl, pos, start);
			String var = fill(tpl.substring(start + TokenStart.length(), end), kos, qry);
			String value = resolve(var, kos, qry);
			sb.append(value != null ? value : TokenStart + var + TokenEnd);
			pos = end + TokenEnd.length();
		}
		return sb.append(tpl.substring(pos)).toString();
	}

	/**
	 * The value of one token without "${" and "}", or null for a token this filler does not know.
	 */
	protected static String resolve(String var, Attributes kos, Attributes qry) throws ConfigurationException {
		if (var.startsWith(TokenDcmTag)) {
			String path = var.substring(TokenDcmTag.length());
			if (path.startsWith(QueryPrefix))
				return getValue(qry, path.substring(QueryPrefix.length()));
			return getValue(kos, path);
		}
		if (var.startsWith(TokenFunction)) {
			String[] parts = var.substring(TokenFunction.length()).split(ParameterDelimiter, -1);
			VarFillerFunction function = Functions.get(parts[0]);
			if (function == null)
				throw new ConfigurationException("Unknown function '" + parts[0] + "' in '" + var + "'");
			String[] parameters = new String[parts.length - 1];
			System.arraycopy(parts, 1, parameters, 0, parameters.length);
			return pack(function.fill(qry, parameters));
		}
		return null;
	}

	protected static String getValue(Attributes dcm, String path) throws ConfigurationException {
		int[] tags;
		try {
			tags = TagUtils.parseTagPath(path);
		} catch (RuntimeException e) {
			throw new ConfigurationException("Invalid DICOM tag specified: '" + path + "'");
		}
		for (int i = 0; dcm != null && i < tags.length - 1; i++) {
			Sequence seq = dcm.getSequence(tags[i]);
			dcm = seq == null || seq.isEmpty() ? null : seq.get(0);
		}
		return dcm == null ? "" : pack(dcm.getStrings(tags[tags.length - 1]));
	}

	protected static String pack(String[] values) {
		return values == null ? "" : String.join(MultiValueDelimiter, values);
	}

	/**
	 * True if value packs several values.
	 */
	public static boolean isMultiValue(String value) {
		return value != null && value.contains(MultiValueDelimiter);
	}

	public static String[] parseMultiValue(String value) {
		return value.split("\\\\", -1);
	}
}
