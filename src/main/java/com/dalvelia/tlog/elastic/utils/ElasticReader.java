/*
 * Reads log metadata stored as Lucene indexes, one in a metadata.stl directory under each
 * subfolder of a given folder, and returns every live document as a JSONObject in a single
 * JSONArray. Subfolders are visited in sorted path order, and documents are sorted by their ID
 * string within each subfolder only. A field name that occurs several times in a document becomes
 * a sorted array. When a start time is given, only records whose CD is above it are kept. A
 * missing folder or any error while reading yields null.
 */
package com.dalvelia.tlog.elastic.utils;

import com.dalvelia.thirdparty.json.JSONUtil;
import com.dalvelia.tlog.elastic.mapping.LogMapping;
import com.dalvelia.utils.file.FolderFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Bits;
import org.json.JSONArray;
import org.json.JSONObject;

public class ElasticReader {
	
	/*
	 * Sort documents by their ID
	 */
	private static class CreationDateSorter implements Comparator<JSONObject> {

		@Override
		public int compare(JSONObject o1, JSONObject o2) {
			// A missing ID compares as the empty string and so sorts first. The comparison is
			// lexicographic, which is why IdMapper's zero-padded counter keeps 0009 before 0010.
			String id1 = o1.optString("ID", "");
			String id2 = o2.optString("ID", "");
			return id1.compareTo(id2);
		}
		
	}
	
	
	
	
	public static JSONArray readMetaData(File folder) {
		// -1 disables the time filter.
		return readMetaData(folder, -1);
	}

	
	public static JSONArray readMetaData(File folder, long fromTime) {
		
		if (!folder.exists()) {
			return null;
		}
		
		/*
		 * Convert the start time to the TLS date format
		 */
		if (fromTime > 0) {
			// Turns epoch milliseconds into the same yyyyMMddHHmmssSSS digit form that LogMapping
			// writes to CD, so isRelevant can compare the two as plain longs. A fromTime of
			// exactly 0 is left as 0 and excludes records whose CD is 0 or less.
			fromTime = LogMapping.toTLSDate(fromTime);
		}
		
		JSONArray arr = null;
		
		// A failure in any subfolder, including a record with no CD field, is printed and makes
		// the whole result null rather than partial.
		try {
			arr = readMetas(folder, fromTime);
		} catch (Throwable th) {
			th.printStackTrace();
		}
		
		return arr;
		
	}

	
	
	private static JSONArray readMetas(File folder, long fromTime) throws IOException {
		
		/*
		 * Sorting
		 */
		File[] folders = folder.listFiles(new FolderFilter());
		// listFiles returns null when folder is not a directory, so this throws and readMetaData
		// returns null.
		Arrays.sort(folders);
		
		/*
		 * Gather Metadata
		 */
		JSONArray metas = new JSONArray();
		
		for (int i=0; i<folders.length; i++) {
			readMeta(folders[i], metas, fromTime);
		}
		
		return metas;
		
	}


	private static void readMeta(File folder, JSONArray metas, long fromTime) throws IOException {
		
		File metaFolder = new File(folder, "metadata.stl");
		// Resources close in reverse order: the reader first, then the directory.
		try (Directory dir = new NIOFSDirectory(metaFolder);
				IndexReader reader = DirectoryReader.open(dir)) {
		
			/*
			 * Read Documents
			 */
			// Documents are numbered up to maxDoc; deleted ones among them are skipped.
			int numDocs = reader.numDocs();
			List<JSONObject> unsorted = new ArrayList<>(numDocs);
			Bits liveDocs = MultiFields.getLiveDocs(reader);
			
			for (int i=0; i<reader.maxDoc(); i++) {
				// A null liveDocs means the index has no deletions, so every number below maxDoc
				// is a live document.
				if (liveDocs == null || liveDocs.get(i))
					unsorted.add(readMetaDoc(reader.document(i)));
			}
			
			/*
			 * Sort
			 */
			Collections.sort(unsorted, new CreationDateSorter());
			
			/*
			 * Convert & Filter
			 */
			for (int i=0; i<unsorted.size(); i++) {
				JSONObject meta = unsorted.get(i);
				if (isRelevant(meta, fromTime)) {
					metas.put(meta);
				}
			}
		}
		
	}


	private static JSONObject readMetaDoc(Document doc) {

		JSONObject m = new JSONObject();
		
		/*
		 * Fill the Metadata Map
		 */
		for (Iterator<IndexableField> itrFill = doc.iterator(); itrFill.hasNext();) {
			IndexableField field = itrFill.next();
			
			Number nVal = field.numericValue();
			
			if (nVal != null) {
				
				// Integer and Long values are stored as long and any other numeric type as double.
				// Fields with neither a number nor a string value are skipped.
				if (nVal instanceof Integer || nVal instanceof Long) {
					append(m, field.name(), nVal.longValue());
				} else {
					append(m, field.name(), nVal.doubleValue());
				}
				
				continue;
			}
			
			String sVal = field.stringValue();
			if (sVal != null) {
				append(m, field.name(), sVal);
			}
			
		}
			
		/*
		 * Sort multi-valued fields
		 */
		for (Iterator<String> itrSort = m.keys(); itrSort.hasNext();) {
				
			String k = itrSort.next();
			JSONArray arr = m.optJSONArray(k);
			if (arr != null) {
				// Only replaces the values of keys already present, so the key set being iterated
				// does not grow.
				m.put(k, JSONUtil.sort(arr));
			}
				
		}
		
		return m;

	}
	

	private static void append(JSONObject m, String k, String v) {
		
		// The first value is stored bare. A second value turns it into an array holding both, and
		// later values are appended, so a then b then c gives ["a","b","c"] while a single value
		// stays a scalar.
		if (!m.has(k)) {
			m.put(k, v);
			return;
		}
		
		JSONArray a = m.optJSONArray(k);
		if (a == null) {
			a = new JSONArray();
			a.put(m.getString(k));
			m.put(k, a);
		}
		a.put(v);
		
	}
	
	
	private static void append(JSONObject m, String k, long v) {
		
		if (!m.has(k)) {
			m.put(k, v);
			return;
		}
		
		JSONArray a = m.optJSONArray(k);
		if (a == null) {
			a = new JSONArray();
			a.put(m.getLong(k));
			m.put(k, a);
		}
		a.put(v);
		
	}

	
	
	private static void append(JSONObject m, String k, double v) {
		
		if (!m.has(k)) {
			m.put(k, v);
			return;
		}
		
		JSONArray a = m.optJSONArray(k);
		if (a == null) {
			a = new JSONArray();
			a.put(m.getDouble(k));
			m.put(k, a);
		}
		a.put(v);
		
	}
	
	
	
	private static boolean isRelevant(JSONObject meta, long fromTime) {
		// Negative means no filter. Otherwise CD must be strictly greater, so a record at exactly
		// fromTime is left out, and a record with no CD makes getLong throw.
		if (fromTime < 0) {
			return true;
		}
		if (meta.getLong("CD") > fromTime) {
			return true;
		}
		return false;
	}
	
	

}
