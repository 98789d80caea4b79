/*
 * Holds one semicolon separated line as a list of cells and joins the cells back with the same
 * separator.
 */
package de.brilaro.lib.utils.text;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One line of a {@link CSVDocument}: its cells, separated by semicolons.
 */
public class CSVRow {
	public static final char SEPARATOR = ';';

	private ArrayList<String> cells = new ArrayList<String>();

	public CSVRow(String line) {
		// The limit -1 keeps trailing empty cells, so "a;;" gives "a", "", "" and toString writes
		// it back unchanged.
		cells.addAll(Arrays.asList(line.split(String.valueOf(SEPARATOR), -1)));
	}

	public ArrayList<String> getCells() {
		return this.cells;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < this.cells.size(); i++) {
			if (i > 0) {
				sb.append(SEPARATOR);
			}
			sb.append(this.cells.get(i));
		}
		return sb.toString();
	}
}
