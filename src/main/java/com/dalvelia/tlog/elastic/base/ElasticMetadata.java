/*
 * Indexes one Lucene document per publish call, built from a JSON array of {k, v} entries plus one
 * stored BREF field per blob reference. Keys known to TFieldInfo get the field type and store flag
 * listed there. Other keys, and known keys whose conversion fails, fall back to a type chosen from
 * the value's Java class. Every publish commits, so each document is in the index before the call
 * returns.
 */
package com.dalvelia.tlog.elastic.base;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Version;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticMetadata {

	private static final Logger Log = LoggerFactory.getLogger(ElasticMetadata.class);
	public static final String MetadataFolderName = "metadata.stl";
	
	protected IndexWriter writer;
	
	public ElasticMetadata(File segmentFolder) throws IOException {
		Version ver = Version.LUCENE_43;
		// The analyzer only affects TextField values; StringField, IntField and LongField are
		// indexed as single untokenized values.
		IndexWriterConfig cfg = new IndexWriterConfig(ver, new StandardAnalyzer(ver));
		File metadataFolder = new File(segmentFolder, MetadataFolderName);
		NIOFSDirectory metadataDir = new NIOFSDirectory(metadataFolder);
		// The writer holds the index's write lock until close; the default open mode creates the
		// index or appends to an existing one.
		writer = new IndexWriter(metadataDir, cfg);
	}
	
	public void publish(JSONArray meta, BufferRef[] refs) throws IOException {
		Document doc = new Document();
		for (int i = 0; i < meta.length(); i++) {
			JSONObject entry = meta.getJSONObject(i);
			String key = entry.getString("k");
			// get throws a JSONException when "v" is missing, which aborts the whole publish and
			// adds no document.
			Object value = entry.get("v");
			IndexableField docFieldToAdd = null;
			TFieldInfo tFieldInfo = TFieldInfo.forKey(key);
			if (tFieldInfo != null) {
				try {
					// A conversion error, e.g. "12a" under an INTEGER key, is logged and leaves
					// docFieldToAdd null so the class-based fallback below applies.
					docFieldToAdd = createDocField(key, value, tFieldInfo);
				} catch (Exception e) {
					Log.error("There was a problem creating TLog-Doc-Field : "
						+ "k=" + key + " class= " + value.getClass()
						+ " v=" + value + " TFieldInfo=" + tFieldInfo);
					e.printStackTrace();
				}
			}
			// The fallback always stores the value, whatever TFieldInfo says, and handles only
			// String, Long and Integer; any other class, such as a Double or nested object, is
			// logged and dropped.
			if (docFieldToAdd==null) {
				if (value instanceof String) {
					doc.add(new StringField(key, (String) value, Field.Store.YES));
				} else if (value instanceof Long) {
					doc.add(new LongField(key, (Long) value, Field.Store.YES));
				} else if (value instanceof Integer) {
					doc.add(new IntField(key, (Integer) value, Field.Store.YES));
				} else {
					Log.error("Unknown log value type: "
						+ "k=" + key + " class= " + value.getClass()
						+ " v=" + value);
				}
			} else {
				doc.add(docFieldToAdd);
			}
		}
		// references to blobs
		for (int i = 0; i < refs.length; i++) {
			// Several fields may share the name BREF; each holds one blob's reference string in
			// the order the buffer returned them.
			doc.add(new StringField("BREF", refs[i].toMeta(), Field.Store.YES));
		}
		writer.addDocument(doc);
		writer.commit();
	}
	
	public void close()  throws IOException {
		writer.commit();
		writer.close();
	}

	/**
	 * Returns null only for a type not handled here; all four current TFieldType values are
	 * covered.
	 */
	protected IndexableField createDocField(String key, Object value, TFieldInfo tFieldInfo) {
		
		// TYPE: String
		if (TFieldType.STRING == tFieldInfo.type) {
			return createFieldString(
					key, createString(value), tFieldInfo.doStore);
		}
		
		// TYPE: Integer
		if (TFieldType.INTEGER == tFieldInfo.type) {
			return createFieldInteger(
					key, createInteger(value), tFieldInfo.doStore);
		}
		
		// TYPE: Long
		if (TFieldType.LONG == tFieldInfo.type) {
			return createFieldLong(
					key, createLong(value), tFieldInfo.doStore);
		}
		
		// TYPE: Text
		if (TFieldType.TEXT == tFieldInfo.type) {
			return createFieldText(
					key, createString(value), tFieldInfo.doStore);
		}
		
		return null;
	}

	/**
	 * Returns null for other classes; the field constructors then throw, and publish catches that
	 * and takes the fallback path.
	 */
	protected String createString(Object value) {
		String valueString = null;
		if (value instanceof String) {
			valueString = (String) value;
		} else if (value instanceof Integer) {
			valueString = String.valueOf(value);
		} else if (value instanceof Long) {
			valueString = String.valueOf(value);
		} else {
			valueString = null;
		}
		return valueString;
	}

	protected Integer createInteger(Object value) {
		Integer valueInteger = null;
		if (value instanceof String) {
			// Integer.valueOf throws NumberFormatException for non-numeric text, e.g. "12a".
			valueInteger = Integer.valueOf((String) value);
		} else if (value instanceof Integer) {
			valueInteger = (Integer) value;
		} else if (value instanceof Long) {
			// A value beyond the int range, e.g. 4294967297L, throws ArithmeticException, which the
			// caller's fallback handles.
			valueInteger = Math.toIntExact((Long) value);
		} else {
			// A null here throws on unboxing into createFieldInteger's int parameter, which
			// publish catches.
			valueInteger = null;
		}
		return valueInteger;
	}

	protected Long createLong(Object value) {
		Long valueLong = null;
		if (value instanceof String) {
			// Long.valueOf throws NumberFormatException for non-numeric text; a null result fails
			// on unboxing in createFieldLong.
			valueLong = Long.valueOf((String) value);
		} else if (value instanceof Integer) {
			valueLong = ((Integer) value).longValue();
		} else if (value instanceof Long) {
			valueLong = (Long) value;
		} else {
			valueLong = null;
		}
		return valueLong;
	}

	protected IndexableField createFieldString(String key, String value, boolean doStore) {
		return new StringField(key, value, getStoreType(doStore));
	}

	protected IndexableField createFieldInteger(String key, int value, boolean doStore) {
		return new IntField(key, value, getStoreType(doStore));
	}

	protected IndexableField createFieldLong(String key, long value, boolean doStore) {
		return new LongField(key, value, getStoreType(doStore));
	}

	protected IndexableField createFieldText(String key, String value, boolean doStore) {
		return new TextField(key, value, getStoreType(doStore));
	}

	protected Field.Store getStoreType(boolean doStore) {
		if (doStore) return Field.Store.YES;
		return Field.Store.NO;
	}

}
