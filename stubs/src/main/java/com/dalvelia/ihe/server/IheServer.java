/*
 * Stand-in for the IHE actors' client library: the transport to an actor. The actor is a local
 * folder, named by the configured "url" (a file: URL or a path), that holds the actor's data files.
 */
package com.dalvelia.ihe.server;

import com.dalvelia.config.IConfig;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.json.JSONObject;

public class IheServer {

	protected final String url;
	protected final File folder;

	public IheServer(IConfig cfg) throws IheServerExceptionInvalidConfig {
		url = cfg == null ? null : cfg.getString("url");
		if (url == null || url.trim().isEmpty()) throw new IheServerExceptionInvalidConfig("No url configured");
		File f;
		try {
			f = url.startsWith("file:/") ? new File(new URI(url)) : new File(url.startsWith("file:") ? url.substring(5) : url);
		} catch (Exception e) {
			throw new IheServerExceptionInvalidConfig("Invalid url '" + url + "'", e);
		}
		folder = f;
	}

	public String getUrl() {
		return url;
	}

	/** A file of the actor's folder; the folder must exist. */
	public File file(String name) throws IheServerExceptionConnectFailed {
		if (!folder.isDirectory()) throw new IheServerExceptionConnectFailed("Cannot connect to '" + url + "': no folder " + folder);
		return new File(folder, name);
	}

	public byte[] read(String name) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed {
		File f = file(name);
		try {
			return f.exists() ? Files.readAllBytes(f.toPath()) : null;
		} catch (IOException e) {
			throw new IheServerExceptionIoFailed("Cannot read " + f, e);
		}
	}

	/** The JSON object of a file, or an empty one when the file is not there. */
	public JSONObject readJson(String name) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed {
		byte[] data = read(name);
		try {
			return new JSONObject(data == null ? "{}" : new String(data, StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			throw new IheServerExceptionIoFailed("Invalid JSON in " + file(name), e);
		}
	}

	public void write(String name, byte[] data, boolean append) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed {
		File f = file(name);
		try {
			if (append) Files.write(f.toPath(), data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			else Files.write(f.toPath(), data);
		} catch (IOException e) {
			throw new IheServerExceptionIoFailed("Cannot write " + f, e);
		}
	}

	public void writeJson(String name, JSONObject json) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed {
		write(name, json.toString(1).getBytes(StandardCharsets.UTF_8), false);
	}

	public void delete(String name) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed {
		file(name).delete();
	}
}
