/*
 * Holds DOCTYPE data and prints it as a declaration line. The two-argument factory makes a SYSTEM
 * doctype and the three-argument one a PUBLIC doctype. The DocumentType factory copies an existing
 * DOM declaration, choosing PUBLIC when it has a public identifier.
 */
package de.brilaro.lib.utils.xml;

import org.w3c.dom.DocumentType;

public class XMLDocType {

	private String id;
	private String rootElement;
	private String publicIdentifier;
	private String uriReference;
	private boolean isPublic;
	
	private static final String SYSTEM = "SYSTEM";
	private static final String PUBLIC = "PUBLIC";
	
	private XMLDocType(){}
	
	public static XMLDocType createDOCTYPE(String rootElement, String uri){
		XMLDocType doctype = new XMLDocType();
		doctype.rootElement = rootElement;
		doctype.id = SYSTEM;
		doctype.publicIdentifier = null;
		doctype.uriReference = uri;
		doctype.isPublic = false;
		return doctype;
	}
	
	public static XMLDocType createDOCTYPE(String rootElement, String publicId, String uri){
		XMLDocType doctype = new XMLDocType();
		doctype.rootElement = rootElement;
		doctype.id = PUBLIC;
		doctype.publicIdentifier = publicId;
		doctype.uriReference = uri;
		doctype.isPublic = true;
		return doctype;
	}
	
	public static XMLDocType createDOCTYPE(DocumentType dtype){
		XMLDocType xmlDocType =  new XMLDocType();
		// A null DocumentType leaves every field null, so toString returns an empty string.
		if(dtype != null){
			xmlDocType.rootElement = dtype.getName();
			xmlDocType.publicIdentifier = dtype.getPublicId();
			xmlDocType.uriReference = dtype.getSystemId();
			xmlDocType.isPublic = xmlDocType.publicIdentifier != null;
			if(xmlDocType.isPublic){
				xmlDocType.id = PUBLIC;
			}
			else{
				xmlDocType.id = SYSTEM;
			}
		}
		return xmlDocType;
	}
	
	@Override
	public String toString() {
		// With neither a URI nor a public identifier there is no declaration to print.
		if(uriReference == null && publicIdentifier == null){
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		// E.g. createDOCTYPE("note", "note.dtd") yields <!DOCTYPE note SYSTEM "note.dtd" >
		// followed by a newline; a PUBLIC doctype inserts the quoted public identifier before the
		// URI.
		sb.append("<!DOCTYPE ");
		sb.append(rootElement);
		sb.append(' ');
		sb.append(id);
		sb.append(' ');
		
		if(isPublic){
			sb.append('"');
			sb.append(publicIdentifier);
			sb.append('"');
			sb.append(' ');
		}
		
		sb.append('"');
		sb.append(uriReference);
		sb.append('"');
		sb.append(' ');
		
		sb.append(">\n");
		return sb.toString();
	}
}
