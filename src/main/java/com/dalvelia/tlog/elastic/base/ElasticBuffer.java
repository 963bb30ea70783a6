/*
 * Appends compressed blob records to rolling data files in a segment's buffer folder and returns
 * one reference per blob. Each record is an ASCII header "level,headerLen,contentLen;" followed by
 * the deflated log header and the deflated content. A new file is started whenever the next record
 * would go past 50MB. Each new file gets a .lock file, and a nowMarker file is written with its
 * absolute path.
 */
package com.dalvelia.tlog.elastic.base;

import com.dalvelia.tlog.Blob;
import com.dalvelia.utils.file.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.Deflater;

public class ElasticBuffer {

	protected static final String BufferFolderName = "buffer";
	protected static final int CompressionLevel = Deflater.BEST_COMPRESSION;
	protected static final int MaxBufferSize = 50 * 1024 * 1024; // 50MB

	protected File bufferFolder;
	protected OutputStream currOut;
	/**
	 * Starting at the maximum makes the constructor's first assureBufferSize call open a file.
	 */
	protected int bytesWritten = MaxBufferSize;
	protected String bufferName;
	
	public ElasticBuffer(File segmentFolder) throws IOException {
		this.bufferFolder = new File(segmentFolder, BufferFolderName);
		this.bufferFolder.mkdir();
		assureBufferSize(1);
	}

	protected void assureBufferSize(int toWrite) throws IOException {
		// A single record larger than MaxBufferSize is still written, on its own in a fresh file,
		// because the check only compares against bytes already written.
		if (bytesWritten + toWrite > MaxBufferSize) {
			if (currOut != null) currOut.close();
			bufferName = System.currentTimeMillis() + ".data";
			File bufferFile = new File(bufferFolder, bufferName);
			currOut = new FileOutputStream(bufferFile);
			bytesWritten = 0;
			new File(bufferFolder, bufferName + ".lock").createNewFile();
			FileUtils.writeFile(new File(bufferFolder, "nowMarker"), bufferFile.getAbsolutePath().getBytes());
		}
	}
	
	public BufferRef[] publish(List<Blob> data) throws IOException {
		// Null or empty input writes nothing and returns an empty array.
		if (data == null || data.isEmpty()) return new BufferRef[] {};
		BufferRef[] refs = new BufferRef[data.size()];
		int i = 0;
		for (Blob blob : data) {
			// log properties
			String mType = blob.getLogType().toString();
			String bType = blob.getContentType().toString();
			String descr = blob.getDescription();
			int level = blob.getErrorLevel().asNumber();
			// 1st record : log header
			byte[] headerInflated = blob.getLogHeader().getBytes();
			byte[] headerCompressed = compressContent(headerInflated);
			// 2nd record : content
			byte[] contentInflated = blob.getContent();
			byte[] contentCompressed = compressContent(contentInflated);
			// create header buffer
			byte[] header = new String("" + CompressionLevel + "," + headerCompressed.length + "," + contentCompressed.length + ";").getBytes();
			int length = header.length + headerCompressed.length + contentCompressed.length;
			assureBufferSize(length);
			// The offset is read after any roll, so it is relative to the file named by
			// bufferName, which is the name stored in the reference.
			int offset = bytesWritten;
			currOut.write(header);
			currOut.write(headerCompressed);
			currOut.write(contentCompressed);
			bytesWritten += length;
			refs[i++] = new BufferRef(bufferName, offset, length, level, mType, bType, descr);
		}
		return refs;
	}
	
	protected byte[] compressContent(byte[] content) {
		Deflater deflater = new Deflater(CompressionLevel);
		deflater.setInput(content);
		deflater.finish();
		ByteArrayOutputStream bOut = new ByteArrayOutputStream(1024);
		byte[] buf = new byte[1024];
		// Drains the deflater in 1KB chunks until all of the finished input has come out; end()
		// then releases its native memory.
		while (!deflater.finished()) {
			int len = deflater.deflate(buf);
			bOut.write(buf, 0, len);
		}
		deflater.end();
		return bOut.toByteArray();
	}
	
	public void close() throws IOException {
		currOut.close();
	}

}
