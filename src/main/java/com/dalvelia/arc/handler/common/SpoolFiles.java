/*
 * Builds, filters and parses spool and log file names, and reads, writes and merges their JSON
 * content. Processing files are named time-service-rule-studyUid-seriesUid.jsn and log files
 * time-service[-name]-studyUid.jsn, with time taken from System.currentTimeMillis(). The filters
 * share ServiceFilter.checkService, which looks for the service right after the first dash and
 * returns the index of the dash after it, and the parse methods repeat the same index walk.
 * Successful log files go into day subfolders named yyyy-MM-dd, and ObsoleteFolderFilter picks out
 * those older than a limit by parsing that name back. mergeInfos folds several spool files into
 * one JSON object through SpoolInfo.merge.
 */
package com.dalvelia.arc.handler.common;

import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.string.ChS;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpoolFiles {

	protected static final Logger Log = LoggerFactory.getLogger(SpoolFiles.class);

	public static abstract class ServiceFilter implements FileFilter {
		
		protected String service;
		public ServiceFilter(String service) {
    		this.service = service;
		}
		
		protected int checkService(String name, int idxTime) {
			return checkService(service, name, idxTime);
		}
		
		/**
		 * Returns the index of the dash that ends the service field, or -1 when the text after the
		 * time dash does not begin with service. Example: for "1000-svc-rule-sty-ser.jsn" idxTime
		 * is 4 and "svc" starts at 5, so the result is indexOf('-', 5) = 8. The match is only a
		 * prefix test, and a name with no later dash also yields -1 from indexOf.
		 */
		public static int checkService(String service, String name, int idxTime) {
			if(! name.startsWith(service, idxTime+1))
				return -1;
			return name.indexOf('-', idxTime+1);
		}
	}

	
	public static class RuleFilter extends ServiceFilter {
		
		protected String ruleName;
		public RuleFilter(String service, String ruleCommonName) {
    		super(service);
			ruleName = ruleCommonName;
		}
		
		@Override
		public boolean accept(File pathname) {
			if(pathname.isDirectory())
				return false;
			String name = pathname.getName();
			if(! name.endsWith(".jsn"))
				return false;
			// The time field ends at the first dash, so the fields after it must not contain
			// dashes for the index walk to find the right boundaries.
			int idxTime = name.indexOf('-');
			int idxName = checkService(name, idxTime);
			if(idxName < 0)
				return false;
			// The rule name must start right after the dash that ends the service field; like the
			// service check, this is only a prefix comparison.
			if(! name.startsWith(ruleName, idxName+1))
				return false;
			return true;
		}
	}
	
	
	public static class JsonFilter extends ServiceFilter {
		
		public JsonFilter(String service) {
    		super(service);
		}
		
		@Override
		public boolean accept(File pathname) {
			if(pathname.isDirectory())
				return false;
			String name = pathname.getName();
			if(! name.endsWith(".jsn"))
				return false;
			int idxTime = name.indexOf('-');
			int idxName = checkService(name, idxTime);
			if(idxName < 0)
				return false;
			return true;
		}
	}
	
	
	/**
	 * Accepts the service's .jsn files whose leading millisecond time is below limit; a
	 * non-numeric time prefix makes Long.parseLong throw NumberFormatException out of accept.
	 */
	public static class OlderThanFilter extends ServiceFilter {
		
		protected long limit;
		public OlderThanFilter(String service, long limit) {
    		super(service);
			this.limit = limit;
		}
		
		@Override
		public boolean accept(File pathname) {
			if(pathname.isDirectory())
				return false;
			String name = pathname.getName();
			if(! name.endsWith(".jsn"))
				return false;
			int idxTime = name.indexOf('-');
			int idxName = checkService(name, idxTime);
			if(idxName < 0)
				return false;
			String time = name.substring(0, idxTime);
			if(Long.parseLong(time) < limit)
				return true;
			return false;
		}
	}

	
	/**
	 * Accepts subdirectories whose name parses as a yyyy-MM-dd day (see createSubDirName) and
	 * whose midnight, in the default time zone, lies before limit; names that do not parse are
	 * rejected through the null returned by parseSubDir.
	 */
	public static class ObsoleteFolderFilter implements FileFilter {
		
		protected long limit;
		public ObsoleteFolderFilter(long limit) {
			this.limit = limit;
		}
		
		@Override
		public boolean accept(File path) {
			if(! path.isDirectory())
				return false;
			String pathname = path.getName();
			Date date = parseSubDir(pathname);
			if(date == null)
				return false;
			if(date.getTime() < limit)
				return true;
			return false;
		}
	}
	

	/**
	 * Only builds the File object and creates nothing on disk; the time-service-rule-sty-ser.jsn
	 * layout is what RuleFilter and parseProcessing read back.
	 */
	public static File createProcessing(String service, File spoolFolder, String ruleCommonName,
			String styUid, String serUid) throws IOException {
		String fName = System.currentTimeMillis() + "-" + service + "-" + ruleCommonName + "-"
			+ styUid + "-" + serUid + ".jsn";
		return new File(spoolFolder, fName);
	}
	

	public static class Info {
		
		/**
		 * SimpleDateFormat is not thread-safe, so this shared instance is only used inside
		 * synchronized(df).
		 */
		protected static final SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss,SSS");
		public long time;
		public String styUid;

		public Info(long time, String styUid) {
			this.time = time;
			this.styUid = styUid;
		}

		public String toString() {
			synchronized (df) {
				return df.format(new Date(this.time)) + " " + styUid;
			}
		}
	}
	

	/**
	 * Returns the leading time in milliseconds, or -1 when the file does not belong to the given
	 * service.
	 */
	public static long parseTime(String service, File file) {
		String name = file.getName();
		int idxTime = name.indexOf('-');
		int idxName = ServiceFilter.checkService(service, name, idxTime);
		if(idxName < 0)
			return -1;
		return Long.parseLong(name.substring(0, idxTime));
	}

	
	/**
	 * Needs a dash in the name: without one idxTime is -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public static long parseTime(File file) {
		String name = file.getName();
		int idxTime = name.indexOf('-');
		return Long.parseLong(name.substring(0, idxTime));
	}
	

	public static com.dalvelia.arc.handler.common.SpoolFiles.Info parseProcessing(String service,
			String ruleCommonName, File file) {
		String name = file.getName();

		int idxTime = name.indexOf('-');
		int idxName = ServiceFilter.checkService(service, name, idxTime);
		if(idxName < 0)
			return null;
		if(! name.startsWith(ruleCommonName, idxName+1))
			return null;
		// idxRule is the dash after the rule name. Example: for "1000-svc-rule-sty-ser.jsn",
		// idxName is 8, idxRule is 8+1+4 = 13 and idxSty is 17, so the result holds time 1000 and
		// study "sty".
		int idxRule = idxName +1 +ruleCommonName.length();
		int idxSty = name.indexOf('-', idxRule+1);
		// If no dash follows the study field, as in a name without a series part, the study ends
		// where ".jsn" begins.
		if(idxSty == -1)
			idxSty = name.length() - ".jsn".length();

		String time = name.substring(0, idxTime);
		String sty = name.substring(idxRule+1, idxSty);

		return new com.dalvelia.arc.handler.common.SpoolFiles.Info(Long.parseLong(time), sty);
	}
	
	
	public static String parseRuleName(String service, File file) {
		String name = file.getName();
		int idxTime = name.indexOf('-');
		int idxServ = ServiceFilter.checkService(service, name, idxTime);
		if(idxServ < 0)
			return null;
		// The rule name runs from just after the service dash to the next dash, which is "rule" in
		// the example above.
		int idxRule = name.indexOf('-', idxServ+1);
		return name.substring(idxServ+1, idxRule);
	}
	
	
	/**
	 * Reads the second field without checking any service; with fewer than two dashes the
	 * substring call throws.
	 */
	public static String parseServiceName(File file) {
		String name = file.getName();
		int idxTime = name.indexOf('-');
		int idxServ = name.indexOf('-', idxTime+1);
		return name.substring(idxTime+1, idxServ);
	}

	
	public static String parseRuleName(File file) {
		String name = file.getName();
		int idxTime = name.indexOf('-');
		int idxServ = name.indexOf('-', idxTime+1);
		int idxRule = name.indexOf('-', idxServ+1);
		return name.substring(idxServ+1, idxRule);
	}


    protected static final DateFormat dfFolder = new SimpleDateFormat("yyyy-MM-dd");
	public static String createSubDirName() {
		synchronized (dfFolder) {
	    	return dfFolder.format(new Date());
		}
	}
	
	
	/**
	 * Any parse failure, including folder names that are not dates, yields null instead of an
	 * exception.
	 */
	private static Date parseSubDir(String path) {
		try {
			synchronized (dfFolder) {
				return dfFolder.parse(path);
			}
		} catch(Throwable th) {
			return null;
		}
	}
	
	
	public static File createFileSucc(File logFolder, String service, String name, String styUid) {
		// Successful logs are put into today's subfolder, which is created if absent, while
		// createFileFailed leaves failed ones directly in logFolder.
		File subFolder = new File(logFolder.getAbsolutePath() + File.separator + createSubDirName());
		subFolder.mkdirs();
		return new File(subFolder, createLogFilename(service, name, styUid));
	}

	
	public static File createFileFailed(File logFolder, String service, String name, String styUid) {
		logFolder.mkdirs();
		return new File(logFolder, createLogFilename(service, name, styUid));
	}
	

	/**
	 * A null name drops that field and gives time-service-styUid.jsn, so there the third field is
	 * the study uid and not a rule.
	 */
	protected static String createLogFilename(String service, String name, String styUid) {
		if(name != null) {
			return System.currentTimeMillis() + "-" + service +  "-" + name + "-" + styUid + ".jsn";
		} else {
			return System.currentTimeMillis() + "-" + service + "-" + styUid + ".jsn";
		}
	}
	
	
	public static void writeFile(File file, JSONObject cont) throws IOException {
        // Pretty-printed with a two-space indent and encoded as UTF-8; an existing file is
        // overwritten.
        byte[] buff = cont.toString(2).getBytes(ChS.UTF8);
        try (FileOutputStream fOut = new FileOutputStream(file)) {
            fOut.write(buff);
        }
	}
	
	
	public static JSONObject readFile(File file) throws IOException {
		String content = new String(FileUtils.readFile(file), ChS.UTF8);
		return new JSONObject(content);
	}

	
	/**
	 * An IOException while reading any file aborts the whole merge. A file whose content is not
	 * valid JSON, or lacks the structure merge needs, is only noted in error and skipped, possibly
	 * after merge has already applied part of it.
	 */
	public static JSONObject mergeInfos(List<File> styInfos) throws IOException {
		String error = null;
		
		JSONObject cont = new JSONObject();
		for(int i=0; i<styInfos.size(); i++) {
			try {
				SpoolInfo.merge(cont, new JSONObject(new String(FileUtils.readFile(styInfos.get(i)), ChS.UTF8)));
			} catch (JSONException jse) {
				if(error == null)
					error = styInfos.get(i).getName() + ": " + jse.toString();
				else
					error += ", " + styInfos.get(i).getName() + ": " + jse.toString();
			}
		}
		
		if(error != null) {
			String sta = cont.optString("sta", null);
			// A null status means no file got as far as contributing one, so the result is marked
			// as an error with the collected messages and "UNKNOWN" as its ext key; otherwise the
			// merged data stands and the broken files are only logged.
			if(sta == null) {
				Log.error("Unable to process spool files: " + error);
				SpoolInfo.setError(cont, SpoolError.SpoolfileError, error, "UNKNOWN");
			} else {
				Log.warn("Some spool files were broken: " + error);
			}
		}
		
		return cont;
	}
}
