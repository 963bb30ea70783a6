/*
 * Keeps one current day segment under a base folder and swaps it for a new one once that segment's
 * end time has passed. Each renewal closes the old segment, writes the new segment name to a
 * marker file, and deletes segment folders older than keepTimeMs.
 */
package com.dalvelia.tlog.elastic.base;

import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.file.FolderFilter;

import java.io.File;
import java.io.IOException;
import java.util.Date;

@SuppressWarnings("restriction")
public class ElasticBase {

	protected static final String LastSegmentFileName = "lastWriteSegement.stl";
	
	protected File baseFolder;
	protected ElasticSegment currSeg;
	protected long keepTimeMs;
	
	public ElasticBase(File baseFolder, long keepTimeMs) throws IOException {
		this.baseFolder = baseFolder;
		this.keepTimeMs = keepTimeMs;
		renewSegment();
	}

	/**
	 * Synchronized, so concurrent callers trigger at most one renewal per expiry; the returned
	 * segment is used after the lock is released.
	 */
	public synchronized ElasticSegment accessSegment() throws IOException {
		if (System.currentTimeMillis() > currSeg.getEndTime())
			renewSegment();
		return currSeg;
	}

	protected void renewSegment() throws IOException {
		if (currSeg != null)
			currSeg.close();
		currSeg = new ElasticSegment(baseFolder);
		File lastSegFile = new File(baseFolder, LastSegmentFileName);
		FileUtils.writeFile(lastSegFile, currSeg.getName().getBytes());
		// delete expired segments
		long now = System.currentTimeMillis();
		for (File f : baseFolder.listFiles(new FolderFilter())) {
			try {
				Date date = ElasticSegment.toDate(f.getName());
				// Age comes from the date parsed out of the folder name; a name that fails to
				// parse is printed and skipped, and the sweep goes on.
				if (now - date.getTime() > keepTimeMs && !f.getName().equals(currSeg.getName())) {
					FileUtils.deleteRek(f);
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}

	public void close()  throws IOException {
		currSeg.close();
	}


}
