/*
 * Stand-in for the IHE actors' client library: the APPC code server. appc.csv in its folder holds
 * one code a line, "axis;name;code;display;description" (axis: modality, laterality, procedure or
 * anatomy; # starts a comment). A query answers the axis's rows as {name, code, display,
 * description}; the caller caches whole axes, so the asked code does not narrow the answer.
 */
package com.dalvelia.ihe.codeserver.appc;

import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppcCodeQueryServer extends IheServer {

	public static final String CodesFile = "appc.csv";

	protected final AppcCodeQueryServerCfg cfg;

	public AppcCodeQueryServer(AppcCodeQueryServerCfg cfg) throws IheServerExceptionInvalidConfig {
		super(cfg);
		this.cfg = cfg;
	}

	public AppcCodeQueryServerCfg getCfg() {
		return cfg;
	}

	public List<String[]> getAppcCodesModality(String code) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed {
		return codes("modality");
	}

	public List<String[]> getAppcCodesLaterality(String code) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed {
		return codes("laterality");
	}

	public List<String[]> getAppcCodesProcedure(String code) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed {
		return codes("procedure");
	}

	public List<String[]> getAppcCodesAnatomy(String code) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed {
		return codes("anatomy");
	}

	protected List<String[]> codes(String axis) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed {
		byte[] data = read(CodesFile);
		if (data == null) throw new IheServerExceptionIoFailed("No " + CodesFile + " at " + getUrl());
		List<String[]> ret = new ArrayList<String[]>();
		for (String line : new String(data, StandardCharsets.UTF_8).split("\r?\n")) {
			String[] cells = line.split(";", -1);
			if (line.startsWith("#") || cells.length < 5 || !cells[0].trim().equalsIgnoreCase(axis)) continue;
			ret.add(Arrays.copyOfRange(cells, 1, 5));
		}
		return ret;
	}
}
