package com.dalvelia.utils.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class FileUtils {

	public static byte[] readFile(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Creates or replaces the file.
	 */
	public static void writeFile(File file, byte[] data) throws IOException {
		Files.write(file.toPath(), data);
	}

	/**
	 * Deletes the file, or the folder with all it holds.
	 */
	public static void deleteRek(File file) throws IOException {
		File[] children = file.listFiles();
		if(children != null) {
			for(File child : children)
				deleteRek(child);
		}
		Files.deleteIfExists(file.toPath());
	}

	/**
	 * Copies to the end of the input; both streams stay open.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
	}
}
