/*
 * Reads one locale's table: a count, then country, language and dialect, then that many strings
 * indexed by id.
 */
package de.brilaro.lib.localization;

import java.io.DataInputStream;
import java.io.IOException;

public class LocalizedStrings {

	public final String country;
	public final String language;
	public final String dialect;

	public final String[] values;

	public LocalizedStrings(DataInputStream in) throws IOException{
		int num = in.readInt();
		country = in.readUTF();
		language= in.readUTF();
		dialect = in.readUTF();
		// A negative count makes this allocation throw; zero gives an empty table.
		values = new String[num];
		for (int i = 0; i < num; i++) {
			values[i] = in.readUTF();
		}
	}

}
