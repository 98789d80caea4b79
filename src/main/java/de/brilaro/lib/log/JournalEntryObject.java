package de.brilaro.lib.log;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/** provides a base class which has additional attributes, which describes the origin of 
 * the log entry by referencing the called class and method
 * 
 */
public abstract class JournalEntryObject extends JournalEntry {
	private String sourceClass;
	private String sourceObject;
	private String methodName;

	/**
	 * 
	 * @param session
	 * @param sourceClass, will be extracted when creating and won't hold a reference
	 * @param sourceObject, will be extracted when creating and won't hold a reference...
	 * @param methodName
	 * @param priority
	 */
	public JournalEntryObject(String session, 
			Class<? extends Object> sourceClass, 
			Object sourceObject,
			String methodName,
			int priority) {
		super(session,priority);
		this.sourceClass = sourceClass != null? sourceClass.getName() : "";
		// Only the identity hash is kept, so the entry holds no reference to the source object;
		// null becomes "".
		this.sourceObject = sourceObject != null ? "@"+sourceObject.hashCode() : "";
		this.methodName = methodName;
	}

	public String getSourceClass() {
		return sourceClass;
	}

	public String getSourceObject() {
		return sourceObject;
	}

	public String getMethodName() {
		return methodName;
	}


	/* (non-Javadoc)
	 * @see de.brilaro.lib.log.JournalEntry#writePayload(org.xmlpull.v1.XmlSerializer)
	 */
	@Override
	public void writePayload(XmlSerializer xml) throws IOException {
		// A null methodName, which LoggerJournalLogImpl passes from its one-argument methods,
		// reaches the serializer as is.
		xml.attribute(null, "sourceClass", sourceClass);
		xml.attribute(null, "sourceObject", sourceObject);
		xml.attribute(null, "methodName", methodName);
	}
}
