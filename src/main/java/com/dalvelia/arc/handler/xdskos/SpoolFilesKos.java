/*
 * Thin adapters that take the rule's common name and delegate spool-file naming, creation and
 * parsing to SpoolFiles. createProcessing also gets the KOS creation directory from the AE
 * extension, asking for it to be created. The same service and rule must be used when creating and
 * when filtering or parsing, because the common name is part of the file name match.
 */
package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.arc.handler.IArcHandlerInfoSource;
import com.dalvelia.arc.handler.common.SpoolFiles;
import com.dalvelia.arc.handler.config.kos.KosAEExtension;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class SpoolFilesKos {

	/**
	 * Creates a new Filefilter for finding spool files referencing the provided
	 * IArcHandlerInfoSource.
	 *
	 * @param service
	 *            service name
	 * @param rule
	 *            rule providing the caller's cn
	 * @return a {@link SpoolFiles.RuleFilter}
	 */
	public static FileFilter createRuleFilter(String service, IArcHandlerInfoSource rule) {
		return new SpoolFiles.RuleFilter(service, rule.getCommonName());
	}

	public static File createProcessing(String service, KosAEExtension kosAEE, IArcHandlerInfoSource rule, String styUid, String serUid) throws IOException {
		// Passes true so the directory is requested to be created before use. An IOException from
		// either call goes to the caller.
		return SpoolFiles.createProcessing(service, kosAEE.getKOSCreationDirectoryPath(true), rule.getCommonName(), styUid, serUid);
	}

	public static SpoolFiles.Info parseProcessing(String service, IArcHandlerInfoSource rule, File spoolFile) {
		return SpoolFiles.parseProcessing(service, rule.getCommonName(), spoolFile);
	}

	public static File createFileSucc(File logFolder, String service, IArcHandlerInfoSource rule, String styUid) {
		return SpoolFiles.createFileSucc(logFolder, service, rule.getCommonName(), styUid);
	}

	public static File createFileFailed(File logFolder, String service, IArcHandlerInfoSource rule, String styUid) {
		return SpoolFiles.createFileFailed(logFolder, service, rule.getCommonName(), styUid);
	}
}
