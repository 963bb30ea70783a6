/*
 * Reads a delimited text file line by line and splits each line into columns. The constructor only
 * checks the file. The underlying reader opens lazily on the first read, so readLine, both
 * parseLine forms and parseAllLines share one stream position. After close the reader field is
 * never reset, so no further reads are possible.
 */
package com.dalvelia.arc.handler.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple CSV Reader
 *
 */
public class SimpleCSVReader {
	public static final String DEFAULT_DELIMITER = ";";
	public static final String DEFAULT_CHARSET = "UTF-8";
	
	protected BufferedReader reader;
	
	protected File fileCsv;
	protected String delimiter;
	protected String charset;

	public SimpleCSVReader(File fileCsv) throws FileNotFoundException {
		this(fileCsv,DEFAULT_DELIMITER,DEFAULT_CHARSET);
	}
	
	/**
	 * A missing file is rejected here, but an unknown charset name or an unreadable file only
	 * surfaces on the first read.
	 */
	public SimpleCSVReader(File fileCsv,String delimiter,String charset) throws FileNotFoundException {
		if(fileCsv==null)
			throw new IllegalArgumentException("Given File is NULL!");
		if(!fileCsv.exists())
			throw new IllegalArgumentException("Given File does not exist '"+fileCsv.getAbsolutePath()+"' !");
		this.fileCsv = fileCsv;
		this.delimiter = delimiter;
		this.charset = charset;
	}

	public String readLine() throws IOException {
		ensureBufferedReader();
		return reader.readLine();
	}
	
	public String[] parseLine(String line) {
		String[] columns  = null;
		if(line != null) {
			// The delimiter is used as a regular expression by String.split. Limit -1 keeps
			// trailing empty columns: for example, "a;b;;" gives four columns a, b, "", "" rather
			// than two.
			columns =  line.split(delimiter, -1);
		}
		return columns;
	}
	
	public String[] parseLine() throws IOException {
		String line = readLine();
		return parseLine(line);
	}
	
	/**
	 * Parses from the current position to the end, so lines already taken by readLine are left
	 * out. The stream is always closed afterwards, even when reading throws.
	 */
	public String[][] parseAllLines() throws IOException {
		List<String[]> parsedLines = new ArrayList<String[]>(0);
		try {
			for(String currentLine = readLine(); currentLine!=null; currentLine = readLine()) {
				String[] parsed = parseLine(currentLine);
				parsedLines.add(parsed);
			}
			return parsedLines.toArray(new String[parsedLines.size()][]);
		} finally {
			close();
		}
	}
	
	public void close() {
		if(reader!=null) {
			try {
				reader.close();
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
	
	protected BufferedReader ensureBufferedReader() throws FileNotFoundException {
		if(reader==null) {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileCsv), Charset.forName(charset)));
		}
		return reader;
	}

	public static void main(String[] args) throws IOException {
		File file = new File("example-calling.csv");
		SimpleCSVReader csvReader = new SimpleCSVReader(file);
		String line = csvReader.readLine();
		System.out.println(line);
		String[][] parsed = csvReader.parseAllLines();
		for(String[] column : parsed) {
			for(String currentC : column) {
				System.out.println("currentC: "+currentC);
			}
		}
		
	}
}
