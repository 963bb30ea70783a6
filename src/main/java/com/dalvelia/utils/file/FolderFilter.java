/*
 * Lets directories through; plain files and absent paths fail isDirectory.
 */
package com.dalvelia.utils.file;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts folders only.
 */
public class FolderFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		return file.isDirectory();
	}
}
