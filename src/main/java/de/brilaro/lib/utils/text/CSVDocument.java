/*
 * Holds a CSV table as an optional header CSVRow plus a list of data rows. toString joins them
 * with "\n", store writes that text as UTF-8 behind a byte order mark, and load reads a file line
 * by line, taking the first line as header and the rest as rows.
 */
package de.brilaro.lib.utils.text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CSVDocument {
	public static final String EXCEL_DE	= "ISO-8859-15";

	private CSVRow             header;
	private ArrayList<CSVRow>  rows		= new ArrayList<CSVRow>();

	public CSVRow getHeader() {
		return this.header;
	}

	public void setHeader(CSVRow header) {
		this.header = header;
	}

	public ArrayList<CSVRow> getRows() {
		return this.rows;
	}

	public void setRows(ArrayList<CSVRow> rows) {
		this.rows = rows;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Every line, the last one included, ends with a line feed, so a header and two rows give
		// three "\n" characters.
		String LB = "\n";
		if (this.header != null) {
			sb.append(this.header);
			sb.append(LB);
		}

		for (int i = 0; i < this.rows.size(); i++) {
			sb.append(this.rows.get(i));
			sb.append(LB);
		}

		return sb.toString();
	}

	public void store(File f) throws FileNotFoundException,
			UnsupportedEncodingException, IOException {
		FileOutputStream fos = new FileOutputStream(f);

		//write the UTF-8 BOM so other applications detect the encoding
		fos.write(0xef);
		fos.write(0xbb);
		fos.write(0xbf);

		OutputStreamWriter w = new OutputStreamWriter(fos, "UTF-8");
		w.write(toString());
		// Closing the writer flushes the encoded text and closes the underlying FileOutputStream
		// as well.
		w.close();
	}

	public void load(File f) throws FileNotFoundException,
			UnsupportedEncodingException, IOException {
		// Existing content is discarded first, so a load replaces rather than appends; an empty
		// file leaves header null and rows empty.
		this.header = null;
		this.rows.clear();
		// A BOM written by store is removed from the start of the header line; the reader is never
		// closed.
		InputStreamReader r = new InputStreamReader(new FileInputStream(f),
				"UTF-8");
		BufferedReader br = new BufferedReader(r);
		String line = br.readLine();
		boolean first = true;
		while (line != null) {
			if (first) {
				if (line.startsWith("\uFEFF")) {
					line = line.substring(1);
				}
				this.header = new CSVRow(line);
				first = false;
			}
			else {
				this.rows.add(new CSVRow(line));
			}
			line = br.readLine();
		}
	}

}
