/*
 * Represents one day's storage folder, named from local midnight, holding a Lucene metadata index,
 * a blob buffer and a segment info file. Construction creates the folder or reopens it, so a
 * restart on the same day appends to the same index and buffer folder. Publishing writes the blobs
 * to the buffer first, then indexes the metadata with the references that write returned. Closing
 * marks the info file readOnly and then closes both stores.
 */
package com.dalvelia.tlog.elastic.base;

import com.dalvelia.tlog.Blob;
import com.dalvelia.tlog.BlobBinary;
import com.dalvelia.tlog.elastic.PublisherHandlerElastic;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class ElasticSegment {

	private static final Logger Log = LoggerFactory.getLogger(PublisherHandlerElastic.class);
	
	protected static final String SegmentInfoFileName = "segmentInfo.stl"; 
	/**
	 * SimpleDateFormat is not thread-safe, so every use of this shared instance is synchronized on
	 * it.
	 */
	protected static final DateFormat df = new SimpleDateFormat("yy.MM.dd_HH.mm");
	
	protected String name; // as time stamp: "16.04.02_00.00-00.00"
	protected long begTime;  // begin of segment, aligned to day
	protected long pubTime;  // taken from an existing segment info file, otherwise the begin of segment
	protected long endTime;  // end of segment, one day after begin
	protected File segmentFolder;
	protected ElasticMetadata metadata;
	protected ElasticBuffer buffer;
	
	public static Date toDate(String name) throws ParseException {
		// Drops everything from the last '-', e.g. "16.04.02_00.00-00.00" parses from
		// "16.04.02_00.00"; a name without '-' throws StringIndexOutOfBoundsException.
		String datePart = name.substring(0, name.lastIndexOf('-'));
		Date date;
		synchronized (df) {
			date = df.parse(datePart);
		}
		return date;
	}
	
	public ElasticSegment(File baseFolder) throws IOException {
		Calendar now = Calendar.getInstance();
		now.set(Calendar.MILLISECOND, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.HOUR_OF_DAY, 0);
		synchronized (df) {
			name = df.format(now.getTime()) + "-00.00";
		}
		pubTime = now.getTimeInMillis();
		begTime = now.getTimeInMillis();
		// Adding one calendar day puts endTime at the next local midnight even on daylight-saving
		// days, which are not 24 hours long.
		now.add(Calendar.DAY_OF_MONTH, 1);
		endTime = now.getTimeInMillis();
		segmentFolder = new File(baseFolder, name);
		// mkdir returns false when the folder already exists from earlier in the day.
		boolean created = segmentFolder.mkdir();
		if (Log.isDebugEnabled()) Log.debug("Current segment is " + name + " valid until " + new Date(endTime) + ". Created: " + created);
		metadata = new ElasticMetadata(segmentFolder);
		buffer = new ElasticBuffer(segmentFolder);
		(new File(segmentFolder, ".lock")).createNewFile();
		openSegmentInfoFile();
	}

	public String getName() {
		return name;
	}

	public long getEndTime() {
		return endTime;
	}

	protected void openSegmentInfoFile() throws IOException {
		File segInfoFile = new File(segmentFolder, SegmentInfoFileName);
		segInfoFile.createNewFile();
		String content = new String(FileUtils.readFile(segInfoFile));
		if (!content.isEmpty()) {
			// An existing file starts with its pubTime followed by ';', so that earlier value
			// replaces this instance's midnight default; if ';' is missing or first, the current
			// time is used.
			int idx = content.indexOf(';');
			pubTime = (idx > 0) ? Long.parseLong(content.substring(0,idx)) : System.currentTimeMillis(); 
		}
		content = "" + pubTime + ";" + begTime + ";" + endTime + ";write";
		FileUtils.writeFile(segInfoFile, content.getBytes());
	}
	
	protected void closeSegmentInfoFile() throws IOException {
		File segInfoFile = new File(segmentFolder, SegmentInfoFileName);
		String content = "" + pubTime + ";" + begTime + ";" + endTime + ";readOnly";
		FileUtils.writeFile(segInfoFile, content.getBytes());
	}

	public void publish(JSONArray meta, List<Blob> data) throws IOException {
		// An empty publish still writes one zero-length placeholder blob, so the metadata document
		// always carries a BREF.
		if (data == null || data.isEmpty()) {
			data = new ArrayList<>(1);
			data.add(new BlobBinary(Blob.LogType.LongText, Blob.ContentType.LogBuffer, "Empty", "0|*|0", new byte[] {}));
		}
		// The buffer write must come first because the index entry needs the file offsets it
		// returns.
		BufferRef[] refs = buffer.publish(data);
		metadata.publish(meta, refs);
	}
	
	public void close()  throws IOException {
		closeSegmentInfoFile();
		metadata.close();
		buffer.close();
	}
}
