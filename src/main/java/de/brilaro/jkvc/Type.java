/*
 * Field kinds an Entry can hold, plus row-metadata names that field names may not use.
 */
package de.brilaro.jkvc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum Type {
	STRING,
	LONG,
	BOOL,
	DOUBLE,
	STREAM,
	BYTEBUFFER,
	OBJECT;



	public static final String R_ID = "id";

	public static final String R_SIZE = "rowsize";

	public static final String R_LASTACCESS = "rowlastaccess";
	public static final List<String> RESERVED;
	
	static {
		List<String> reserved = new ArrayList<String>();
		reserved.add(R_ID);
		reserved.add(R_SIZE);
		reserved.add(R_LASTACCESS);


		// Entry.checkId lowercases before checking, so "ID" is rejected too.
		RESERVED =  Collections.unmodifiableList(reserved);
	}

}
